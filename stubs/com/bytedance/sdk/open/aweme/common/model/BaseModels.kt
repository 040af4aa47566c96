// Stand-in for the DouYin open SDK (not served here): a request from the DouYin app, or its answer.
package com.bytedance.sdk.open.aweme.common.model

open class BaseReq(val callerPackage: String?)

open class BaseResp(val errorCode: Int, val errorMsg: String?)
