// Stand-in for the DouYin open SDK (not served here): the client key the app registers with.
package com.bytedance.sdk.open.douyin

class DouYinOpenConfig(val clientKey: String)
