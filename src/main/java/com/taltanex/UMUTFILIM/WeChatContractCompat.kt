/*
 * Package-level wrappers that pass each pending order, contract-code and pre-entrust read or write
 * straight to the same-named functions in the wxapi package. Callers in this package reach that
 * shared state without importing wxapi.
 */
package com.taltanex.UMUTFILIM

fun getPendingOrderSn(): String? = com.taltanex.UMUTFILIM.wxapi.getPendingOrderSn()

fun setPendingOrderSn(value: String?) = com.taltanex.UMUTFILIM.wxapi.setPendingOrderSn(value)

fun getPendingContractCode(): String? = com.taltanex.UMUTFILIM.wxapi.getPendingContractCode()

fun setPendingContractCode(value: String?) = com.taltanex.UMUTFILIM.wxapi.setPendingContractCode(value)

fun getPendingPreEntrustwebId(): String? = com.taltanex.UMUTFILIM.wxapi.getPendingPreEntrustwebId()

fun setPendingPreEntrustwebId(value: String?) = com.taltanex.UMUTFILIM.wxapi.setPendingPreEntrustwebId(value)

fun hasPendingContractContext(): Boolean = com.taltanex.UMUTFILIM.wxapi.hasPendingContractContext()

fun clearPendingContractContext() = com.taltanex.UMUTFILIM.wxapi.clearPendingContractContext()
