/*
 * JNA callback that the native side invokes with a data value and a poll result byte.
 */
package uniffi.iplan_core_ffi

internal interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    fun callback(`data`: Long, `pollResult`: Byte)
}
