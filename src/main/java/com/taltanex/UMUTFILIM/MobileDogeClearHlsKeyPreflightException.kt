/*
 * An IllegalStateException subtype carrying a message and an optional cause.
 */
package com.taltanex.UMUTFILIM

class MobileDogeClearHlsKeyPreflightException(
  message: String,
  cause: Throwable? = null,
) : IllegalStateException(message, cause)
