// Stand-in for the vendor's native DRM library (SmartDrm), which can't be had here: it holds no
// native handle, and Unwrap hands a key's bytes back as they came.
package org.tv.zmpa

import android.content.Context

@Suppress("FunctionName", "UNUSED_PARAMETER")
class SmartDrm(context: Context) {
    @JvmField
    val handle: Long = 0

    fun Destroy(handle: Long) {}

    fun Unwrap(handle: Long, key: ByteArray): ByteArray = key

    companion object {
        @JvmField
        var instance: SmartDrm? = null
    }
}
