package uniffi.iplan_core_ffi

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A byte buffer owned by the native library: {capacity, len, data}. Buffers the native side returns
 * belong to the caller until they are passed back as an argument or freed.
 */
@Structure.FieldOrder("capacity", "len", "data")
internal open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    /** Copies other's fields here; used on the out-parameters of callbacks. */
    fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    /** The bytes as a big-endian view, or an empty buffer when there are none. */
    fun asByteBuffer(): ByteBuffer =
        (data?.takeIf { len > 0 }?.getByteBuffer(0, len) ?: ByteBuffer.allocate(0)).order(ByteOrder.BIG_ENDIAN)

    companion object {
        fun alloc(size: ULong): ByValue = uniffiRustCall { status ->
            UniffiLib.ffi_iplan_core_ffi_rustbuffer_alloc(size.toLong(), status)
        }.also { if (size > 0UL && it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)") }

        fun free(buf: ByValue) = uniffiRustCall { status -> UniffiLib.ffi_iplan_core_ffi_rustbuffer_free(buf, status) }
    }
}

/** A borrowed view of foreign bytes, {len, data}. */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}

/** A native failure that is not a CoreFailure: a panic, a bad handle or an unexpected status. */
class InternalException(message: String) : Exception(message)

/** Runs one native call with a fresh call status and turns an error status into E. */
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return result
}

/** A native call that declares no error type. */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when {
        status.isSuccess() -> return
        status.isError() -> throw errorHandler.lift(status.error_buf)
        status.isPanic() -> throw InternalException(
            if (status.error_buf.len > 0) FfiConverterString.lift(status.error_buf) else "Rust panic"
        )
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/** Frees the native side of an object once its Kotlin wrapper is unreachable (JNA's cleaner thread). */
interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object
}

internal fun UniffiCleaner.Companion.create(): UniffiCleaner = object : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}

interface Disposable {
    fun destroy()
}

/** Marks a wrapper built without a native object (handle 0). */
object NoHandle

/** The library JNA loads; a system property may point it elsewhere. */
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: "iplan_core_ffi"

/**
 * Kotlin objects handed to native code as callback interfaces. Handles are odd (native object
 * handles are even); clone registers the same object under a new handle.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(1)

    fun insert(obj: T): Long = counter.getAndAdd(2).also { map[it] = obj }

    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun clone(handle: Long): Long = insert(get(handle))

    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}

// JNA function pointer types of the callback vtable slots.
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(handle: Long)
}
internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    fun callback(handle: Long): Long
}
internal interface UniffiCallbackInterfaceLanDeviceKeyMethod0 : com.sun.jna.Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}
internal interface UniffiCallbackInterfaceLanDeviceKeyMethod1 : com.sun.jna.Callback {
    fun callback(uniffiHandle: Long, message: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}
internal interface UniffiCallbackInterfaceLanDeviceKeyMethod2 : com.sun.jna.Callback {
    fun callback(uniffiHandle: Long, certificate: RustBuffer.ByValue, scope: RustBuffer.ByValue, uniffiOutReturn: com.sun.jna.ptr.ByteByReference, uniffiCallStatus: UniffiRustCallStatus)
}
internal interface UniffiCallbackInterfaceSecureCredentialsMethod0 : com.sun.jna.Callback {
    fun callback(uniffiHandle: Long, environment: RustBuffer.ByValue, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}
internal interface UniffiCallbackInterfaceSecureCredentialsMethod1 : com.sun.jna.Callback {
    fun callback(uniffiHandle: Long, environment: RustBuffer.ByValue, value: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}
