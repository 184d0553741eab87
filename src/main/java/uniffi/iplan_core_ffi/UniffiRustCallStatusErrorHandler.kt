/*
 * Converts a failed call's error buffer into a typed error value of E.
 */
package uniffi.iplan_core_ffi

internal interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
