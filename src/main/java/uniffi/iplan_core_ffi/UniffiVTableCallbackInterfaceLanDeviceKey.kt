/*
 * Describes a table of five native function slots for a LanDeviceKey callback interface: free,
 * clone and three method entries. UniffiByValue is the variant passed by value to native code.
 */
package uniffi.iplan_core_ffi

import com.sun.jna.Structure

/**
 * FieldOrder fixes the memory layout, so slot positions must match what the native side reads.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "publicKey", "sign", "matchesScope")
internal open class UniffiVTableCallbackInterfaceLanDeviceKey(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var publicKey: UniffiCallbackInterfaceLanDeviceKeyMethod0? = null,
    @JvmField internal var sign: UniffiCallbackInterfaceLanDeviceKeyMethod1? = null,
    @JvmField internal var matchesScope: UniffiCallbackInterfaceLanDeviceKeyMethod2? = null,
) : Structure() {
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        publicKey: UniffiCallbackInterfaceLanDeviceKeyMethod0? = null,
        sign: UniffiCallbackInterfaceLanDeviceKeyMethod1? = null,
        matchesScope: UniffiCallbackInterfaceLanDeviceKeyMethod2? = null,
    ): UniffiVTableCallbackInterfaceLanDeviceKey(uniffiFree, uniffiClone, publicKey, sign, matchesScope,), Structure.ByValue

   /**
    * Copies all five slot references from another table into this one.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceLanDeviceKey) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        publicKey = other.publicKey
        sign = other.sign
        matchesScope = other.matchesScope
    }

}
