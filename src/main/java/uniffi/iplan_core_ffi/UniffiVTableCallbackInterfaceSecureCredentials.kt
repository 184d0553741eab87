/*
 * Describes a table of four native function slots for a SecureCredentials callback interface:
 * free, clone, load and save. UniffiByValue is the variant passed by value to native code.
 */
package uniffi.iplan_core_ffi

import com.sun.jna.Structure

/**
 * Slot order here is the struct layout, so reordering the names moves the pointers that native
 * code reads.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "load", "save")
internal open class UniffiVTableCallbackInterfaceSecureCredentials(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var load: UniffiCallbackInterfaceSecureCredentialsMethod0? = null,
    @JvmField internal var save: UniffiCallbackInterfaceSecureCredentialsMethod1? = null,
) : Structure() {
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        load: UniffiCallbackInterfaceSecureCredentialsMethod0? = null,
        save: UniffiCallbackInterfaceSecureCredentialsMethod1? = null,
    ): UniffiVTableCallbackInterfaceSecureCredentials(uniffiFree, uniffiClone, load, save,), Structure.ByValue

   /**
    * Overwrites this table's four slots with those of another table.
    */
   internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSecureCredentials) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        load = other.load
        save = other.save
    }

}
