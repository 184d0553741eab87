/*
 * Declares an empty singleton object with no members or state.
 */
package uniffi.iplan_core_ffi

object UniffiWithHandle {
    
}
