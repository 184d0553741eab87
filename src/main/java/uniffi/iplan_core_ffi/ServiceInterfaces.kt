/*
 * Declares the Kotlin side of the native core's two service objects and of the two callback
 * interfaces that native code calls back into. CoreServiceInterface and CloudServiceInterface
 * describe calls from Kotlin into native objects. SecureCredentials and LanDeviceKey are
 * implemented in Kotlin and handed to native code as Long handles through
 * FfiConverterCallbackInterface. Data mostly crosses as Strings, and other parameter types match
 * the primitive, optional and sequence converters. Every member except apiVersion, noteImagePath,
 * setImagePeers and stop is marked as throwing CoreFailure.
 */
package uniffi.iplan_core_ffi

/** The methods of one data space's local core; CoreService implements them over the native library. */
interface CoreServiceInterface {
    @Throws(CoreFailure::class) fun `acknowledge`(`receiptsJson`: kotlin.String)
    /**
     * The UInt result matches FfiConverterUInt.lift, which reads the native 32 bits as unsigned.
     */
    fun `apiVersion`(): kotlin.UInt
    @Throws(CoreFailure::class) fun `create`(`entityJson`: kotlin.String): kotlin.String
    /**
     * color is a Long and the time bounds are Doubles, which match the pass-through primitive
     * converters.
     */
    @Throws(CoreFailure::class) fun `createCalendarPlan`(`projectId`: kotlin.String, `baseName`: kotlin.String, `color`: kotlin.Long, `start`: kotlin.Double, `end`: kotlin.Double): kotlin.String
    @Throws(CoreFailure::class) fun `createHabitWithGoals`(`habitJson`: kotlin.String, `goalsJson`: kotlin.String): kotlin.String
    /**
     * noteId may be null; a null String? crosses as a single 0 byte in
     * FfiConverterOptionalString's layout.
     */
    @Throws(CoreFailure::class) fun `createNoteCategory`(`name`: kotlin.String, `noteId`: kotlin.String?): kotlin.String
    @Throws(CoreFailure::class) fun `createPlan`(`projectId`: kotlin.String, `name`: kotlin.String, `start`: kotlin.Double, `end`: kotlin.Double): kotlin.String
    @Throws(CoreFailure::class) fun `dataSnapshot`(): kotlin.String
    @Throws(CoreFailure::class) fun `delete`(`entityType`: kotlin.String, `entityId`: kotlin.String)
    @Throws(CoreFailure::class) fun `deletePlanAndTasks`(`planId`: kotlin.String)
    @Throws(CoreFailure::class) fun `draftHabitGoalStatus`(`goalJson`: kotlin.String, `contextJson`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `editNoteMetadata`(`noteId`: kotlin.String, `editJson`: kotlin.String)
    /**
     * The UInt limit matches FfiConverterUInt.lower, which keeps all 32 bits, so limits above
     * Int.MAX_VALUE are carried as negative Ints.
     */
    @Throws(CoreFailure::class) fun `freezeOutbox`(`limit`: kotlin.UInt): kotlin.String
    @Throws(CoreFailure::class) fun `get`(`entityType`: kotlin.String, `entityId`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `goalStatus`(`goalId`: kotlin.String, `contextJson`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `importNoteImage`(`path`: kotlin.String, `mediaType`: kotlin.String, `deviceName`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `initializeLocalData`(`defaultPlannerName`: kotlin.String)
    @Throws(CoreFailure::class) fun `list`(`entityType`: kotlin.String, `queryJson`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `mutateTasks`(`taskIdsJson`: kotlin.String, `actionJson`: kotlin.String)
    @Throws(CoreFailure::class) fun `newEntity`(`entityType`: kotlin.String): kotlin.String
    /**
     * The result is nullable and is not marked as throwing CoreFailure; a String? result matches
     * the tag-byte layout of FfiConverterOptionalString.
     */
    fun `noteImagePath`(`reference`: kotlin.String): kotlin.String?
    @Throws(CoreFailure::class) fun `patchHabitConfiguration`(`habitId`: kotlin.String, `patchJson`: kotlin.String)
    @Throws(CoreFailure::class) fun `reorderHabits`(`orderedJson`: kotlin.String, `expectedJson`: kotlin.String)
    @Throws(CoreFailure::class) fun `reorderTask`(`dropJson`: kotlin.String)
    /**
     * localVersion and remoteRevision are plain Longs; keepLocal matches FfiConverterBoolean,
     * which sends 1 or 0 as a byte.
     */
    @Throws(CoreFailure::class) fun `resolveSyncConflict`(`entityType`: kotlin.String, `entityId`: kotlin.String, `localVersion`: kotlin.Long, `remoteRevision`: kotlin.Long, `keepLocal`: kotlin.Boolean)
    /**
     * The ULong result matches FfiConverterULong.lift, which reinterprets the 64 bits, so it is
     * never negative.
     */
    @Throws(CoreFailure::class) fun `revision`(): kotlin.ULong
    /**
     * expectedLatest is the only nullable parameter here; null crosses as a single 0 byte.
     */
    @Throws(CoreFailure::class) fun `saveCheckedNoteDocument`(`noteJson`: kotlin.String, `isNew`: kotlin.Boolean, `expectedLatest`: kotlin.String?, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `saveFocusBackfill`(`requestJson`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `saveHabitTimer`(`recordsJson`: kotlin.String)
    /**
     * listId and color may both be null. A null Long? is one 0 byte, and a present one is 9 bytes:
     * the tag plus 8.
     */
    @Throws(CoreFailure::class) fun `saveListName`(`listId`: kotlin.String?, `projectId`: kotlin.String, `name`: kotlin.String, `color`: kotlin.Long?): kotlin.String
    @Throws(CoreFailure::class) fun `saveNote`(`noteId`: kotlin.String, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String, `isAutoSave`: kotlin.Boolean): kotlin.String
    @Throws(CoreFailure::class) fun `saveNoteDocument`(`noteJson`: kotlin.String, `isNew`: kotlin.Boolean, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `saveNoteEditorDocument`(`noteJson`: kotlin.String, `isNew`: kotlin.Boolean, `revisionJson`: kotlin.String, `content`: kotlin.String, `plainText`: kotlin.String, `dayKey`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `savePlan`(`planJson`: kotlin.String, `name`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `saveTask`(`taskJson`: kotlin.String, `subtasksJson`: kotlin.String, `isNew`: kotlin.Boolean): kotlin.String
    @Throws(CoreFailure::class) fun `schedulePlan`(`listId`: kotlin.String, `planId`: kotlin.String?, `start`: kotlin.Double, `end`: kotlin.Double): kotlin.String
    /**
     * A null start is a single 0 byte in FfiConverterOptionalDouble's layout; a present one is the
     * tag plus 8 bytes.
     */
    @Throws(CoreFailure::class) fun `scheduleTask`(`taskId`: kotlin.String, `start`: kotlin.Double?, `timeZone`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `schemaVersion`(): kotlin.Long
    @Throws(CoreFailure::class) fun `setTaskCompletion`(`taskId`: kotlin.String, `finished`: kotlin.Boolean): kotlin.String
    @Throws(CoreFailure::class) fun `syncRecord`(`entityType`: kotlin.String, `entityId`: kotlin.String): kotlin.String
    @Throws(CoreFailure::class) fun `syncSnapshot`(): kotlin.String
    @Throws(CoreFailure::class) fun `update`(`entityJson`: kotlin.String): kotlin.String
}

/** The methods of the native cloud service; CloudService implements them over the native library. */
interface CloudServiceInterface {
    /**
     * Returns a CoreService built from a Long handle, in the way FfiConverterTypeCoreService.lift
     * builds one.
     */
    @Throws(CoreFailure::class) fun `activeCore`(): CoreService
    @Throws(CoreFailure::class) fun `alipayOrder`(`expectedUserId`: kotlin.String, `quoteJson`: kotlin.String?, `orderId`: kotlin.String?): kotlin.String
    @Throws(CoreFailure::class) fun `completeLogin`(`mergeGuest`: kotlin.Boolean, `keepAccountConflicts`: kotlin.Boolean)
    /**
     * key is a Kotlin object: FfiConverterTypeLanDeviceKey stores it in its handle map, and the
     * native side receives only the Long handle.
     */
    @Throws(CoreFailure::class) fun `configureImages`(`privateRoot`: kotlin.String, `key`: LanDeviceKey)
    @Throws(CoreFailure::class) fun `login`(`code`: kotlin.String)
    @Throws(CoreFailure::class) fun `logout`()
    @Throws(CoreFailure::class) fun `networkAvailable`()
    @Throws(CoreFailure::class) fun `redeemMembership`(`code`: kotlin.String)
    @Throws(CoreFailure::class) fun `refreshMembership`()
    @Throws(CoreFailure::class) fun `requestSync`()
    @Throws(CoreFailure::class) fun `selectSpace`(`spaceId`: kotlin.String)
    @Throws(CoreFailure::class) fun `sendCode`(`email`: kotlin.String)
    @Throws(CoreFailure::class) fun `setForeground`(`value`: kotlin.Boolean)
    /**
     * port matches FfiConverterUShort, which keeps all 16 bits, and peers matches
     * FfiConverterSequenceString's count-prefixed layout.
     */
    fun `setImagePeers`(`port`: kotlin.UShort, `peers`: List<kotlin.String>)
    @Throws(CoreFailure::class) fun `snapshot`(): kotlin.String
    fun `stop`()
    @Throws(CoreFailure::class) fun `submitFeedback`(`bodyJson`: kotlin.String, `expectedUserId`: kotlin.String?)
}
/** Keeps the signed-in session's credential; the native cloud calls it through a callback vtable. */
interface SecureCredentials {
    /**
     * Implemented in Kotlin and reached from native code through a handle from
     * FfiConverterTypeSecureCredentials. load may return null.
     */
    @Throws(CoreFailure::class) fun load(environment: String): String?
    @Throws(CoreFailure::class) fun save(environment: String, value: String)
}

/** The device key the native image sync uses on the local network (vtable order: publicKey, sign, matchesScope). */
interface LanDeviceKey {
    /**
     * publicKey and sign return ByteArrays, and matchesScope returns a Boolean. A ByteArray in a
     * RustBuffer is an i32 length followed by the raw bytes, as in FfiConverterByteArray.
     */
    @Throws(CoreFailure::class) fun publicKey(): ByteArray
    @Throws(CoreFailure::class) fun sign(message: ByteArray): ByteArray
    @Throws(CoreFailure::class) fun matchesScope(certificate: ByteArray, scope: String): Boolean
}
