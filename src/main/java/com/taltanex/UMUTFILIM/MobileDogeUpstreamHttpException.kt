/*
 * Keeps the HTTP status and puts it, with the stage, in the message.
 */
package com.taltanex.UMUTFILIM

internal class MobileDogeUpstreamHttpException(val status: Int, stage: String) :
  IllegalStateException("upstream HTTP $status stage=$stage")
