//! CloudService: the account (e-mail code sign-in), the data spaces, sync, membership, orders,
//! feedback and the product catalogue, around the local spaces under `<root>/spaces/<id>/`.
//!
//! * The cloud's address is the setting `<root>/cloud-server.txt`: one line, a URL such as
//!   `http://127.0.0.1:8080` (plain HTTP/1.1, meant for a loopback stand-in, stubs/cloud/). With no
//!   such file the cloud is unreachable: the app stays an offline guest, as with no network. The
//!   catalogue functions, which get no root, use the address of the last opened CloudService.
//! * The session `{"token", "user"}` is kept through SecureCredentials (per environment; "" = none);
//!   the device state (active space, known account spaces, a pending guest merge, last sync) in
//!   `<root>/cloud.json`.
//! * The guest space ("guest") never syncs; an account space syncs while its owner is signed in.
//!   Sync pushes the space's outbox and pulls remote changes in one request (see sync.rs); the
//!   server refuses it without an active membership (HTTP 402).
//! * Errors from the server read `<message> (<code>, HTTP <status>)`, as the app matches them.

use crate::core::CoreService;
use crate::ffi::*;
use crate::lan;
use crate::store::{self, Store};
use crate::sync;
use serde_json::{json, Value};
use std::io::{Read, Write};
use std::net::{TcpStream, ToSocketAddrs};
use std::path::PathBuf;
use std::sync::{Arc, Mutex, MutexGuard};
use std::time::{Duration, Instant};

/// The id of the local space of a guest.
pub const GUEST_SPACE: &str = "guest";
/// Records sent per sync request.
const BATCH: u32 = 200;
/// How often a foreground app checks the cloud.
const PERIOD: Duration = Duration::from_secs(30);

/// The server address of the last opened CloudService, for the catalogue functions.
static SERVER: Mutex<Option<String>> = Mutex::new(None);

pub struct CloudService {
    root: PathBuf,
    environment: &'static str,
    default_planner_name: String,
    credentials: SecureCredentials,
    server: Option<String>,
    state: Mutex<CloudState>,
    /// Held by the one sync that runs at a time.
    syncing: Mutex<()>,
}

#[derive(Default)]
struct CloudState {
    token: Option<String>,
    user: Option<Value>,
    membership: Option<Value>,
    needs_verification: bool,
    /// Account spaces known on this device, `{"id", "owner", "label"}`.
    spaces: Vec<Value>,
    active: String,
    pending_merge: bool,
    guest_conflicts: usize,
    /// The challenge of the last sendCode and when it came.
    challenge: Option<(Value, Instant)>,
    status: String,
    busy: bool,
    sync_failed: bool,
    sync_upgrade_required: bool,
    sync_membership_active: bool,
    last_success_at: Option<f64>,
    foreground: bool,
    /// Bumped on every setForeground; a periodic sync loop ends when it changes.
    foreground_generation: u64,
    online: bool,
    /// The LAN image service configureImages started (lan.rs).
    images: Option<Arc<lan::Images>>,
    /// The core of the active space, once asked for.
    core: Option<Arc<CoreService>>,
    /// The sync summary of the active space at a store revision.
    summary: Option<(String, u64, Value)>,
    state_version: u64,
}

fn lock<T>(m: &Mutex<T>) -> MutexGuard<'_, T> {
    m.lock().unwrap_or_else(|e| e.into_inner())
}

/// The HTTP status of a server error message, `… (code, HTTP 402)`.
fn http_status(e: &CoreFailure) -> Option<u16> {
    e.message().strip_suffix(')')?.rsplit_once("HTTP ")?.1.parse().ok()
}

/// One JSON request over HTTP/1.1 to `base` (`http://host:port[/prefix]`).
fn http(base: Option<&str>, method: &str, path: &str, token: Option<&str>, body: Option<&Value>) -> Result<Value> {
    let unreachable = |e: &dyn std::fmt::Display| CoreFailure::Network(format!("无法连接云端：{e}"));
    let base = base.ok_or_else(|| unreachable(&"未设置云端地址"))?;
    let rest = base.strip_prefix("http://").ok_or_else(|| unreachable(&"云端地址须以 http:// 开头"))?;
    let (host, prefix) = rest.split_once('/').unwrap_or((rest, ""));
    let prefix = prefix.trim_end_matches('/');
    let target = if prefix.is_empty() { path.to_string() } else { format!("/{prefix}{path}") };
    let addr = if host.contains(':') { host.to_string() } else { format!("{host}:80") };
    let addr = addr.to_socket_addrs().map_err(|e| unreachable(&e))?.next().ok_or_else(|| unreachable(&host))?;
    let mut stream = TcpStream::connect_timeout(&addr, Duration::from_secs(5)).map_err(|e| unreachable(&e))?;
    stream.set_read_timeout(Some(Duration::from_secs(20)))?;
    stream.set_write_timeout(Some(Duration::from_secs(20)))?;
    let body = body.map(Value::to_string).unwrap_or_default();
    let auth = token.map(|t| format!("Authorization: Bearer {t}\r\n")).unwrap_or_default();
    let request = format!(
        "{method} {target} HTTP/1.1\r\nHost: {host}\r\nConnection: close\r\nAccept: application/json\r\nContent-Type: application/json\r\nContent-Length: {}\r\n{auth}\r\n{body}",
        body.len()
    );
    let mut response = Vec::new();
    stream.write_all(request.as_bytes()).and_then(|_| stream.read_to_end(&mut response)).map_err(|e| unreachable(&e))?;
    let split = response.windows(4).position(|w| w == b"\r\n\r\n").ok_or_else(|| unreachable(&"应答不完整"))?;
    let head = String::from_utf8_lossy(&response[..split]);
    let status: u16 = head.split(' ').nth(1).and_then(|s| s.parse().ok()).ok_or_else(|| unreachable(&"应答格式错误"))?;
    let length = head.lines().find_map(|l| l.to_ascii_lowercase().strip_prefix("content-length:").and_then(|n| n.trim().parse::<usize>().ok()));
    let mut content = &response[split + 4..];
    content = &content[..length.unwrap_or(content.len()).min(content.len())];
    let value: Value = if content.is_empty() { Value::Null } else { serde_json::from_slice(content).map_err(|e| unreachable(&e))? };
    if (200..300).contains(&status) {
        return Ok(value);
    }
    let message = format!("{} ({}, HTTP {status})", value["message"].as_str().unwrap_or("云端拒绝了请求"), value["error"].as_str().unwrap_or("error"));
    Err(match status {
        409 => CoreFailure::Conflict(message),
        404 => CoreFailure::NotFound(message),
        500.. => CoreFailure::Network(message),
        _ => CoreFailure::Invalid(message),
    })
}

impl CloudService {
    pub fn open(root: &str, staging: bool, default_planner_name: &str, credentials: SecureCredentials) -> Result<Arc<CloudService>> {
        std::fs::create_dir_all(root)?;
        let root = PathBuf::from(root);
        let server = std::fs::read_to_string(root.join("cloud-server.txt")).ok().map(|s| s.trim().to_string()).filter(|s| !s.is_empty());
        *lock(&SERVER) = server.clone();
        let environment = if staging { "staging" } else { "production" };
        // A credential that cannot be read leaves the app signed out.
        let session: Value = credentials.load(environment).ok().flatten().and_then(|s| serde_json::from_str(&s).ok()).unwrap_or_default();
        let device: Value = std::fs::read(root.join("cloud.json")).ok().and_then(|b| serde_json::from_slice(&b).ok()).unwrap_or_default();
        let mut state = CloudState {
            token: session["token"].as_str().map(str::to_string),
            user: Some(session["user"].clone()).filter(Value::is_object),
            spaces: device["spaces"].as_array().cloned().unwrap_or_default(),
            active: GUEST_SPACE.into(),
            status: "未登录".into(),
            last_success_at: device["last_success_at"].as_f64(),
            ..CloudState::default()
        };
        if state.user.is_some() && state.token.is_some() {
            state.active = device["active"].as_str().unwrap_or(GUEST_SPACE).into();
            state.pending_merge = device["pending_merge"].as_bool().unwrap_or(false);
            state.guest_conflicts = device["guest_conflicts"].as_u64().unwrap_or(0) as usize;
            state.status = "已登录".into();
        } else {
            state.user = None;
        }
        Ok(Arc::new(CloudService {
            root,
            environment,
            default_planner_name: default_planner_name.to_string(),
            credentials,
            server,
            state: Mutex::new(state),
            syncing: Mutex::new(()),
        }))
    }

    fn state(&self) -> MutexGuard<'_, CloudState> {
        let mut state = lock(&self.state);
        state.state_version += 1;
        state
    }

    /// Writes the device state to `<root>/cloud.json`.
    fn persist(&self, st: &CloudState) -> Result<()> {
        let device = json!({"active": st.active, "spaces": st.spaces, "pending_merge": st.pending_merge,
            "guest_conflicts": st.guest_conflicts, "last_success_at": st.last_success_at});
        let tmp = self.root.join("cloud.json.tmp");
        std::fs::write(&tmp, device.to_string())?;
        Ok(std::fs::rename(tmp, self.root.join("cloud.json"))?)
    }

    fn store(&self, space: &str) -> Result<Arc<Store>> {
        Ok(CoreService::open_space(&self.root, space)?.store.clone())
    }

    /// A request with the session; a refused session asks for a new sign-in.
    fn call(&self, method: &str, path: &str, body: Option<&Value>) -> Result<Value> {
        let token = self.state().token.clone().ok_or_else(|| invalid("请先登录"))?;
        let result = http(self.server.as_deref(), method, path, Some(&token), body);
        if result.as_ref().err().and_then(http_status) == Some(401) {
            let mut st = self.state();
            st.needs_verification = true;
            st.status = "登录需要重新验证".into();
        }
        result
    }

    /// The signed-in user's id, which must be `expected` when given.
    fn user_id(&self, expected: Option<&str>) -> Result<String> {
        let st = self.state();
        let id = st.user.as_ref().and_then(|u| u["userId"].as_str()).ok_or_else(|| invalid("请先登录"))?;
        match expected {
            Some(e) if e != id => Err(invalid("账号已切换，请重新操作")),
            _ => Ok(id.to_string()),
        }
    }

    /// The core of the active space, with its default planner in place.
    pub fn active_core(&self) -> Result<Arc<CoreService>> {
        self.core_of(&mut lock(&self.state))
    }

    fn core_of(&self, st: &mut CloudState) -> Result<Arc<CoreService>> {
        if let Some(core) = &st.core {
            return Ok(core.clone());
        }
        let core = CoreService::open_space(&self.root, &st.active)?;
        core.initialize_local_data(&self.default_planner_name)?;
        st.core = Some(core.clone());
        Ok(core)
    }

    /// The CloudState JSON (data/CloudState.kt).
    pub fn snapshot(&self) -> Result<String> {
        let mut guard = lock(&self.state);
        let st = &mut *guard;
        let core = self.core_of(st)?;
        let revision = core.store.revision();
        let guest = json!({"id": GUEST_SPACE, "owner": null, "label": ""});
        let space = st.spaces.iter().find(|s| s["id"] == st.active.as_str()).cloned().unwrap_or(guest.clone());
        if st.active == GUEST_SPACE {
            st.summary = None;
        } else if !matches!(&st.summary, Some((id, rev, _)) if *id == st.active && *rev == revision) {
            st.summary = Some((st.active.clone(), revision, serde_json::from_str(&sync::sync_snapshot(&core.store)?)?));
        }
        let summary = st.summary.as_ref().map_or(json!({}), |s| s.2.clone());
        let challenge = st.challenge.as_ref().map(|(c, at)| {
            let left = |key: &str| c[key].as_u64().unwrap_or(0).saturating_sub(at.elapsed().as_secs());
            json!({"challengeId": c["challengeId"], "expiresIn": left("expiresIn"), "resendAfter": left("resendAfter")})
        });
        Ok(json!({
            "user": st.user, "membership": st.membership, "needs_verification": st.needs_verification,
            "space": space, "spaces": std::iter::once(guest).chain(st.spaces.iter().cloned()).collect::<Vec<_>>(),
            "status": st.status, "busy": st.busy, "sync_failed": st.sync_failed, "sync_upgrade_required": st.sync_upgrade_required,
            "sync_membership_active": st.sync_membership_active, "pending_merge": st.pending_merge, "guest_conflicts": st.guest_conflicts,
            "challenge": challenge, "pending_count": summary["pending"].as_u64().unwrap_or(0), "deferred_count": 0,
            "rejected_count": summary["rejected"].as_u64().unwrap_or(0), "conflicts": summary.get("conflicts").cloned().unwrap_or(json!([])),
            "last_success_at": st.last_success_at, "revision": revision, "state_version": st.state_version,
            "images": st.images.as_ref().map_or(json!({}), |i| i.status(&st.active, st.sync_membership_active)),
        })
        .to_string())
    }

    // ------------------------------------------------------------------ sign-in

    pub fn send_code(&self, email: &str) -> Result<()> {
        let email = email.trim();
        if !email.contains('@') {
            return Err(invalid("请输入有效的邮箱地址"));
        }
        let challenge = http(self.server.as_deref(), "POST", "/v1/auth/code", None, Some(&json!({"email": email})))?;
        self.state().challenge = Some((challenge, Instant::now()));
        Ok(())
    }

    /// Signs in with the code of the last challenge. Guest data waits for completeLogin's choice;
    /// without any, the account's space opens at once.
    pub fn login(&self, code: &str) -> Result<()> {
        let challenge_id = self.state().challenge.as_ref().map(|c| c.0["challengeId"].clone()).ok_or_else(|| invalid("请先获取验证码"))?;
        let session = http(self.server.as_deref(), "POST", "/v1/auth/login", None, Some(&json!({"challengeId": challenge_id, "code": code.trim()})))?;
        let token = session["token"].as_str().ok_or_else(|| invalid("云端应答缺少登录凭据"))?;
        self.credentials.save(self.environment, &json!({"token": token, "user": session["user"]}).to_string())?;
        {
            let mut st = self.state();
            st.token = Some(token.to_string());
            st.user = Some(session["user"].clone());
            st.challenge = None;
            st.needs_verification = false;
            st.status = "已登录".into();
        }
        let space = self.refresh_account()?;
        if self.state().sync_membership_active {
            let _ = self.sync_space(&space); // the guest-data question sees the account's data
        }
        let guest = self.store(GUEST_SPACE)?;
        if guest.read(has_user_data) {
            let conflicts = sync::merge_rows(&guest, &*self.store(&space)?, true, true)?;
            let mut st = self.state();
            st.pending_merge = true;
            st.guest_conflicts = conflicts;
            st.status = "请选择如何处理游客数据".into();
            self.persist(&st)
        } else {
            self.complete_login(false, false)
        }
    }

    /// The account's spaces and membership from the cloud; returns the account's first space.
    fn refresh_account(&self) -> Result<String> {
        let account = self.call("GET", "/v1/account", None)?;
        let mut st = self.state();
        for space in account["spaces"].as_array().into_iter().flatten() {
            st.spaces.retain(|s| s["id"] != space["id"]);
            st.spaces.push(space.clone());
        }
        st.sync_membership_active = account["membership"]["active"].as_bool().unwrap_or(false);
        st.membership = Some(account["membership"].clone());
        self.persist(&st)?;
        Ok(account["spaces"][0]["id"].as_str().ok_or_else(|| invalid("账号没有数据空间"))?.to_string())
    }

    /// Opens the account's space; mergeGuest first copies the guest data into it (the guest space
    /// keeps its originals), keeping the account's version of a record both hold when
    /// keepAccountConflicts.
    pub fn complete_login(&self, merge_guest: bool, keep_account_conflicts: bool) -> Result<()> {
        let user_id = self.user_id(None)?;
        let space = self.state().spaces.iter().find(|s| s["owner"] == user_id.as_str()).and_then(|s| s["id"].as_str().map(str::to_string));
        let space = space.ok_or_else(|| invalid("账号没有数据空间"))?;
        if merge_guest {
            sync::merge_rows(&*self.store(GUEST_SPACE)?, &*self.store(&space)?, keep_account_conflicts, false)?;
        }
        {
            let mut st = self.state();
            st.pending_merge = false;
            st.guest_conflicts = 0;
            st.active = space;
            st.core = None;
            self.persist(&st)?;
        }
        self.request_sync()
    }

    /// Signs out on this device; the account's space and its pending changes stay for the next
    /// sign-in, and the guest space opens.
    pub fn logout(&self) -> Result<()> {
        let _ = self.call("POST", "/v1/auth/logout", None); // offline, the session just stays unused on the server
        self.credentials.save(self.environment, "")?;
        let mut st = self.state();
        *st = CloudState {
            spaces: std::mem::take(&mut st.spaces),
            status: "未登录".into(),
            active: GUEST_SPACE.into(),
            foreground: st.foreground,
            foreground_generation: st.foreground_generation,
            online: st.online,
            images: st.images.take().inspect(|i| i.disable()),
            state_version: st.state_version,
            ..CloudState::default()
        };
        self.persist(&st)
    }

    /// The guest space always opens; an account space only for its signed-in owner.
    pub fn select_space(self: &Arc<Self>, space_id: &str) -> Result<()> {
        {
            let mut st = self.state();
            let owner = st.spaces.iter().find(|s| s["id"] == space_id).map(|s| s["owner"].clone());
            let user = st.user.as_ref().map(|u| u["userId"].clone());
            let allowed = space_id == GUEST_SPACE
                || (owner.is_some() && owner == user && !st.needs_verification && !st.pending_merge);
            if !allowed {
                return Err(invalid("需要登录对应账号才能打开这个数据空间"));
            }
            st.active = space_id.to_string();
            st.core = None;
            self.persist(&st)?;
        }
        self.kick();
        Ok(())
    }

    // ------------------------------------------------------------------ sync

    /// Syncs the active space now if it is the signed-in account's; the outcome shows in the
    /// snapshot (status, sync_failed, sync_membership_active, conflicts …).
    pub fn request_sync(&self) -> Result<()> {
        let space = {
            let st = self.state();
            let user = st.user.as_ref().map(|u| u["userId"].clone());
            let own = st.spaces.iter().any(|s| s["id"] == st.active.as_str() && Some(&s["owner"]) == user.as_ref());
            if !own || st.pending_merge || st.needs_verification || st.token.is_none() {
                return Ok(());
            }
            (st.membership.is_none(), st.active.clone())
        };
        if space.0 {
            let _ = self.refresh_membership();
        }
        let _ = self.sync_space(&space.1);
        Ok(())
    }

    /// Pushes the space's outbox and pulls its remote changes, batch by batch. Only the state
    /// records failures; Err is returned for the caller that needs to know.
    fn sync_space(&self, space: &str) -> Result<()> {
        let _one = lock(&self.syncing);
        {
            let mut st = self.state();
            st.busy = true;
            st.status = "正在同步…".into();
        }
        let store = self.store(space)?;
        let result: Result<()> = (|| loop {
            let outbox: Vec<Value> = serde_json::from_str(&sync::freeze_outbox(&store, BATCH)?)?;
            let body = json!({"since": sync::cursor(&store), "changes": outbox});
            let answer = self.call("POST", &format!("/v1/spaces/{space}/sync"), Some(&body))?;
            let results = answer["results"].as_array().cloned().unwrap_or_default();
            let receipts: Vec<Value> = outbox.iter().zip(results).map(|(record, mut result)| {
                result["local_version"] = record["local_version"].clone();
                result
            }).collect();
            sync::acknowledge(&store, &json!({"receipts": receipts, "changes": answer["changes"], "cursor": answer["revision"]}).to_string())?;
            if outbox.len() < BATCH as usize {
                return Ok(());
            }
        })();
        let mut st = self.state();
        st.busy = false;
        match &result {
            Ok(()) => {
                st.sync_failed = false;
                st.sync_upgrade_required = false;
                st.sync_membership_active = true;
                st.last_success_at = Some(store::now());
                st.status = "已同步".into();
                self.persist(&st)?;
            }
            Err(e) => match http_status(e) {
                Some(402) => {
                    st.sync_membership_active = false;
                    st.status = "云同步需要会员".into();
                }
                Some(426) => st.sync_upgrade_required = true,
                Some(401) => {}
                _ => {
                    st.sync_failed = true;
                    st.status = format!("同步失败：{}", e.message());
                }
            },
        }
        drop(st);
        let _ = self.sync_images(space, &result);
        result
    }

    /// A sync in the background, when one can run.
    fn kick(self: &Arc<Self>) {
        if self.state().token.is_some() {
            let me = self.clone();
            std::thread::spawn(move || me.request_sync());
        }
    }

    /// Coming to the foreground syncs, then every PERIOD while it stays there.
    pub fn set_foreground(self: &Arc<Self>, value: bool) -> Result<()> {
        let generation = {
            let mut state = self.state();
            state.foreground = value;
            state.foreground_generation += 1;
            state.foreground_generation
        };
        if value {
            self.kick();
            let me = Arc::downgrade(self);
            std::thread::spawn(move || loop {
                std::thread::sleep(PERIOD);
                let Some(me) = me.upgrade() else { break };
                let current = me.state().foreground_generation == generation;
                if !current {
                    break;
                }
                let _ = me.request_sync();
            });
        }
        Ok(())
    }

    pub fn network_available(self: &Arc<Self>) -> Result<()> {
        self.state().online = true;
        self.kick();
        Ok(())
    }

    /// Starts the LAN image service (lan.rs); it serves and syncs once a sync succeeds.
    pub fn configure_images(&self, private_root: &str, key: LanDeviceKey) -> Result<()> {
        self.state().images = Some(lan::Images::start(&self.root, private_root, key));
        Ok(())
    }

    pub fn set_image_peers(&self, port: u16, peers: Vec<String>) {
        let images = self.state().images.clone();
        if let Some(images) = images {
            images.set_peers(port, peers);
        }
    }

    /// After a sync of the space: with the membership the sync proved, the image service serves
    /// and syncs the space under this device's certificate for it; a sync refused for want of
    /// membership turns it off.
    fn sync_images(&self, space: &str, synced: &Result<()>) -> Result<()> {
        let Some(images) = self.state().images.clone() else { return Ok(()) };
        match synced {
            Ok(()) => {
                let credential = match images.kept_credential(space) {
                    Some(credential) => credential,
                    None => {
                        let answer = self.call("POST", &format!("/v1/spaces/{space}/devices"), Some(&json!({"publicKey": images.public_key()?})))?;
                        lan::Credential::from_json(&answer)?
                    }
                };
                images.enable(space, credential)
            }
            Err(e) if http_status(e) == Some(402) => Ok(images.disable()),
            Err(_) => Ok(()),
        }
    }

    /// Releases the active core and ends the periodic sync; Kotlin closes the service next.
    pub fn stop(&self) {
        let mut state = self.state();
        state.core = None;
        state.foreground = false;
        state.foreground_generation += 1;
    }

    // ------------------------------------------------------------------ membership, orders, feedback

    pub fn refresh_membership(&self) -> Result<()> {
        let membership = self.call("GET", "/v1/membership", None)?;
        let mut st = self.state();
        st.sync_membership_active = membership["active"].as_bool().unwrap_or(false);
        st.membership = Some(membership);
        Ok(())
    }

    pub fn redeem_membership(&self, code: &str) -> Result<()> {
        self.call("POST", "/v1/membership/redeem", Some(&json!({"code": code.trim()})))?;
        self.refresh_membership()
    }

    /// Creates an order from a quote (an AndroidOrderQuote, or a whole AndroidProduct), reads the
    /// order `order_id`, or with neither the user's latest order (JSON `null` if none).
    pub fn alipay_order(&self, expected_user_id: &str, quote_json: Option<String>, order_id: Option<String>) -> Result<String> {
        self.user_id(Some(expected_user_id))?;
        let order = match (quote_json, order_id) {
            (_, Some(id)) if !id.is_empty() && id.chars().all(|c| c.is_ascii_alphanumeric() || c == '-' || c == '_') => {
                self.call("GET", &format!("/v1/orders/alipay/{id}"), None)?
            }
            (_, Some(_)) => return Err(invalid("订单号无效")),
            (Some(quote), None) => {
                let q: Value = serde_json::from_str(&quote)?;
                let quote = if q.get("productId").is_some() {
                    q
                } else {
                    let amount = if q["promoPriceFen"].is_null() { &q["originalPriceFen"] } else { &q["promoPriceFen"] };
                    json!({"productId": q["id"], "amountFen": amount, "duration": q["duration"]})
                };
                self.call("POST", "/v1/orders/alipay", Some(&json!({"quote": quote})))?
            }
            (None, None) => self.call("GET", "/v1/orders/alipay/latest", None)?,
        };
        Ok(order.to_string())
    }

    /// Sends a FeedbackSubmission, as the signed-in user when `expected_user_id` names them.
    pub fn submit_feedback(&self, body_json: &str, expected_user_id: Option<String>) -> Result<()> {
        let body: Value = serde_json::from_str(body_json)?;
        match expected_user_id {
            Some(id) => self.user_id(Some(&id)).and_then(|_| self.call("POST", "/v1/feedback", Some(&body)))?,
            None => http(self.server.as_deref(), "POST", "/v1/feedback", None, Some(&body))?,
        };
        Ok(())
    }
}

/// Whether a guest space holds more than the default planner and its inbox.
fn has_user_data(d: &store::Data) -> bool {
    store::KINDS.iter().any(|k| match k.wire {
        "project" => d.list("project").len() > 1,
        "task_list" => d.list("task_list").iter().any(|l| l["is_inbox"] != true),
        wire => !d.list(wire).is_empty(),
    })
}

fn catalogue(platform: &str) -> Result<String> {
    let server = lock(&SERVER).clone();
    Ok(http(server.as_deref(), "GET", &format!("/v1/membership/{platform}/products"), None, None)?.to_string())
}

pub fn load_android_products(_staging: bool) -> Result<String> {
    catalogue("android")
}

pub fn load_wechat_products(_staging: bool) -> Result<String> {
    catalogue("wechat")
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
