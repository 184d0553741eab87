package uniffi.iplan_core_ffi

/** The one error type of the native core; message is the user-facing text. */
sealed class CoreFailure(message: String) : Exception(message) {
    class Invalid(message: String) : CoreFailure(message)
    class NotFound(message: String) : CoreFailure(message)
    class Conflict(message: String) : CoreFailure(message)
    class Storage(message: String) : CoreFailure(message)
    class Network(message: String) : CoreFailure(message)

    internal companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreFailure> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreFailure = FfiConverterTypeCoreFailure.lift(error_buf)
    }
}
