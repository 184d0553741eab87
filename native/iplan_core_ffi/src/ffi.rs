//! The UniFFI ABI the Kotlin bindings (uniffi.iplan_core_ffi) bind to by JNA direct mapping.
//!
//! * `RustBuffer {capacity, len, data}` by value; every buffer argument is consumed by the callee,
//!   every returned one belongs to the caller. A top-level string is raw UTF-8; inside a buffer,
//!   integers are big-endian, a string is `i32 len | utf8`, an option `0 | 1 value`.
//! * Every call ends with a `RustCallStatus*`: code 0 ok, 1 `CoreFailure` in `error_buf`
//!   (`i32 variant index (1-based) | string message`), 2 panic with the raw UTF-8 message.
//! * Objects cross as handles (`Arc::into_raw`); each method consumes one owned clone.
//! * Callback interfaces (SecureCredentials, LanDeviceKey) cross as foreign handles and are called
//!   through the vtables Kotlin registers at load time.
//! * The rust_future_* family exists because the bindings declare it; no method is async.

use std::panic::{self, AssertUnwindSafe};
use std::ptr::null_mut;
use std::sync::atomic::{AtomicPtr, Ordering};
use std::sync::Arc;

#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

impl Default for RustBuffer {
    fn default() -> Self {
        RustBuffer { capacity: 0, len: 0, data: null_mut() }
    }
}

impl RustBuffer {
    pub fn from_vec(v: Vec<u8>) -> Self {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }

    pub fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            return Vec::new();
        }
        unsafe { Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize) }
    }
}

#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

/// The one error type. Its message is shown to the user as is.
#[derive(Debug, Clone, PartialEq)]
pub enum CoreFailure {
    Invalid(String),
    NotFound(String),
    Conflict(String),
    Storage(String),
    Network(String),
}

impl CoreFailure {
    pub fn message(&self) -> &str {
        match self {
            CoreFailure::Invalid(m) | CoreFailure::NotFound(m) | CoreFailure::Conflict(m) | CoreFailure::Storage(m) | CoreFailure::Network(m) => m,
        }
    }

    fn lower(&self) -> RustBuffer {
        let index: i32 = match self {
            CoreFailure::Invalid(_) => 1,
            CoreFailure::NotFound(_) => 2,
            CoreFailure::Conflict(_) => 3,
            CoreFailure::Storage(_) => 4,
            CoreFailure::Network(_) => 5,
        };
        let mut v = index.to_be_bytes().to_vec();
        put_string(&mut v, self.message());
        RustBuffer::from_vec(v)
    }

    fn lift(buf: RustBuffer) -> CoreFailure {
        let v = buf.into_vec();
        let mut r = Reader(&v);
        let (index, message) = (r.i32(), r.string());
        match (index, message) {
            (Ok(2), Ok(m)) => CoreFailure::NotFound(m),
            (Ok(3), Ok(m)) => CoreFailure::Conflict(m),
            (Ok(4), Ok(m)) => CoreFailure::Storage(m),
            (Ok(5), Ok(m)) => CoreFailure::Network(m),
            (_, Ok(m)) => CoreFailure::Invalid(m),
            (_, Err(e)) => e,
        }
    }
}

pub fn invalid(message: impl Into<String>) -> CoreFailure {
    CoreFailure::Invalid(message.into())
}

/// For the exports whose behaviour belongs to a later issue.
pub fn not_implemented(what: &str) -> CoreFailure {
    CoreFailure::Invalid(format!("{what} 尚未实现"))
}

impl From<std::io::Error> for CoreFailure {
    fn from(e: std::io::Error) -> Self {
        CoreFailure::Storage(format!("本机数据读写失败：{e}"))
    }
}

impl From<serde_json::Error> for CoreFailure {
    fn from(e: serde_json::Error) -> Self {
        CoreFailure::Invalid(format!("数据格式错误：{e}"))
    }
}

pub type Result<T, E = CoreFailure> = std::result::Result<T, E>;

/// Runs one exported call: its error or panic goes into `status`, the FFI return value is then
/// the type's default.
pub fn call<R: Default>(status: *mut RustCallStatus, f: impl FnOnce() -> Result<R>) -> R {
    let status = unsafe { &mut *status };
    match panic::catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(value)) => value,
        Ok(Err(failure)) => {
            status.code = 1;
            status.error_buf = failure.lower();
            R::default()
        }
        Err(payload) => {
            let message = payload
                .downcast_ref::<&str>()
                .map(|s| s.to_string())
                .or_else(|| payload.downcast_ref::<String>().cloned())
                .unwrap_or_else(|| "Rust panic".into());
            status.code = 2;
            status.error_buf = RustBuffer::from_vec(message.into_bytes());
            R::default()
        }
    }
}

// ---------------------------------------------------------------- lifting and lowering

/// Top-level string argument (Kotlin only sends valid UTF-8).
pub fn string(b: RustBuffer) -> String {
    String::from_utf8_lossy(&b.into_vec()).into_owned()
}

pub fn opt_string(b: RustBuffer) -> Result<Option<String>> {
    let v = b.into_vec();
    let mut r = Reader(&v);
    Ok(if r.byte()? == 0 { None } else { Some(r.string()?) })
}

pub fn opt_i64(b: RustBuffer) -> Result<Option<i64>> {
    let v = b.into_vec();
    let mut r = Reader(&v);
    Ok(if r.byte()? == 0 { None } else { Some(i64::from_be_bytes(r.take(8)?.try_into().unwrap())) })
}

pub fn opt_f64(b: RustBuffer) -> Result<Option<f64>> {
    let v = b.into_vec();
    let mut r = Reader(&v);
    Ok(if r.byte()? == 0 { None } else { Some(f64::from_be_bytes(r.take(8)?.try_into().unwrap())) })
}

pub fn strings(b: RustBuffer) -> Result<Vec<String>> {
    let v = b.into_vec();
    let mut r = Reader(&v);
    (0..r.i32()?).map(|_| r.string()).collect()
}

/// A `ByteArray` in a buffer: `i32 len | bytes`.
pub fn bytes(b: RustBuffer) -> Result<Vec<u8>> {
    let v = b.into_vec();
    let mut r = Reader(&v);
    let n = r.i32()?;
    Ok(r.take(n as usize)?.to_vec())
}

pub fn out(s: impl Into<String>) -> RustBuffer {
    RustBuffer::from_vec(s.into().into_bytes())
}

pub fn out_opt(s: Option<String>) -> RustBuffer {
    let mut v = vec![s.is_some() as u8];
    if let Some(s) = s {
        put_string(&mut v, &s);
    }
    RustBuffer::from_vec(v)
}

fn out_bytes(b: &[u8]) -> RustBuffer {
    let mut v = (b.len() as i32).to_be_bytes().to_vec();
    v.extend_from_slice(b);
    RustBuffer::from_vec(v)
}

fn put_string(v: &mut Vec<u8>, s: &str) {
    v.extend_from_slice(&(s.len() as i32).to_be_bytes());
    v.extend_from_slice(s.as_bytes());
}

struct Reader<'a>(&'a [u8]);

impl Reader<'_> {
    fn take(&mut self, n: usize) -> Result<&[u8]> {
        if self.0.len() < n {
            return Err(invalid("参数缓冲区长度不对"));
        }
        let (head, rest) = self.0.split_at(n);
        self.0 = rest;
        Ok(head)
    }
    fn byte(&mut self) -> Result<u8> {
        Ok(self.take(1)?[0])
    }
    fn i32(&mut self) -> Result<i32> {
        Ok(i32::from_be_bytes(self.take(4)?.try_into().unwrap()))
    }
    fn string(&mut self) -> Result<String> {
        let n = self.i32()?;
        Ok(String::from_utf8_lossy(self.take(n.max(0) as usize)?).into_owned())
    }
}

// ---------------------------------------------------------------- object handles

pub fn into_handle<T>(value: Arc<T>) -> u64 {
    Arc::into_raw(value) as u64
}

/// Takes over one owned handle (the clone each method receives, or the one `free` releases).
pub unsafe fn from_handle<T>(handle: u64) -> Arc<T> {
    Arc::from_raw(handle as *const T)
}

pub unsafe fn clone_handle<T>(handle: u64) -> u64 {
    Arc::increment_strong_count(handle as *const T);
    handle
}

/// Exports `<prefix><name>(handle, args.., status) -> ret` for a method of `$ty`: the handle is
/// consumed, `$this` is the `Arc<$ty>`, `$body` runs inside `call`.
macro_rules! method {
    ($prefix:literal, $ty:ty, $name:ident($($arg:ident: $aty:ty),*) -> $ret:ty, |$this:ident| $body:expr) => {
        #[export_name = concat!($prefix, stringify!($name))]
        pub extern "C" fn $name(handle: u64, $($arg: $aty,)* status: *mut RustCallStatus) -> $ret {
            let $this = unsafe { from_handle::<$ty>(handle) };
            call(status, move || $body)
        }
    };
}
pub(crate) use method;

/// Exports the clone and free functions of an object type.
macro_rules! object_handles {
    ($ty:ty, $clone:literal, $free:literal) => {
        #[export_name = $clone]
        pub extern "C" fn clone_handle_export(handle: u64, status: *mut RustCallStatus) -> u64 {
            call(status, || Ok(unsafe { clone_handle::<$ty>(handle) }))
        }
        #[export_name = $free]
        pub extern "C" fn free_handle_export(handle: u64, status: *mut RustCallStatus) {
            call(status, || Ok(drop(unsafe { from_handle::<$ty>(handle) })))
        }
    };
}
pub(crate) use object_handles;

// ---------------------------------------------------------------- RustBuffer exports

#[no_mangle]
pub extern "C" fn ffi_iplan_core_ffi_rustbuffer_alloc(size: u64, status: *mut RustCallStatus) -> RustBuffer {
    call(status, || Ok(RustBuffer::from_vec(vec![0; size as usize])))
}

#[no_mangle]
pub extern "C" fn ffi_iplan_core_ffi_rustbuffer_from_bytes(bytes: ForeignBytes, status: *mut RustCallStatus) -> RustBuffer {
    call(status, || {
        let slice = if bytes.data.is_null() { &[][..] } else { unsafe { std::slice::from_raw_parts(bytes.data, bytes.len.max(0) as usize) } };
        Ok(RustBuffer::from_vec(slice.to_vec()))
    })
}

#[no_mangle]
pub extern "C" fn ffi_iplan_core_ffi_rustbuffer_free(buf: RustBuffer, status: *mut RustCallStatus) {
    call(status, || {
        drop(buf.into_vec());
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn ffi_iplan_core_ffi_rustbuffer_reserve(buf: RustBuffer, additional: u64, status: *mut RustCallStatus) -> RustBuffer {
    call(status, || {
        let mut v = buf.into_vec();
        v.reserve(additional as usize);
        Ok(RustBuffer::from_vec(v))
    })
}

// ---------------------------------------------------------------- rust_future_* (no async method)

macro_rules! futures {
    ($($module:ident $suffix:literal $ret:ty;)*) => {$(
        mod $module {
            use super::*;
            #[export_name = concat!("ffi_iplan_core_ffi_rust_future_poll_", $suffix)]
            pub extern "C" fn poll(_handle: u64, callback: extern "C" fn(u64, i8), data: u64) {
                callback(data, 0)
            }
            #[export_name = concat!("ffi_iplan_core_ffi_rust_future_cancel_", $suffix)]
            pub extern "C" fn cancel(_handle: u64) {}
            #[export_name = concat!("ffi_iplan_core_ffi_rust_future_free_", $suffix)]
            pub extern "C" fn free(_handle: u64) {}
            #[export_name = concat!("ffi_iplan_core_ffi_rust_future_complete_", $suffix)]
            pub extern "C" fn complete(_handle: u64, status: *mut RustCallStatus) -> $ret {
                call(status, || Err(invalid("没有进行中的异步调用")))
            }
        }
    )*};
}

futures! {
    future_u8 "u8" i32; future_i8 "i8" i8; future_u16 "u16" i32; future_i16 "i16" i16;
    future_u32 "u32" u32; future_i32 "i32" i32; future_u64 "u64" u64; future_i64 "i64" i64;
    future_f32 "f32" f32; future_f64 "f64" f64; future_rust_buffer "rust_buffer" RustBuffer; future_void "void" ();
}

// ---------------------------------------------------------------- callback interfaces

#[repr(C)]
pub struct SecureCredentialsVTable {
    free: extern "C" fn(u64),
    clone: extern "C" fn(u64) -> u64,
    load: extern "C" fn(u64, RustBuffer, *mut RustBuffer, *mut RustCallStatus),
    save: extern "C" fn(u64, RustBuffer, RustBuffer, *mut u8, *mut RustCallStatus),
}

#[repr(C)]
pub struct LanDeviceKeyVTable {
    free: extern "C" fn(u64),
    clone: extern "C" fn(u64) -> u64,
    public_key: extern "C" fn(u64, *mut RustBuffer, *mut RustCallStatus),
    sign: extern "C" fn(u64, RustBuffer, *mut RustBuffer, *mut RustCallStatus),
    matches_scope: extern "C" fn(u64, RustBuffer, RustBuffer, *mut i8, *mut RustCallStatus),
}

// Kotlin keeps both vtables alive for the life of the process.
static CREDENTIALS: AtomicPtr<SecureCredentialsVTable> = AtomicPtr::new(null_mut());
static LAN_KEY: AtomicPtr<LanDeviceKeyVTable> = AtomicPtr::new(null_mut());

#[no_mangle]
pub extern "C" fn uniffi_iplan_core_ffi_fn_init_callback_vtable_securecredentials(vtable: *mut SecureCredentialsVTable) {
    CREDENTIALS.store(vtable, Ordering::SeqCst)
}

#[no_mangle]
pub extern "C" fn uniffi_iplan_core_ffi_fn_init_callback_vtable_landevicekey(vtable: *mut LanDeviceKeyVTable) {
    LAN_KEY.store(vtable, Ordering::SeqCst)
}

fn vtable<T>(slot: &AtomicPtr<T>) -> &'static T {
    let ptr = slot.load(Ordering::SeqCst);
    assert!(!ptr.is_null(), "callback vtable not registered");
    unsafe { &*ptr }
}

/// Calls a foreign method; a Kotlin CoreFailure comes back as itself, any other exception as
/// Invalid with the first line of its trace.
fn foreign_call(f: impl FnOnce(*mut RustCallStatus)) -> Result<()> {
    let mut status = RustCallStatus { code: 0, error_buf: RustBuffer::default() };
    f(&mut status);
    match status.code {
        0 => Ok(()),
        1 => Err(CoreFailure::lift(status.error_buf)),
        _ => Err(invalid(string(status.error_buf).lines().next().unwrap_or("回调失败").to_string())),
    }
}

/// Kotlin's SecureCredentials object; dropping it releases the foreign handle.
pub struct SecureCredentials(u64);

#[allow(dead_code)]
impl SecureCredentials {
    /// Takes over the owned handle an exported call received.
    pub fn from_handle(handle: u64) -> Self {
        SecureCredentials(handle)
    }

    pub fn load(&self, environment: &str) -> Result<Option<String>> {
        let mut value = RustBuffer::default();
        foreign_call(|st| (vtable(&CREDENTIALS).load)(self.0, out(environment), &mut value, st))?;
        opt_string(value)
    }

    pub fn save(&self, environment: &str, value: &str) -> Result<()> {
        let mut unused = 0u8;
        foreign_call(|st| (vtable(&CREDENTIALS).save)(self.0, out(environment), out(value), &mut unused, st))
    }
}

impl Drop for SecureCredentials {
    fn drop(&mut self) {
        (vtable(&CREDENTIALS).free)(self.0)
    }
}

/// Kotlin's LanDeviceKey object; dropping it releases the foreign handle.
pub struct LanDeviceKey(u64);

#[allow(dead_code)]
impl LanDeviceKey {
    pub fn from_handle(handle: u64) -> Self {
        LanDeviceKey(handle)
    }

    pub fn public_key(&self) -> Result<Vec<u8>> {
        let mut value = RustBuffer::default();
        foreign_call(|st| (vtable(&LAN_KEY).public_key)(self.0, &mut value, st))?;
        bytes(value)
    }

    pub fn sign(&self, message: &[u8]) -> Result<Vec<u8>> {
        let mut value = RustBuffer::default();
        foreign_call(|st| (vtable(&LAN_KEY).sign)(self.0, out_bytes(message), &mut value, st))?;
        bytes(value)
    }

    pub fn matches_scope(&self, certificate: &[u8], scope: &str) -> Result<bool> {
        let mut value = 0i8;
        foreign_call(|st| (vtable(&LAN_KEY).matches_scope)(self.0, out_bytes(certificate), out(scope), &mut value, st))?;
        Ok(value != 0)
    }
}

impl Drop for LanDeviceKey {
    fn drop(&mut self) {
        (vtable(&LAN_KEY).free)(self.0)
    }
}
