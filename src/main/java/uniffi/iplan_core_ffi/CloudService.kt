/*
 * Wraps a native cloud service object in a Kotlin class that forwards each call across a
 * foreign-function boundary. The companion `open` builds the native object and lifts its handle
 * into an instance. Each method then borrows a cloned handle through callWithHandle, lowers its
 * arguments, calls the native function, checks the returned status and lifts any result. A call
 * counter that starts at 1 keeps the native object alive while calls are in flight. Destroy or
 * close drops that initial count, and whichever decrement reaches zero runs the registered
 * cleaner, which frees the handle once.
 */
package uniffi.iplan_core_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class CloudService: Disposable, AutoCloseable, CloudServiceInterface {

    companion object {
        /**
         * Each argument is lowered to its native form before the constructor call. The status is
         * checked before the handle is lifted, so a failed construction raises CoreFailure instead
         * of returning a wrapper around a bad handle.
         */
        @Throws(CoreFailure::class) fun `open`(`rootDirectory`: kotlin.String, `staging`: kotlin.Boolean, `defaultPlannerName`: kotlin.String, `credentials`: SecureCredentials): CloudService {
            val _status = UniffiRustCallStatus()
            val _handle = UniffiLib.uniffi_iplan_core_ffi_fn_constructor_cloudservice_open(FfiConverterString.lower(`rootDirectory`),
        FfiConverterBoolean.lower(`staging`),
        FfiConverterString.lower(`defaultPlannerName`),
        FfiConverterTypeSecureCredentials.lower(`credentials`),
        _status)
            uniffiCheckCallStatus(CoreFailure, _status)
            return FfiConverterTypeCloudService.lift(_handle)
        }
        
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the handle value, so the cleaner can free the native object
        // once this instance becomes unreachable, even if close is never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks an instance with no native object. With a null cleanable, destroy
        // and the final decrement in callWithHandle do nothing, and uniffiCloneHandle throws.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * One count belongs to the owner and each running call adds one. Zero means the object is
     * destroyed. Example: during one call the count is 2, destroy drops it to 1, and when the call
     * ends it reaches 0 and the cleaner runs then, not mid-call.
     */
    private val callCounter: AtomicLong = AtomicLong(1L)

    /**
     * The compare-and-set lets only the first destroy remove the owner's count. Repeated calls
     * therefore cannot take away counts that running calls still hold.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Close only delegates to destroy, so the class works with Kotlin's use block. A second close
     * is a no-op through the wasDestroyed flag.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Both checks run on every retry, because another thread may destroy the object
            // between the read and the compare-and-set.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps the increment from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiCloneHandle, not the stored handle itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while the call was in flight, this decrement is the one that
                // reaches zero, so the free happens only after the call has returned.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Freeing is skipped for handle 0, since no native object was ever created for it.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_iplan_core_ffi_fn_free_cloudservice(handle, status)
            // Free failures are checked with the null handler, not turned into CoreFailure.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // Cloning needs a real native object. A NoHandle instance fails here, before any native
        // call is made.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_iplan_core_ffi_fn_clone_cloudservice(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    @Throws(CoreFailure::class)
    override fun `activeCore`(): CoreService {
        // The native call runs while the counter is held. The returned handle is lifted into a
        // CoreService in the let, after callWithHandle has already released this object's count.
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_active_core(
            it,  _status)
    uniffiCheckCallStatus(CoreFailure, _status)
    _result
}.let {
    FfiConverterTypeCoreService.lift(it)
}
    }
    
    /**
     * A null quoteJson or orderId is passed through the optional-string converter, so the native
     * side gets an absent value rather than an empty string. The native string result is lifted
     * back into a Kotlin String.
     */
    @Throws(CoreFailure::class)
    override fun `alipayOrder`(`expectedUserId`: kotlin.String, `quoteJson`: kotlin.String?, `orderId`: kotlin.String?): kotlin.String {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_alipay_order(
            it,  FfiConverterString.lower(`expectedUserId`),
        FfiConverterOptionalString.lower(`quoteJson`),
        FfiConverterOptionalString.lower(`orderId`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
    _result
}.let {
    FfiConverterString.lift(it)
}
    }
    
    /**
     * The two flags are passed unchanged. Any failure the native side reports through the status
     * is raised as CoreFailure.
     */
    @Throws(CoreFailure::class)
    override fun `completeLogin`(`mergeGuest`: kotlin.Boolean, `keepAccountConflicts`: kotlin.Boolean) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_complete_login(
            it,  FfiConverterBoolean.lower(`mergeGuest`),
        FfiConverterBoolean.lower(`keepAccountConflicts`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    
    /**
     * The LanDeviceKey is lowered with its own converter alongside the private root path.
     */
    @Throws(CoreFailure::class)
    override fun `configureImages`(`privateRoot`: kotlin.String, `key`: LanDeviceKey) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_configure_images(
            it,  FfiConverterString.lower(`privateRoot`),
        FfiConverterTypeLanDeviceKey.lower(`key`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    
    
    
    
    /**
     * Like the other unit-returning methods, this one returns nothing. It reports errors only
     * through the checked status.
     */
    @Throws(CoreFailure::class)
    override fun `login`(`code`: kotlin.String) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_login(
            it,  FfiConverterString.lower(`code`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `logout`() {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_logout(
            it,  _status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `networkAvailable`() {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_network_available(
            it,  _status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `redeemMembership`(`code`: kotlin.String) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_redeem_membership(
            it,  FfiConverterString.lower(`code`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `refreshMembership`() {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_refresh_membership(
            it,  _status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    /**
     * No arguments beyond the handle are sent. Any error comes back through the status as
     * CoreFailure.
     */
    @Throws(CoreFailure::class)
    override fun `requestSync`() {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_request_sync(
            it,  _status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `selectSpace`(`spaceId`: kotlin.String) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_select_space(
            it,  FfiConverterString.lower(`spaceId`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `sendCode`(`email`: kotlin.String) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_send_code(
            it,  FfiConverterString.lower(`email`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `setForeground`(`value`: kotlin.Boolean) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_set_foreground(
            it,  FfiConverterBoolean.lower(`value`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    /**
     * The UShort port and the list of peer strings are each lowered by their own converter. The
     * status is checked with the null handler, and no CoreFailure is declared.
     */
    override fun `setImagePeers`(`port`: kotlin.UShort, `peers`: List<kotlin.String>) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_set_image_peers(
            it,  FfiConverterUShort.lower(`port`),
        FfiConverterSequenceString.lower(`peers`),_status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `snapshot`(): kotlin.String {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    val _result = UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_snapshot(
            it,  _status)
    uniffiCheckCallStatus(CoreFailure, _status)
    _result
}.let {
    FfiConverterString.lift(it)
}
    }
    
    /**
     * Like setImagePeers, this call declares no CoreFailure and checks its status with the null
     * handler.
     */
    override fun `stop`() {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_stop(
            it,  _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
}
    }
    
    @Throws(CoreFailure::class)
    override fun `submitFeedback`(`bodyJson`: kotlin.String, `expectedUserId`: kotlin.String?) {
        return callWithHandle {
    val _status = UniffiRustCallStatus()
    UniffiLib.uniffi_iplan_core_ffi_fn_method_cloudservice_submit_feedback(
            it,  FfiConverterString.lower(`bodyJson`),
        FfiConverterOptionalString.lower(`expectedUserId`),_status)
    uniffiCheckCallStatus(CoreFailure, _status)
}
    }
    
    
    
    
}
