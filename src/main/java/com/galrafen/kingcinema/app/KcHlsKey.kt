package com.galrafen.kingcinema.app

/** AES-128 data-encryption key inherited by subsequent segments. */
data class KcHlsKey(val method: String, val url: String?, val iv: ByteArray?)
