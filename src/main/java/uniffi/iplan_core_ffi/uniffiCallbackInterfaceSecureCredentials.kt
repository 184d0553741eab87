/*
 * Bridges native calls into a Kotlin SecureCredentials implementation over JNA. Each method
 * callback finds the Kotlin object by handle in FfiConverterTypeSecureCredentials.handleMap, lifts
 * the string arguments, runs the method, and writes either the lowered result or an error code and
 * buffer into the call status. The free and clone callbacks keep the handle map in step with
 * native references. The vtable bundles all four callbacks, and register hands it to the native
 * library.
 */
package uniffi.iplan_core_ffi

import com.sun.jna.Pointer

object uniffiCallbackInterfaceSecureCredentials {
    internal object load: UniffiCallbackInterfaceSecureCredentialsMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
                `environment`: RustBuffer.ByValue,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The lookup sits outside the try, so a failure here is not turned into a call status.
            val uniffiObj = FfiConverterTypeSecureCredentials.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`load`(
                    FfiConverterString.lift(`environment`),
                )
            }
            // load may return null, and the optional-string converter lowers that as an absent
            // value rather than as a string.
            val writeReturn = { value: String? ->
                uniffiOutReturn.setValue(FfiConverterOptionalString.lower(value))
            }
            // A CoreFailure is reported as a typed error, anything else as an unexpected error with its stack trace.
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is CoreFailure) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCoreFailure.lower(e)
                } else {
                    // If building the trace itself throws, an empty message is sent instead, so
                    // the status is still filled.
                    val trace = try {
                        e.stackTraceToString()
                    } catch (ignored: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
    }

                    /**
                     * Nothing is returned to the caller, so the out-return pointer is never
                     * written.
                     */
                    internal object save: UniffiCallbackInterfaceSecureCredentialsMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
                `environment`: RustBuffer.ByValue,
                `value`: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSecureCredentials.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`save`(
                    FfiConverterString.lift(`environment`),
                    FfiConverterString.lift(`value`),
                )
            }
            // Discards the Unit result, keeping the same call-then-write shape as load.
            val writeReturn = { _: Unit -> Unit }
            // A CoreFailure is reported as a typed error, anything else as an unexpected error with its stack trace.
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is CoreFailure) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeCoreFailure.lower(e)
                } else {
                    val trace = try {
                        e.stackTraceToString()
                    } catch (ignored: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
                }
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Drops the entry once native code releases this handle.
            FfiConverterTypeSecureCredentials.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Gives native code a second handle to the same Kotlin object.
            return FfiConverterTypeSecureCredentials.handleMap.clone(handle)
        }
    }

    /**
     * Kept in a field so the struct handed to the native library stays referenced from Kotlin.
     */
    internal var vtable = UniffiVTableCallbackInterfaceSecureCredentials.UniffiByValue(
        uniffiFree,
        uniffiClone,
                load,
                save,
                )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_iplan_core_ffi_fn_init_callback_vtable_securecredentials(vtable)
    }
}
