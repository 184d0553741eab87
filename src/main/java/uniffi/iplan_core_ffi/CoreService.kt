/*
 * Wraps a native core object behind a Long handle and exposes its operations as Kotlin methods
 * that lower arguments, call the matching UniffiLib function and lift the result. Instances come
 * from open, which calls the native constructor, or from the NoHandle constructor, which builds a
 * placeholder with handle 0 and no cleaner. Lifetime is tracked by callCounter: it starts at 1 for
 * the object itself, every interface method raises it for the length of its native call through
 * callWithHandle, and destroy removes the initial 1. Whichever decrement reaches zero calls
 * cleanable.clean(), which frees the native object through UniffiCleanAction, so a destroy during
 * an in-flight call defers the free until that call returns.
 */
package uniffi.iplan_core_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Open so it can be subclassed. Implements Disposable and AutoCloseable so callers can release the
 * native object with destroy, close or a use block, and CoreServiceInterface for the operations
 * below.
 */
@OptIn(kotlin.ExperimentalStdlibApi::class)
open class CoreService : Disposable, AutoCloseable, CoreServiceInterface
{
    // Set by the first destroy. Later destroy or close calls see true and skip the decrement, so
    // the initial count is removed at most once.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the reference held by the object itself. Zero means the object is destroyed
    // with no call in flight. Example: 1 at creation, 2 during a call, 1 after it returns, 0 after
    // destroy.
    private val callCounter = AtomicLong(1L)

    // Native handle from the constructor. A value of 0 marks a NoHandle placeholder that must
    // never be freed or cloned.
    protected val handle: Long
    // Null only for NoHandle placeholders, which is why each clean() call goes through the ?.
    // operator.
    protected val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        // Stores the handle, then registers a clean action holding only that handle with CLEANER.
        // The native free is tied to this object through the returned Cleanable.
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // Placeholder constructor: no native object exists, so handle is 0 and nothing is registered.
    // Interface methods on such an object fail in uniffiCloneHandle with InternalException.
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    companion object {
        /**
         * Creates the native object from rootDirectory and spaceJson, lowering both strings in
         * that order. A native error reported through _status is raised as CoreFailure instead of
         * returning a handle.
         */
        @Throws(CoreFailure::class) fun open(rootDirectory: String, spaceJson: String): CoreService {
            val handle =
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_constructor_coreservice_open(
                        FfiConverterString.lower(rootDirectory), FfiConverterString.lower(spaceJson),
                        _status
                        )
                    }
            // Turns the raw handle into a CoreService via FfiConverterTypeCoreService.lift. If the
            // native constructor failed, the exception leaves before this line, so no CoreService
            // is built.
            return FfiConverterTypeCoreService.lift(handle)
        }

    }

    // Frees the native object; holds only the raw handle, not the CoreService.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs when clean() is invoked on the Cleanable returned by registration.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Passes the stored handle, not a clone, so this releases the reference taken at
            // construction.
            uniffiRustCall { status ->
                UniffiLib.uniffi_iplan_core_ffi_fn_free_coreservice(handle, status)
            }
        }
    }

    // Example: with one call in flight the counter is 2. Destroy takes it to 1 and returns without
    // freeing, and the call's finally block then takes it to 0 and cleans.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call holds the object, that is, when destroy is the last
                // release.
                cleanable?.clean()
            }
        }
    }

    // AutoCloseable entry point. The lock serialises concurrent close calls on this instance,
    // while the compare-and-set in destroy keeps a second close from decrementing again.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block with a cloned native handle while the counter is held above zero, so a concurrent
    // destroy cannot free the native object mid-call. The block's result is returned unchanged,
    // and any exception still passes through the finally decrement.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero is reached only after destroy has removed the initial count with no call
            // outstanding, so this rejects calls on a destroyed object.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses the increment that would wrap to Long.MIN_VALUE and leaves the counter as it
            // was.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone is taken after the increment. For a NoHandle object, uniffiCloneHandle
            // throws InternalException and the finally block restores the counter.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached when destroy ran during this call: the last call to finish performs the
                // free instead of destroy.
                cleanable?.clean()
            }
        }
    }

    // Asks the native side for a new handle to the same object rather than passing the stored one.
    // callWithHandle calls this for every interface method.
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // Uses uniffiRustCall without an error type, so no CoreFailure is declared here.
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_iplan_core_ffi_fn_clone_coreservice(handle, status)
        }
    }

    

    
    
        // Lowers receiptsJson and returns Unit from callWithHandle. A native error reported
        // through _status is raised as CoreFailure, and the counter decrement still runs first.
        @Throws(CoreFailure::class)
        override fun `acknowledge`(`receiptsJson`: kotlin.String)
        {
            return callWithHandle {
                // Inside the block, it is the cloned handle from callWithHandle; it goes first in
                // every native method call, ahead of the lowered arguments and _status.
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_acknowledge(
                        it,
                        FfiConverterString.lower(`receiptsJson`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Reads a UInt with uniffiRustCall, which takes no error converter, so this method
        // declares no CoreFailure. The raw value is lifted outside callWithHandle, after the
        // counter has been released.
        override fun `apiVersion`(): kotlin.UInt
        {
            return FfiConverterUInt.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_api_version(
        it, _status)
}
    }
    )
        }
        
    
    

    
    
        // Takes one lowered string and lifts the returned native value into a Kotlin String.
        @Throws(CoreFailure::class)
        override fun `create`(`entityJson`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_create(
        it, 
            FfiConverterString.lower(`entityJson`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Lowers five arguments in declaration order, which must match the native parameter order:
        // two strings, color as Long, then start and end as Double.
        @Throws(CoreFailure::class)
        override fun `createCalendarPlan`(`projectId`: kotlin.String, `baseName`: kotlin.String, `color`: kotlin.Long, `start`: kotlin.Double, `end`: kotlin.Double): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_create_calendar_plan(
        it, 
            FfiConverterString.lower(`projectId`),
            FfiConverterString.lower(`baseName`),
            FfiConverterLong.lower(`color`),
            FfiConverterDouble.lower(`start`),
            FfiConverterDouble.lower(`end`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Sends habitJson and goalsJson as two separate strings in one native call and returns one
        // lifted string.
        @Throws(CoreFailure::class)
        override fun `createHabitWithGoals`(`habitJson`: kotlin.String, `goalsJson`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_create_habit_with_goals(
        it, 
            FfiConverterString.lower(`habitJson`),
            FfiConverterString.lower(`goalsJson`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // noteId is nullable and goes through FfiConverterOptionalString, so null is encoded as an
        // absent value rather than rejected on the Kotlin side.
        @Throws(CoreFailure::class)
        override fun `createNoteCategory`(`name`: kotlin.String, `noteId`: kotlin.String?): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_create_note_category(
        it, 
            FfiConverterString.lower(`name`),
            FfiConverterOptionalString.lower(`noteId`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Same argument shape as createCalendarPlan without color: projectId, name, then start and
        // end as Double.
        @Throws(CoreFailure::class)
        override fun `createPlan`(`projectId`: kotlin.String, `name`: kotlin.String, `start`: kotlin.Double, `end`: kotlin.Double): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_create_plan(
        it, 
            FfiConverterString.lower(`projectId`),
            FfiConverterString.lower(`name`),
            FfiConverterDouble.lower(`start`),
            FfiConverterDouble.lower(`end`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Takes no arguments beyond the cloned handle and lifts the native string result.
        @Throws(CoreFailure::class)
        override fun `dataSnapshot`(): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_data_snapshot(
        it, _status)
}
    }
    )
        }
        
    
    

    
    
        // Lowers entityType and entityId in that order. Swapping them at a call site still
        // compiles, since both are String.
        @Throws(CoreFailure::class)
        override fun `delete`(`entityType`: kotlin.String, `entityId`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_delete(
                        it,
                        FfiConverterString.lower(`entityType`),
                        FfiConverterString.lower(`entityId`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // A single native call keyed by planId that returns Unit.
        @Throws(CoreFailure::class)
        override fun `deletePlanAndTasks`(`planId`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_delete_plan_and_tasks(
                        it,
                        FfiConverterString.lower(`planId`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Takes goal data as goalJson, whereas goalStatus takes a goalId. Both pass contextJson
        // second.
        @Throws(CoreFailure::class)
        override fun `draftHabitGoalStatus`(`goalJson`: kotlin.String, `contextJson`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_draft_habit_goal_status(
        it, 
            FfiConverterString.lower(`goalJson`),
            FfiConverterString.lower(`contextJson`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Returns Unit. noteId and editJson are both lowered before the native call.
        @Throws(CoreFailure::class)
        override fun `editNoteMetadata`(`noteId`: kotlin.String, `editJson`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_edit_note_metadata(
                        it,
                        FfiConverterString.lower(`noteId`),
                        FfiConverterString.lower(`editJson`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // limit is a UInt lowered by FfiConverterUInt, so values above Int.MAX_VALUE are valid
        // arguments here.
        @Throws(CoreFailure::class)
        override fun `freezeOutbox`(`limit`: kotlin.UInt): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_freeze_outbox(
        it, 
            FfiConverterUInt.lower(`limit`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Looks up by entityType and entityId. The return type is not nullable, so any native
        // error comes back as CoreFailure rather than null.
        @Throws(CoreFailure::class)
        override fun `get`(`entityType`: kotlin.String, `entityId`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_get(
        it, 
            FfiConverterString.lower(`entityType`),
            FfiConverterString.lower(`entityId`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Identifies the goal by goalId, with contextJson passed alongside.
        @Throws(CoreFailure::class)
        override fun `goalStatus`(`goalId`: kotlin.String, `contextJson`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_goal_status(
        it, 
            FfiConverterString.lower(`goalId`),
            FfiConverterString.lower(`contextJson`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Passes path, mediaType and deviceName as three strings to the native side. The Kotlin
        // side does not read the file at path.
        @Throws(CoreFailure::class)
        override fun `importNoteImage`(`path`: kotlin.String, `mediaType`: kotlin.String, `deviceName`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_import_note_image(
        it, 
            FfiConverterString.lower(`path`),
            FfiConverterString.lower(`mediaType`),
            FfiConverterString.lower(`deviceName`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Returns Unit. defaultPlannerName is the only argument.
        @Throws(CoreFailure::class)
        override fun `initializeLocalData`(`defaultPlannerName`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_initialize_local_data(
                        it,
                        FfiConverterString.lower(`defaultPlannerName`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Sends entityType first and queryJson second, and returns one lifted string.
        @Throws(CoreFailure::class)
        override fun `list`(`entityType`: kotlin.String, `queryJson`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_list(
        it, 
            FfiConverterString.lower(`entityType`),
            FfiConverterString.lower(`queryJson`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // taskIdsJson and actionJson are plain strings at this layer; nothing is parsed in Kotlin.
        @Throws(CoreFailure::class)
        override fun `mutateTasks`(`taskIdsJson`: kotlin.String, `actionJson`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_mutate_tasks(
                        it,
                        FfiConverterString.lower(`taskIdsJson`),
                        FfiConverterString.lower(`actionJson`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Sends only entityType; the returned string comes from the native side.
        @Throws(CoreFailure::class)
        override fun `newEntity`(`entityType`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_new_entity(
        it, 
            FfiConverterString.lower(`entityType`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Declares no CoreFailure because it uses uniffiRustCall. A missing result comes back as
        // null through FfiConverterOptionalString.lift, not as an exception.
        override fun `noteImagePath`(`reference`: kotlin.String): kotlin.String?
        {
            return FfiConverterOptionalString.lift(
    
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_note_image_path(
        it, 
            FfiConverterString.lower(`reference`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Returns Unit. Arguments are habitId, then patchJson.
        @Throws(CoreFailure::class)
        override fun `patchHabitConfiguration`(`habitId`: kotlin.String, `patchJson`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_patch_habit_configuration(
                        it,
                        FfiConverterString.lower(`habitId`),
                        FfiConverterString.lower(`patchJson`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Sends orderedJson and expectedJson together, so the native side receives both in the
        // same request.
        @Throws(CoreFailure::class)
        override fun `reorderHabits`(`orderedJson`: kotlin.String, `expectedJson`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_reorder_habits(
                        it,
                        FfiConverterString.lower(`orderedJson`),
                        FfiConverterString.lower(`expectedJson`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Takes a single dropJson argument and returns Unit.
        @Throws(CoreFailure::class)
        override fun `reorderTask`(`dropJson`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_reorder_task(
                        it,
                        FfiConverterString.lower(`dropJson`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Lowers five values in order: two strings, localVersion and remoteRevision as Long, and
        // keepLocal as Boolean. The two Long values share a type, so transposing them still
        // compiles.
        @Throws(CoreFailure::class)
        override fun `resolveSyncConflict`(`entityType`: kotlin.String, `entityId`: kotlin.String, `localVersion`: kotlin.Long, `remoteRevision`: kotlin.Long, `keepLocal`: kotlin.Boolean)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_resolve_sync_conflict(
                        it,
                        FfiConverterString.lower(`entityType`),
                        FfiConverterString.lower(`entityId`),
                        FfiConverterLong.lower(`localVersion`),
                        FfiConverterLong.lower(`remoteRevision`),
                        FfiConverterBoolean.lower(`keepLocal`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // Returns ULong via FfiConverterULong, so values above Long.MAX_VALUE stay positive.
        // Unlike apiVersion, it can raise CoreFailure.
        @Throws(CoreFailure::class)
        override fun `revision`(): kotlin.ULong
        {
            return FfiConverterULong.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_revision(
        it, _status)
}
    }
    )
        }
        
    
    

    
    
        // Like saveNoteDocument, with an extra expectedLatest between isNew and content. It is
        // optional, so null is passed as an absent value.
        @Throws(CoreFailure::class)
        override fun `saveCheckedNoteDocument`(`noteJson`: kotlin.String, `isNew`: kotlin.Boolean, `expectedLatest`: kotlin.String?, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_checked_note_document(
        it, 
            FfiConverterString.lower(`noteJson`),
            FfiConverterBoolean.lower(`isNew`),
            FfiConverterOptionalString.lower(`expectedLatest`),
            FfiConverterString.lower(`content`),
            FfiConverterString.lower(`plainText`),
            FfiConverterString.lower(`dayKey`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Takes one requestJson string and returns one lifted string.
        @Throws(CoreFailure::class)
        override fun `saveFocusBackfill`(`requestJson`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_focus_backfill(
        it, 
            FfiConverterString.lower(`requestJson`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // recordsJson is the only argument; returns Unit.
        @Throws(CoreFailure::class)
        override fun `saveHabitTimer`(`recordsJson`: kotlin.String)
        {
            return callWithHandle {
                uniffiRustCallWithError(CoreFailure) { _status ->
                    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_habit_timer(
                        it,
                        FfiConverterString.lower(`recordsJson`),
                        _status
                        )
                }
            }
        }
        
    
    

    
    
        // listId and color are optional and go through the Optional converters, while projectId
        // and name are required. Order: listId, projectId, name, color.
        @Throws(CoreFailure::class)
        override fun `saveListName`(`listId`: kotlin.String?, `projectId`: kotlin.String, `name`: kotlin.String, `color`: kotlin.Long?): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_list_name(
        it, 
            FfiConverterOptionalString.lower(`listId`),
            FfiConverterString.lower(`projectId`),
            FfiConverterString.lower(`name`),
            FfiConverterOptionalLong.lower(`color`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Takes five arguments ending with isAutoSave as Boolean. content and plainText are
        // separate strings, and both are lowered.
        @Throws(CoreFailure::class)
        override fun `saveNote`(`noteId`: kotlin.String, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String, `isAutoSave`: kotlin.Boolean): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_note(
        it, 
            FfiConverterString.lower(`noteId`),
            FfiConverterString.lower(`content`),
            FfiConverterString.lower(`plainText`),
            FfiConverterString.lower(`dayKey`),
            FfiConverterBoolean.lower(`isAutoSave`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // noteJson and isNew come before content, plainText and dayKey. Unlike saveNote, it takes
        // note data instead of noteId and has no auto-save flag.
        @Throws(CoreFailure::class)
        override fun `saveNoteDocument`(`noteJson`: kotlin.String, `isNew`: kotlin.Boolean, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_note_document(
        it, 
            FfiConverterString.lower(`noteJson`),
            FfiConverterBoolean.lower(`isNew`),
            FfiConverterString.lower(`content`),
            FfiConverterString.lower(`plainText`),
            FfiConverterString.lower(`dayKey`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Same layout as saveNoteDocument, with a required revisionJson inserted after isNew.
        @Throws(CoreFailure::class)
        override fun `saveNoteEditorDocument`(`noteJson`: kotlin.String, `isNew`: kotlin.Boolean, `revisionJson`: kotlin.String, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_note_editor_document(
        it, 
            FfiConverterString.lower(`noteJson`),
            FfiConverterBoolean.lower(`isNew`),
            FfiConverterString.lower(`revisionJson`),
            FfiConverterString.lower(`content`),
            FfiConverterString.lower(`plainText`),
            FfiConverterString.lower(`dayKey`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Sends planJson and name as two strings.
        @Throws(CoreFailure::class)
        override fun `savePlan`(`planJson`: kotlin.String, `name`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_plan(
        it, 
            FfiConverterString.lower(`planJson`),
            FfiConverterString.lower(`name`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Lowers taskJson, subtasksJson, then isNew as Boolean.
        @Throws(CoreFailure::class)
        override fun `saveTask`(`taskJson`: kotlin.String, `subtasksJson`: kotlin.String, `isNew`: kotlin.Boolean): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_save_task(
        it, 
            FfiConverterString.lower(`taskJson`),
            FfiConverterString.lower(`subtasksJson`),
            FfiConverterBoolean.lower(`isNew`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // listId is required and planId is optional; start and end are Double.
        @Throws(CoreFailure::class)
        override fun `schedulePlan`(`listId`: kotlin.String, `planId`: kotlin.String?, `start`: kotlin.Double, `end`: kotlin.Double): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_schedule_plan(
        it, 
            FfiConverterString.lower(`listId`),
            FfiConverterOptionalString.lower(`planId`),
            FfiConverterDouble.lower(`start`),
            FfiConverterDouble.lower(`end`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // start is Double? and is lowered through FfiConverterOptionalDouble, so null reaches the
        // native side as an absent value. timeZone is required.
        @Throws(CoreFailure::class)
        override fun `scheduleTask`(`taskId`: kotlin.String, `start`: kotlin.Double?, `timeZone`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_schedule_task(
        it, 
            FfiConverterString.lower(`taskId`),
            FfiConverterOptionalDouble.lower(`start`),
            FfiConverterString.lower(`timeZone`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Returns a signed Long lifted by FfiConverterLong; may raise CoreFailure.
        @Throws(CoreFailure::class)
        override fun `schemaVersion`(): kotlin.Long
        {
            return FfiConverterLong.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_schema_version(
        it, _status)
}
    }
    )
        }
        
    
    

    
    
        // Lowers finished as Boolean alongside taskId.
        @Throws(CoreFailure::class)
        override fun `setTaskCompletion`(`taskId`: kotlin.String, `finished`: kotlin.Boolean): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_set_task_completion(
        it, 
            FfiConverterString.lower(`taskId`),
            FfiConverterBoolean.lower(`finished`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Keyed the same way as get, by entityType and entityId.
        @Throws(CoreFailure::class)
        override fun `syncRecord`(`entityType`: kotlin.String, `entityId`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_sync_record(
        it, 
            FfiConverterString.lower(`entityType`),
            FfiConverterString.lower(`entityId`),
        _status)
}
    }
    )
        }
        
    
    

    
    
        // Takes no arguments besides the handle.
        @Throws(CoreFailure::class)
        override fun `syncSnapshot`(): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_sync_snapshot(
        it, _status)
}
    }
    )
        }
        
    
    

    
    
        // Mirrors create: one entityJson string in, one lifted string out.
        @Throws(CoreFailure::class)
        override fun `update`(`entityJson`: kotlin.String): kotlin.String
        {
            return FfiConverterString.lift(
    
    callWithHandle {
    uniffiRustCallWithError(CoreFailure) { _status ->
    UniffiLib.uniffi_iplan_core_ffi_fn_method_coreservice_update(
        it, 
            FfiConverterString.lower(`entityJson`),
        _status)
}
    }
    )
        }
        
    
    

    
}
