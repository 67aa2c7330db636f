/*
 * IOException carrying DLNA failure details; its message is dlna_ plus the stage, and diagnostics
 * returns all four fields as a map.
 */
package com.galrafen.kingcinema.app

import java.io.IOException

internal class KcDlnaProtocolFailure(
  val stage: String,
  val httpStatus: Int = 0,
  val upnpCode: Int = 0,
  val transportState: String = "",
) : IOException("dlna_$stage") {
  fun diagnostics(): Map<String, Any?> = mapOf(
    "stage" to stage,
    "http_status" to httpStatus,
    "upnp_code" to upnpCode,
    "transport_state" to transportState,
  )
}
