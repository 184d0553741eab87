/*
 * Exposes the native core's free functions. Each one lowers its arguments, calls the native symbol
 * inside uniffiRustCallWithError with CoreFailure's error handler, and lifts the returned
 * RustBuffer with FfiConverterString.lift, which also frees it.
 */
package uniffi.iplan_core_ffi

/** Lays out one calendar week row (JSON in, JSON out). */
@Throws(CoreFailure::class)
fun calendarLayoutWeek(request: String): String = FfiConverterString.lift(
    uniffiRustCallWithError(CoreFailure) { status ->
        UniffiLib.uniffi_iplan_core_ffi_fn_func_calendar_layout_week(FfiConverterString.lower(request), status)
    }
)

/** Groups the tasks of a list into its display sections (JSON in, JSON out). */
@Throws(CoreFailure::class)
fun taskListGroups(tasksJson: String, listsJson: String, requestJson: String): String = FfiConverterString.lift(
    uniffiRustCallWithError(CoreFailure) { status ->
        UniffiLib.uniffi_iplan_core_ffi_fn_func_task_list_groups(
            FfiConverterString.lower(tasksJson), FfiConverterString.lower(listsJson), FfiConverterString.lower(requestJson), status,
        )
    }
)

/**
 * staging crosses as a single byte, 1 for true, and the result is returned as an unparsed String.
 */
@Throws(CoreFailure::class)
fun loadAndroidProducts(staging: Boolean): String = FfiConverterString.lift(
    uniffiRustCallWithError(CoreFailure) { status ->
        UniffiLib.uniffi_iplan_core_ffi_fn_func_load_android_products(FfiConverterBoolean.lower(staging), status)
    }
)

/**
 * Same call shape as loadAndroidProducts, but it calls a different native symbol.
 */
@Throws(CoreFailure::class)
fun loadWechatProducts(staging: Boolean): String = FfiConverterString.lift(
    uniffiRustCallWithError(CoreFailure) { status ->
        UniffiLib.uniffi_iplan_core_ffi_fn_func_load_wechat_products(FfiConverterBoolean.lower(staging), status)
    }
)
