//! The app's native core: the UniFFI ABI of the Kotlin bindings in uniffi.iplan_core_ffi,
//! the per-space local entity store, CoreService and CloudService.

mod cloud;
mod core;
mod ffi;
mod habits;
mod images;
mod lan;
mod layout;
mod notes;
mod store;
mod sync;
mod tasks;
