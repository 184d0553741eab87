/*
 * Moves values between Kotlin and the native core. Composite values go through a RustBuffer using
 * the FfiConverterRustBuffer contract: allocationSize gives an upper bound, write fills the
 * buffer, read parses it, and lift and lower wrap these while allocating and freeing the buffer.
 * Optionals, sequences and the error type build on FfiConverterString's length-prefixed layout.
 * Plain numbers cross as primitives, and Kotlin callback objects and native objects cross as Long
 * handles.
 */
package uniffi.iplan_core_ffi

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * Converts values carried in a RustBuffer (big-endian; strings inside are i32 length + UTF-8).
 * lift consumes and frees the buffer and rejects trailing bytes.
 */
internal interface FfiConverterRustBuffer<K> {
    fun read(buf: ByteBuffer): K
    fun allocationSize(value: K): ULong
    fun write(value: K, buf: ByteBuffer)

    /**
     * The buffer is freed in finally, so it is released whether read succeeds, throws, or leaves
     * bytes unread. A byte left over after read means the two sides disagree on the layout, and
     * the lift fails.
     */
    fun lift(value: RustBuffer.ByValue): K = try {
        val buf = value.asByteBuffer()
        read(buf).also { if (buf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!") }
    } finally {
        RustBuffer.free(value)
    }

    /**
     * allocationSize may overestimate, so len is set from the position write reached, and the
     * native side sees only the bytes actually written.
     */
    fun lower(value: K): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        val buf = rbuf.asByteBuffer()
        write(value, buf)
        rbuf.len = buf.position().toLong()
        return rbuf
    }
}

/** A top-level String is the buffer's raw UTF-8; a nested one is prefixed by its i32 byte length. */
internal object FfiConverterString : FfiConverterRustBuffer<String> {
    /**
     * REPORT makes the encoder throw a CharacterCodingException for input it cannot encode, such
     * as a lone surrogate, instead of substituting a replacement.
     */
    private fun encode(value: String): ByteBuffer = Charsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .encode(CharBuffer.wrap(value))

    override fun lift(value: RustBuffer.ByValue): String = try {
        val bytes = ByteArray(value.len.toInt())
        value.asByteBuffer().get(bytes)
        bytes.toString(Charsets.UTF_8)
    } finally {
        RustBuffer.free(value)
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = encode(value)
        val rbuf = RustBuffer.alloc(bytes.limit().toULong())
        rbuf.asByteBuffer().put(bytes)
        rbuf.len = bytes.limit().toLong()
        return rbuf
    }

    override fun read(buf: ByteBuffer): String {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * An upper bound: each UTF-16 char encodes to at most 3 UTF-8 bytes, so "abc" reserves 4 + 9 =
     * 13 bytes, although write uses only 7.
     */
    override fun allocationSize(value: String): ULong = 4UL + value.length.toULong() * 3UL

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = encode(value)
        buf.putInt(bytes.limit())
        buf.put(bytes)
    }
}

internal object FfiConverterOptionalString : FfiConverterRustBuffer<String?> {
    /**
     * A tag byte comes first: 0 means null and nothing follows; any other value means a
     * length-prefixed string follows.
     */
    override fun read(buf: ByteBuffer): String? = if (buf.get().toInt() == 0) null else FfiConverterString.read(buf)
    override fun allocationSize(value: String?): ULong = 1UL + (value?.let { FfiConverterString.allocationSize(it) } ?: 0UL)
    override fun write(value: String?, buf: ByteBuffer) {
        buf.put(if (value == null) 0 else 1)
        if (value != null) FfiConverterString.write(value, buf)
    }
}

internal object FfiConverterOptionalLong : FfiConverterRustBuffer<Long?> {
    override fun read(buf: ByteBuffer): Long? = if (buf.get().toInt() == 0) null else buf.getLong()
    override fun allocationSize(value: Long?): ULong = if (value == null) 1UL else 9UL
    override fun write(value: Long?, buf: ByteBuffer) {
        buf.put(if (value == null) 0 else 1)
        if (value != null) buf.putLong(value)
    }
}

internal object FfiConverterOptionalDouble : FfiConverterRustBuffer<Double?> {
    override fun read(buf: ByteBuffer): Double? = if (buf.get().toInt() == 0) null else buf.getDouble()
    override fun allocationSize(value: Double?): ULong = if (value == null) 1UL else 9UL
    override fun write(value: Double?, buf: ByteBuffer) {
        buf.put(if (value == null) 0 else 1)
        if (value != null) buf.putDouble(value)
    }
}

internal object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    /**
     * An i32 count, then that many length-prefixed strings read in order. For example, ["a", "bc"]
     * is written as 4 + (4 + 1) + (4 + 2) = 15 bytes.
     */
    override fun read(buf: ByteBuffer): List<String> = List(buf.getInt()) { FfiConverterString.read(buf) }
    override fun allocationSize(value: List<String>): ULong = 4UL + value.sumOf { FfiConverterString.allocationSize(it) }
    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterString.write(it, buf) }
    }
}

internal object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

internal object FfiConverterBoolean {
    /**
     * A Boolean crosses as a single byte: 1 for true and 0 for false.
     */
    fun lower(value: Boolean): Byte = if (value) 1 else 0
}

internal object FfiConverterDouble {
    fun lower(value: Double): Double = value
}

internal object FfiConverterLong {
    fun lift(value: Long): Long = value
    fun lower(value: Long): Long = value
}

internal object FfiConverterULong {
    /**
     * toULong keeps all 64 bits, so a value that arrives as -1 lifts to 18446744073709551615.
     */
    fun lift(value: Long): ULong = value.toULong()
}

internal object FfiConverterUInt {
    fun lift(value: Int): UInt = value.toUInt()
    /**
     * toInt keeps all 32 bits, so 4294967295u is passed as -1.
     */
    fun lower(value: UInt): Int = value.toInt()
}

internal object FfiConverterUShort {
    /**
     * toShort keeps all 16 bits, so 50000 is passed as -15536.
     */
    fun lower(value: UShort): Short = value.toShort()
}

internal object FfiConverterTypeCoreService {
    fun lift(value: Long): CoreService = CoreService(UniffiWithHandle, value)
}

internal object FfiConverterTypeCloudService {
    fun lift(value: Long): CloudService = CloudService(UniffiWithHandle, value)
}

/** A Kotlin callback object crosses as a handle of its converter's handle map. */
internal abstract class FfiConverterCallbackInterface<T : Any> {
    /**
     * Each converter object has its own map, so LanDeviceKey and SecureCredentials handles come
     * from separate maps. lower stores the object and passes the returned handle.
     */
    val handleMap = UniffiHandleMap<T>()

    fun lower(value: T): Long = handleMap.insert(value)
}

internal object FfiConverterTypeLanDeviceKey : FfiConverterCallbackInterface<LanDeviceKey>()

internal object FfiConverterTypeSecureCredentials : FfiConverterCallbackInterface<SecureCredentials>()

/** CoreFailure on the wire, both ways: i32 variant index (1-based) followed by the message string. */
internal object FfiConverterTypeCoreFailure : FfiConverterRustBuffer<CoreFailure> {
    /**
     * Reads the index, then the message. The bytes 00 00 00 02 followed by a message lift to
     * CoreFailure.NotFound; an index outside 1 to 5 throws.
     */
    override fun read(buf: ByteBuffer): CoreFailure {
        val index = buf.getInt()
        val message = FfiConverterString.read(buf)
        return when (index) {
            1 -> CoreFailure.Invalid(message)
            2 -> CoreFailure.NotFound(message)
            3 -> CoreFailure.Conflict(message)
            4 -> CoreFailure.Storage(message)
            5 -> CoreFailure.Network(message)
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    private fun index(value: CoreFailure): Int = when (value) {
        is CoreFailure.Invalid -> 1
        is CoreFailure.NotFound -> 2
        is CoreFailure.Conflict -> 3
        is CoreFailure.Storage -> 4
        is CoreFailure.Network -> 5
    }

    /**
     * A null message is sized and written as an empty string.
     */
    override fun allocationSize(value: CoreFailure): ULong = 4UL + FfiConverterString.allocationSize(value.message ?: "")

    override fun write(value: CoreFailure, buf: ByteBuffer) {
        buf.putInt(index(value))
        FfiConverterString.write(value.message ?: "", buf)
    }
}
