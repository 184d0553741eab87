/*
 * Bridges native calls into a Kotlin LanDeviceKey object: each handler looks the object up by
 * handle in FfiConverterTypeLanDeviceKey.handleMap, lifts the native arguments, calls the method
 * and lowers the result into an out-parameter. Exceptions thrown along the way are written into
 * the call status instead of escaping. The handler objects are gathered into vtable, which
 * register passes to the native library.
 */
package uniffi.iplan_core_ffi

// Put the implementation in an object so we don't pollute the top-level namespace
internal object uniffiCallbackInterfaceLanDeviceKey {
    /**
     * Answers whether a certificate matches a scope; the Boolean answer travels back to native
     * code as one byte.
     */
    internal object matchesScope: UniffiCallbackInterfaceLanDeviceKeyMethod2 {
        override fun callback(`uniffiHandle`: Long,`certificate`: RustBuffer.ByValue,`scope`: RustBuffer.ByValue,uniffiOutReturn: com.sun.jna.ptr.ByteByReference,uniffiCallStatus: UniffiRustCallStatus,) {
            // The lookup sits outside the try, so a failure here is not written to the call
            // status.
            val uniffiObj = FfiConverterTypeLanDeviceKey.handleMap.get(uniffiHandle)
            // Lifting the certificate and scope buffers happens inside this lambda, so a bad
            // buffer is reported through the status like any other exception.
            val makeCall = { ->
                uniffiObj.matchesScope(
                    FfiConverterByteArray.lift(`certificate`),
                    FfiConverterString.lift(`scope`),
                )
            }
            // Runs only when makeCall returns; if an exception is thrown, the out byte is left
            // unwritten.
            val writeReturn = { value: Boolean -> uniffiOutReturn.setValue(FfiConverterBoolean.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // CoreFailure gets its own lowering so the native side can rebuild the typed
                // error; any other exception passes along only text.
                if (e is CoreFailure) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCoreFailure.lower(e)
                } else {
                    // Guards against building the trace itself failing, falling back to an empty
                    // message so the status is still set.
                    val s = try {
                        e.stackTraceToString()
                    } catch (e1: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(s)
                }
            }
        }
    }

    /**
     * Returns the key's public key bytes; the method takes no arguments.
     */
    internal object publicKey: UniffiCallbackInterfaceLanDeviceKeyMethod0 {
        override fun callback(`uniffiHandle`: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeLanDeviceKey.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.publicKey(
                )
            }
            val writeReturn = { value: ByteArray -> uniffiOutReturn.setValue(FfiConverterByteArray.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is CoreFailure) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCoreFailure.lower(e)
                } else {
                    val s = try {
                        e.stackTraceToString()
                    } catch (e1: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(s)
                }
            }
        }
    }

    /**
     * Signs a message buffer lifted to a ByteArray and writes the signature bytes into the
     * out-buffer.
     */
    internal object sign: UniffiCallbackInterfaceLanDeviceKeyMethod1 {
        override fun callback(`uniffiHandle`: Long,`message`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeLanDeviceKey.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.sign(
                    FfiConverterByteArray.lift(`message`),
                )
            }
            val writeReturn = { value: ByteArray -> uniffiOutReturn.setValue(FfiConverterByteArray.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Code 1 reports an expected CoreFailure, code 2 an unexpected error with its stack trace
                if (e is CoreFailure) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCoreFailure.lower(e)
                } else {
                    val s = try {
                        e.stackTraceToString()
                    } catch (e1: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(s)
                }
            }
        }
    }

    /**
     * Drops the handle's entry from the map when native code releases it.
     */
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        @Throws(InternalException::class)
        override fun callback(handle: Long) {
            FfiConverterTypeLanDeviceKey.handleMap.remove(handle)
        }
    }

    /**
     * Returns whatever handle handleMap.clone gives for the same entry.
     */
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeLanDeviceKey.handleMap.clone(handle)
        }
    }

    /**
     * Argument order matches the struct's FieldOrder, since native code finds each function by its
     * slot position.
     */
    internal var vtable = UniffiVTableCallbackInterfaceLanDeviceKey.UniffiByValue(
        uniffiFree,
        uniffiClone,
        publicKey,
        sign,
        matchesScope,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Until this call, the native side holds none of these function pointers.
        lib.uniffi_iplan_core_ffi_fn_init_callback_vtable_landevicekey(vtable)
    }
}
