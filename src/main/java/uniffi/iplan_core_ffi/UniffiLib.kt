/*
 * Binds, through JNA direct mapping, the native entry points of the iplan_core_ffi library to
 * external Kotlin functions, so callers reach the Rust core by calling members of UniffiLib.
 * Arguments cross as Longs, Bytes, Shorts, Doubles or RustBuffer.ByValue values. Most calls also
 * take a UniffiRustCallStatus that the native side fills in, and the caller must inspect it before
 * trusting the return value. Object methods take a Long handle obtained from a constructor, clone
 * or other handle-returning call, and release it with the matching free function. The rust_future
 * and rustbuffer functions at the end carry async results and buffer memory across the boundary.
 */
package uniffi.iplan_core_ffi

import com.sun.jna.Native

/**
 * Kotlin runs this object's init block once, on the first access to UniffiLib, under JVM
 * class-initialization locking, so concurrent first callers wait for a single load. If loading or
 * registration throws, that first access fails with ExceptionInInitializerError and later accesses
 * fail with NoClassDefFoundError instead of retrying.
 */
internal object UniffiLib {
    /**
     * Built on first read rather than during init, so loading the library does not create a
     * cleaner. The lazy delegate is synchronized by default, so every reader shares one instance.
     */
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    init {
        // Binds each external fun below to the same-named symbol in the library found for this
        // component name; none of them can be called before this returns. It stays first in init
        // because the next two lines hand this object to code that may call the vtable
        // initializers declared below.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "iplan_core_ffi"))

        // Each callback interface receives this already-bound object, which declares the matching
        // init_callback_vtable function it installs through.
        uniffiCallbackInterfaceLanDeviceKey.register(lib = this)
        uniffiCallbackInterfaceSecureCredentials.register(lib = this)
    }

    /**
     * Returns a second Long handle for the same native object as `handle`. The new and the
     * original handle are each released separately through free_cloudservice.
     */
    external fun uniffi_iplan_core_ffi_fn_clone_cloudservice(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun uniffi_iplan_core_ffi_fn_clone_coreservice(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * The returned Long is the service handle that every cloudservice method below takes as ptr.
     * The staging flag travels as a Byte, and credentials is a Long, the same shape as handles
     * elsewhere in this object, not a serialized buffer.
     */
    external fun uniffi_iplan_core_ffi_fn_constructor_cloudservice_open(
        `rootDirectory`: RustBuffer.ByValue,
        `staging`: Byte,
        `defaultPlannerName`: RustBuffer.ByValue,
        `credentials`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * The space description goes in as JSON text inside a RustBuffer. Check uniffi_out_err before
     * treating the returned Long as a handle.
     */
    external fun uniffi_iplan_core_ffi_fn_constructor_coreservice_open(
        `rootDirectory`: RustBuffer.ByValue,
        `spaceJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * After this call the handle must not be passed to any cloudservice method or freed again,
     * because native code would receive a released handle.
     */
    external fun uniffi_iplan_core_ffi_fn_free_cloudservice(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_free_coreservice(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Free functions like this take no handle: the request goes in serialized in a buffer, and the
     * layout comes back in a RustBuffer that the caller then owns.
     */
    external fun uniffi_iplan_core_ffi_fn_func_calendar_layout_week(
        `request`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The staging Byte flag is the only input; the product data comes back serialized in a
     * RustBuffer, as it does for the wechat variant below.
     */
    external fun uniffi_iplan_core_ffi_fn_func_load_android_products(
        `staging`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_func_load_wechat_products(
        `staging`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Tasks, lists and the request each cross as a separate JSON buffer, and the grouped result
     * returns in one RustBuffer.
     */
    external fun uniffi_iplan_core_ffi_fn_func_task_list_groups(
        `tasksJson`: RustBuffer.ByValue,
        `listsJson`: RustBuffer.ByValue,
        `requestJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * JNA passes a Structure argument by reference, so the vtable object must stay reachable from
     * Kotlin for as long as native code may invoke its callbacks; otherwise the JVM could collect
     * it.
     */
    external fun uniffi_iplan_core_ffi_fn_init_callback_vtable_landevicekey(
        `vtable`: UniffiVTableCallbackInterfaceLanDeviceKey,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_init_callback_vtable_securecredentials(
        `vtable`: UniffiVTableCallbackInterfaceSecureCredentials,
    ): Unit
    /**
     * Returns a Long rather than a buffer, the same shape as the handles produced by the
     * constructors and clone functions.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_active_core(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * The three inputs are separate buffers, lowered independently, and the order data comes back
     * in a RustBuffer the caller owns.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_alipay_order(
        `ptr`: Long,
        `expectedUserId`: RustBuffer.ByValue,
        `quoteJson`: RustBuffer.ByValue,
        `orderId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The two flags are Bytes rather than Booleans. The call returns Unit, so a failure reaches
     * Kotlin only through uniffi_out_err.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_complete_login(
        `ptr`: Long,
        `mergeGuest`: Byte,
        `keepAccountConflicts`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * key is a Long, the same shape as a handle, passed next to the buffer holding privateRoot.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_configure_images(
        `ptr`: Long,
        `privateRoot`: RustBuffer.ByValue,
        `key`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_login(
        `ptr`: Long,
        `code`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_logout(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Like the other Unit methods here, the only outcome visible to the caller is the status
     * written into uniffi_out_err.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_network_available(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_redeem_membership(
        `ptr`: Long,
        `code`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_refresh_membership(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_request_sync(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_select_space(
        `ptr`: Long,
        `spaceId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_send_code(
        `ptr`: Long,
        `email`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * value is a Byte flag.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_set_foreground(
        `ptr`: Long,
        `value`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * A Kotlin Short holds only -32768 to 32767, so any port above 32767 must be carried in its
     * two's-complement form; for example, 50000 is passed as -15536.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_set_image_peers(
        `ptr`: Long,
        `port`: Short,
        `peers`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns the service state serialized in a RustBuffer, which the caller owns after the call.
     */
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_snapshot(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_stop(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_cloudservice_submit_feedback(
        `ptr`: Long,
        `bodyJson`: RustBuffer.ByValue,
        `expectedUserId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * From here on the core service methods take the core handle as ptr. Entity data crosses as
     * JSON text inside RustBuffers, and results come back the same way.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_acknowledge(
        `ptr`: Long,
        `receiptsJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns a 32-bit Int, while schema_version and revision return 64-bit Longs.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_api_version(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_create(
        `ptr`: Long,
        `entityJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * color crosses as a Long, unlike save_list_name, where color is a buffer; start and end are
     * Doubles.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_create_calendar_plan(
        `ptr`: Long,
        `projectId`: RustBuffer.ByValue,
        `baseName`: RustBuffer.ByValue,
        `color`: Long,
        `start`: Double,
        `end`: Double,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_create_habit_with_goals(
        `ptr`: Long,
        `habitJson`: RustBuffer.ByValue,
        `goalsJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_create_note_category(
        `ptr`: Long,
        `name`: RustBuffer.ByValue,
        `noteId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_create_plan(
        `ptr`: Long,
        `projectId`: RustBuffer.ByValue,
        `name`: RustBuffer.ByValue,
        `start`: Double,
        `end`: Double,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_data_snapshot(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_delete(
        `ptr`: Long,
        `entityType`: RustBuffer.ByValue,
        `entityId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_delete_plan_and_tasks(
        `ptr`: Long,
        `planId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes the goal itself as JSON, not a goalId as goal_status does, next to the same
     * contextJson input.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_draft_habit_goal_status(
        `ptr`: Long,
        `goalJson`: RustBuffer.ByValue,
        `contextJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_edit_note_metadata(
        `ptr`: Long,
        `noteId`: RustBuffer.ByValue,
        `editJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * limit is a 32-bit Int; the selected outbox entries come back serialized in a RustBuffer.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_freeze_outbox(
        `ptr`: Long,
        `limit`: Int,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_get(
        `ptr`: Long,
        `entityType`: RustBuffer.ByValue,
        `entityId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_goal_status(
        `ptr`: Long,
        `goalId`: RustBuffer.ByValue,
        `contextJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_import_note_image(
        `ptr`: Long,
        `path`: RustBuffer.ByValue,
        `mediaType`: RustBuffer.ByValue,
        `deviceName`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_initialize_local_data(
        `ptr`: Long,
        `defaultPlannerName`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_list(
        `ptr`: Long,
        `entityType`: RustBuffer.ByValue,
        `queryJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_mutate_tasks(
        `ptr`: Long,
        `taskIdsJson`: RustBuffer.ByValue,
        `actionJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_new_entity(
        `ptr`: Long,
        `entityType`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_note_image_path(
        `ptr`: Long,
        `reference`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_patch_habit_configuration(
        `ptr`: Long,
        `habitId`: RustBuffer.ByValue,
        `patchJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_reorder_habits(
        `ptr`: Long,
        `orderedJson`: RustBuffer.ByValue,
        `expectedJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_reorder_task(
        `ptr`: Long,
        `dropJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * The two versions are 64-bit Longs and keepLocal is a Byte flag; entityType and entityId name
     * the record as they do in get and delete.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_resolve_sync_conflict(
        `ptr`: Long,
        `entityType`: RustBuffer.ByValue,
        `entityId`: RustBuffer.ByValue,
        `localVersion`: Long,
        `remoteRevision`: Long,
        `keepLocal`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_revision(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * Takes the same inputs as save_note_document plus expectedLatest between isNew and content.
     * Order matters: JNA direct mapping binds arguments by position, not by name, so reordering
     * these parameters would pass buffers into the wrong native slots.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_checked_note_document(
        `ptr`: Long,
        `noteJson`: RustBuffer.ByValue,
        `isNew`: Byte,
        `expectedLatest`: RustBuffer.ByValue,
        `content`: RustBuffer.ByValue,
        `plainText`: RustBuffer.ByValue,
        `dayKey`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_focus_backfill(
        `ptr`: Long,
        `requestJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_habit_timer(
        `ptr`: Long,
        `recordsJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_list_name(
        `ptr`: Long,
        `listId`: RustBuffer.ByValue,
        `projectId`: RustBuffer.ByValue,
        `name`: RustBuffer.ByValue,
        `color`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_note(
        `ptr`: Long,
        `noteId`: RustBuffer.ByValue,
        `content`: RustBuffer.ByValue,
        `plainText`: RustBuffer.ByValue,
        `dayKey`: RustBuffer.ByValue,
        `isAutoSave`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_note_document(
        `ptr`: Long,
        `noteJson`: RustBuffer.ByValue,
        `isNew`: Byte,
        `content`: RustBuffer.ByValue,
        `plainText`: RustBuffer.ByValue,
        `dayKey`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Like save_checked_note_document, except that revisionJson sits in the slot where that
     * function takes expectedLatest.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_note_editor_document(
        `ptr`: Long,
        `noteJson`: RustBuffer.ByValue,
        `isNew`: Byte,
        `revisionJson`: RustBuffer.ByValue,
        `content`: RustBuffer.ByValue,
        `plainText`: RustBuffer.ByValue,
        `dayKey`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_plan(
        `ptr`: Long,
        `planJson`: RustBuffer.ByValue,
        `name`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_save_task(
        `ptr`: Long,
        `taskJson`: RustBuffer.ByValue,
        `subtasksJson`: RustBuffer.ByValue,
        `isNew`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * start and end are Doubles here, whereas schedule_task takes its start as a buffer with a
     * separate timeZone buffer.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_schedule_plan(
        `ptr`: Long,
        `listId`: RustBuffer.ByValue,
        `planId`: RustBuffer.ByValue,
        `start`: Double,
        `end`: Double,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_schedule_task(
        `ptr`: Long,
        `taskId`: RustBuffer.ByValue,
        `start`: RustBuffer.ByValue,
        `timeZone`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_schema_version(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * The finished flag is a Byte, and the updated task comes back serialized in a RustBuffer.
     */
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_set_task_completion(
        `ptr`: Long,
        `taskId`: RustBuffer.ByValue,
        `finished`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_sync_record(
        `ptr`: Long,
        `entityType`: RustBuffer.ByValue,
        `entityId`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_sync_snapshot(
        `ptr`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_iplan_core_ffi_fn_method_coreservice_update(
        `ptr`: Long,
        `entityJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Async results use four functions per return type. poll registers callback with callbackData,
     * which native code passes back when the future can make progress. complete yields the value
     * and fills uniffi_out_err. cancel stops the future, and free releases its handle.
     */
    external fun ffi_iplan_core_ffi_rust_future_poll_u8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_u8(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_u8(
        `handle`: Long,
    ): Unit
    /**
     * Unsigned results share the signed Kotlin type of the same width, so a u8 of 255 arrives as
     * Byte -1 and must be reinterpreted, for example with toUByte(). The u16, u32 and u64 variants
     * below follow the same rule.
     */
    external fun ffi_iplan_core_ffi_rust_future_complete_u8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun ffi_iplan_core_ffi_rust_future_poll_i8(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_i8(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_i8(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_complete_i8(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    external fun ffi_iplan_core_ffi_rust_future_poll_u16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_u16(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_u16(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_complete_u16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    external fun ffi_iplan_core_ffi_rust_future_poll_i16(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_i16(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_i16(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_complete_i16(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Short
    external fun ffi_iplan_core_ffi_rust_future_poll_u32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_u32(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_u32(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_complete_u32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_iplan_core_ffi_rust_future_poll_i32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_i32(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_i32(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_complete_i32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Int
    external fun ffi_iplan_core_ffi_rust_future_poll_u64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_u64(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_u64(
        `handle`: Long,
    ): Unit
    /**
     * A u64 above Long.MAX_VALUE arrives negative; for example, 2^63 is read as Long.MIN_VALUE.
     */
    external fun ffi_iplan_core_ffi_rust_future_complete_u64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun ffi_iplan_core_ffi_rust_future_poll_i64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_i64(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_i64(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_complete_i64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long
    external fun ffi_iplan_core_ffi_rust_future_poll_f32(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_f32(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_f32(
        `handle`: Long,
    ): Unit
    /**
     * The f32 result arrives as a Kotlin Float and f64 as a Double, so neither needs
     * reinterpreting.
     */
    external fun ffi_iplan_core_ffi_rust_future_complete_f32(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Float
    external fun ffi_iplan_core_ffi_rust_future_poll_f64(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_f64(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_f64(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_complete_f64(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Double
    external fun ffi_iplan_core_ffi_rust_future_poll_rust_buffer(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_rust_buffer(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_rust_buffer(
        `handle`: Long,
    ): Unit
    /**
     * The returned buffer is owned by the caller from here on, just like the buffers returned by
     * the synchronous methods above.
     */
    external fun ffi_iplan_core_ffi_rust_future_complete_rust_buffer(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_iplan_core_ffi_rust_future_poll_void(
        `handle`: Long,
        `callback`: UniffiRustFutureContinuationCallback,
        `callbackData`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_cancel_void(
        `handle`: Long,
    ): Unit
    external fun ffi_iplan_core_ffi_rust_future_free_void(
        `handle`: Long,
    ): Unit
    /**
     * Returns Unit, so for void futures uniffi_out_err alone tells whether the future succeeded.
     */
    external fun ffi_iplan_core_ffi_rust_future_complete_void(
        `handle`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * size is a Long. The buffer's memory comes from the native side, so it is released through
     * rustbuffer_free, not by the JVM garbage collector.
     */
    external fun ffi_iplan_core_ffi_rustbuffer_alloc(
        `size`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Builds a RustBuffer from bytes held in a ForeignBytes structure passed by value.
     */
    external fun ffi_iplan_core_ffi_rustbuffer_from_bytes(
        `bytes`: ForeignBytes.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Takes the buffer by value; after this call the buffer and its data pointer must not be read,
     * written or freed again.
     */
    external fun ffi_iplan_core_ffi_rustbuffer_free(
        `buf`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns a buffer with room for additional more bytes. The result may differ from buf, so
     * callers keep the returned value and stop using the one passed in.
     */
    external fun ffi_iplan_core_ffi_rustbuffer_reserve(
        `buf`: RustBuffer.ByValue,
        `additional`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
}
