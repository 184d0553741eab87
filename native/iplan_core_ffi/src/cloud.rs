//! CloudService: account, sync, membership and images around the local spaces. So far a guest
//! without an account: one local space ("guest") under `<root>/spaces/guest/`. The account, sync,
//! membership, image and product parts answer "not implemented" until their issues.

use crate::core::CoreService;
use crate::ffi::*;
use serde_json::json;
use std::path::PathBuf;
use std::sync::{Arc, Mutex, MutexGuard};

/// The id of the local space of a guest.
pub const GUEST_SPACE: &str = "guest";

#[allow(dead_code)] // staging and credentials serve the account and sync parts
pub struct CloudService {
    root: PathBuf,
    staging: bool,
    default_planner_name: String,
    credentials: SecureCredentials,
    state: Mutex<CloudState>,
}

#[derive(Default)]
#[allow(dead_code)] // read by the account, sync and image parts
struct CloudState {
    /// The credential stored by a previous sign-in, if any.
    session: Option<String>,
    foreground: bool,
    online: bool,
    /// The private image root and device key given by configureImages.
    images: Option<(String, LanDeviceKey)>,
    /// The core of the active space, once asked for.
    core: Option<Arc<CoreService>>,
    /// Bumped on every change of this state.
    state_version: u64,
}

impl CloudService {
    pub fn open(root: &str, staging: bool, default_planner_name: &str, credentials: SecureCredentials) -> Result<Arc<CloudService>> {
        std::fs::create_dir_all(root)?;
        // A credential that cannot be read leaves the app signed out.
        let session = credentials.load(if staging { "staging" } else { "production" }).unwrap_or(None);
        Ok(Arc::new(CloudService {
            root: PathBuf::from(root),
            staging,
            default_planner_name: default_planner_name.to_string(),
            credentials,
            state: Mutex::new(CloudState { session, ..CloudState::default() }),
        }))
    }

    fn state(&self) -> MutexGuard<'_, CloudState> {
        self.state.lock().unwrap_or_else(|e| e.into_inner())
    }

    fn space_id(&self) -> &'static str {
        GUEST_SPACE
    }

    /// The core of the active space, with its default planner in place.
    pub fn active_core(&self) -> Result<Arc<CoreService>> {
        let mut state = self.state();
        if let Some(core) = &state.core {
            return Ok(core.clone());
        }
        let core = CoreService::open_space(&self.root, self.space_id())?;
        core.initialize_local_data(&self.default_planner_name)?;
        state.core = Some(core.clone());
        Ok(core)
    }

    /// The CloudState JSON (data/CloudState.kt).
    pub fn snapshot(&self) -> Result<String> {
        let state = self.state();
        let space = json!({"id": self.space_id(), "owner": null, "label": ""});
        Ok(json!({
            "user": null, "membership": null, "needs_verification": false,
            "space": space, "spaces": [space], "status": "未登录",
            "busy": false, "sync_failed": false, "sync_upgrade_required": false, "sync_membership_active": false,
            "pending_merge": false, "guest_conflicts": 0, "challenge": null,
            "pending_count": 0, "deferred_count": 0, "rejected_count": 0, "conflicts": [], "last_success_at": null,
            "revision": state.core.as_ref().map_or(0, |c| c.store.revision()),
            "state_version": state.state_version,
            "images": {"port": null, "pending": 0, "downloading": false, "download_percent": 0, "download_completed": 0,
                "download_total": 0, "checked": false, "check_failed": false, "serving": false, "upload_percent": 0,
                "received_revision": 0, "failed": false},
        })
        .to_string())
    }

    pub fn set_foreground(&self, value: bool) -> Result<()> {
        let mut state = self.state();
        state.foreground = value;
        state.state_version += 1;
        Ok(())
    }

    pub fn network_available(&self) -> Result<()> {
        let mut state = self.state();
        state.online = true;
        state.state_version += 1;
        Ok(())
    }

    pub fn configure_images(&self, private_root: &str, key: LanDeviceKey) -> Result<()> {
        self.state().images = Some((private_root.to_string(), key));
        Ok(())
    }

    pub fn set_image_peers(&self, _port: u16, _peers: Vec<String>) {}

    /// Releases the active core; Kotlin closes the service next.
    pub fn stop(&self) {
        let mut state = self.state();
        state.core = None;
        state.foreground = false;
    }

    pub fn send_code(&self, _email: &str) -> Result<()> {
        Err(not_implemented("sendCode"))
    }

    pub fn login(&self, _code: &str) -> Result<()> {
        Err(not_implemented("login"))
    }

    pub fn complete_login(&self, _merge_guest: bool, _keep_account_conflicts: bool) -> Result<()> {
        Err(not_implemented("completeLogin"))
    }

    pub fn logout(&self) -> Result<()> {
        Err(not_implemented("logout"))
    }

    pub fn select_space(&self, _space_id: &str) -> Result<()> {
        Err(not_implemented("selectSpace"))
    }

    pub fn request_sync(&self) -> Result<()> {
        Err(not_implemented("requestSync"))
    }

    pub fn refresh_membership(&self) -> Result<()> {
        Err(not_implemented("refreshMembership"))
    }

    pub fn redeem_membership(&self, _code: &str) -> Result<()> {
        Err(not_implemented("redeemMembership"))
    }

    pub fn alipay_order(&self, _expected_user_id: &str, _quote_json: Option<String>, _order_id: Option<String>) -> Result<String> {
        Err(not_implemented("alipayOrder"))
    }

    pub fn submit_feedback(&self, _body_json: &str, _expected_user_id: Option<String>) -> Result<()> {
        Err(not_implemented("submitFeedback"))
    }
}

pub fn load_android_products(_staging: bool) -> Result<String> {
    Err(not_implemented("loadAndroidProducts"))
}

pub fn load_wechat_products(_staging: bool) -> Result<String> {
    Err(not_implemented("loadWechatProducts"))
}

mod exports {
    use super::*;

    macro_rules! export {
        ($name:ident($($arg:ident: $ty:ty),*) -> $ret:ty, |$c:ident| $body:expr) => {
            method!("uniffi_iplan_core_ffi_fn_method_cloudservice_", CloudService, $name($($arg: $ty),*) -> $ret, |$c| $body);
        };
    }

    object_handles!(CloudService, "uniffi_iplan_core_ffi_fn_clone_cloudservice", "uniffi_iplan_core_ffi_fn_free_cloudservice");

    type RB = RustBuffer;

    #[no_mangle]
    pub extern "C" fn uniffi_iplan_core_ffi_fn_constructor_cloudservice_open(
        root: RB, staging: i8, default_planner_name: RB, credentials: u64, status: *mut RustCallStatus,
    ) -> u64 {
        call(status, || {
            let credentials = SecureCredentials::from_handle(credentials);
            CloudService::open(&string(root), staging != 0, &string(default_planner_name), credentials).map(into_handle)
        })
    }

    #[no_mangle]
    pub extern "C" fn uniffi_iplan_core_ffi_fn_func_load_android_products(staging: i8, status: *mut RustCallStatus) -> RB {
        call(status, || load_android_products(staging != 0).map(out))
    }

    #[no_mangle]
    pub extern "C" fn uniffi_iplan_core_ffi_fn_func_load_wechat_products(staging: i8, status: *mut RustCallStatus) -> RB {
        call(status, || load_wechat_products(staging != 0).map(out))
    }

    export!(active_core() -> u64, |c| c.active_core().map(into_handle));
    export!(snapshot() -> RB, |c| c.snapshot().map(out));
    export!(set_foreground(value: i8) -> (), |c| c.set_foreground(value != 0));
    export!(network_available() -> (), |c| c.network_available());
    export!(configure_images(private_root: RB, key: u64) -> (), |c| c.configure_images(&string(private_root), LanDeviceKey::from_handle(key)));
    export!(set_image_peers(port: i16, peers: RB) -> (), |c| {
        c.set_image_peers(port as u16, strings(peers)?);
        Ok(())
    });
    export!(stop() -> (), |c| {
        c.stop();
        Ok(())
    });
    export!(send_code(email: RB) -> (), |c| c.send_code(&string(email)));
    export!(login(code: RB) -> (), |c| c.login(&string(code)));
    export!(complete_login(merge_guest: i8, keep_account_conflicts: i8) -> (), |c| c.complete_login(merge_guest != 0, keep_account_conflicts != 0));
    export!(logout() -> (), |c| c.logout());
    export!(select_space(space_id: RB) -> (), |c| c.select_space(&string(space_id)));
    export!(request_sync() -> (), |c| c.request_sync());
    export!(refresh_membership() -> (), |c| c.refresh_membership());
    export!(redeem_membership(code: RB) -> (), |c| c.redeem_membership(&string(code)));
    export!(alipay_order(expected_user_id: RB, quote_json: RB, order_id: RB) -> RB, |c| {
        let (user, quote, order) = (string(expected_user_id), opt_string(quote_json), opt_string(order_id));
        c.alipay_order(&user, quote?, order?).map(out)
    });
    export!(submit_feedback(body_json: RB, expected_user_id: RB) -> (), |c| {
        let (body, user) = (string(body_json), opt_string(expected_user_id));
        c.submit_feedback(&body, user?)
    });
}
