//! Note images between a user's devices on the local network (issue 16).
//!
//! * configureImages starts the image service: a TCP listener on all the device's addresses
//!   (`[::]`, else `0.0.0.0`) on a free port. Android's NSD (AndroidLanDiscovery) advertises the
//!   port the snapshot reports and hands the peers it finds to setImagePeers (`host:port`,
//!   `[v6%scope]:port`).
//! * The service is on for the signed-in owner's space while the membership is active: after a
//!   successful sync the device holds a certificate for that space, asked of the cloud once
//!   (`POST /v1/spaces/<id>/devices {publicKey}` → `{certificate, authority, scope}`, hex DER) and
//!   kept in `<private root>/<space>.json`: an X.509 certificate of the device key
//!   (LanDeviceKey.publicKey) whose URI name is the space's scope, signed (ECDSA P-256, SHA-256)
//!   by the cloud's authority key. A sync refused for want of membership turns the service off.
//! * A request is `GET /images/<reference>` with the headers `X-Iplan-Certificate` (hex DER),
//!   `X-Iplan-Time` (epoch seconds) and `X-Iplan-Signature` (hex of LanDeviceKey.sign over
//!   `GET /images/<reference>\n<time>\n<scope>`). It is served when the certificate is the
//!   authority's, names this space's scope (LanDeviceKey.matchesScope), the signature verifies
//!   with the certificate's key and the time is within 5 minutes; else 403; 404 for an image this
//!   device lacks. The answer carries the server's certificate and its signature over
//!   `<the request's signature, hex>\n<SHA-256 of the image, hex>`, checked the same way before the
//!   image is kept.
//! * The fetcher takes the references of the space's note versions (the runs' `resourceId` /
//!   `imageFileName`) that have no file in the image store (images.rs) and asks the peers for
//!   each in turn; every image received bumps `received_revision`.

use crate::ffi::{invalid, LanDeviceKey, Result};
use crate::images;
use crate::store::Store;
use serde_json::{json, Value};
use std::collections::BTreeSet;
use std::io::{BufRead, BufReader, Read, Write};
use std::net::{TcpListener, TcpStream, ToSocketAddrs};
use std::path::{Path, PathBuf};
use std::sync::{Arc, Mutex, MutexGuard, Weak};
use std::time::{Duration, SystemTime, UNIX_EPOCH};

/// How far a request's time may be from this device's clock, in seconds.
const CLOCK_SKEW: u64 = 300;

#[derive(Clone)]
pub struct Credential {
    certificate: Vec<u8>,
    /// The cloud's authority key, SubjectPublicKeyInfo DER.
    authority: Vec<u8>,
    scope: String,
}

impl Credential {
    /// From the cloud's answer `{certificate, authority, scope}`.
    pub fn from_json(v: &Value) -> Result<Credential> {
        let field = |k: &str| v[k].as_str().ok_or_else(|| invalid("云端未发放局域网设备证书"));
        let credential = Credential { certificate: unhex(field("certificate")?)?, authority: unhex(field("authority")?)?, scope: field("scope")?.to_string() };
        certificate_parts(&credential.certificate).ok_or_else(|| invalid("局域网设备证书无效"))?;
        Ok(credential)
    }

    fn to_json(&self) -> Value {
        json!({"certificate": hex(&self.certificate), "authority": hex(&self.authority), "scope": self.scope})
    }
}

pub struct Images {
    root: PathBuf,
    private_root: PathBuf,
    key: LanDeviceKey,
    port: Option<u16>,
    state: Mutex<State>,
}

#[derive(Default)]
struct State {
    /// The space served and synced, with this device's certificate for it; None = off.
    space: Option<(String, Credential)>,
    peers: Vec<String>,
    scanning: bool,
    rescan: bool,
    pending: usize,
    completed: usize,
    total: usize,
    downloading: bool,
    checked: bool,
    check_failed: bool,
    uploads: usize,
    sent: u64,
    to_send: u64,
    received_revision: u64,
}

fn lock(m: &Mutex<State>) -> MutexGuard<'_, State> {
    m.lock().unwrap_or_else(|e| e.into_inner())
}

fn now() -> u64 {
    SystemTime::now().duration_since(UNIX_EPOCH).map_or(0, |d| d.as_secs())
}

fn hex(b: &[u8]) -> String {
    b.iter().map(|x| format!("{x:02x}")).collect()
}

fn unhex(s: &str) -> Result<Vec<u8>> {
    let s = s.trim().as_bytes();
    if s.len() % 2 != 0 {
        return Err(invalid("十六进制数据长度不对"));
    }
    s.chunks(2).map(|c| std::str::from_utf8(c).ok().and_then(|c| u8::from_str_radix(c, 16).ok()).ok_or_else(|| invalid("十六进制数据无效"))).collect()
}

/// One DER element at the start of `b`: (tag, content, the whole element, what follows).
fn der(b: &[u8]) -> Option<(u8, &[u8], &[u8], &[u8])> {
    let (&tag, rest) = b.split_first()?;
    let (&first, rest) = rest.split_first()?;
    let (len, rest) = if first < 0x80 {
        (first as usize, rest)
    } else {
        let n = (first & 0x7f) as usize;
        if n == 0 || n > 4 || rest.len() < n {
            return None;
        }
        (rest[..n].iter().fold(0usize, |a, &x| a << 8 | x as usize), &rest[n..])
    };
    if rest.len() < len {
        return None;
    }
    let whole = b.len() - rest.len() + len;
    Some((tag, &rest[..len], &b[..whole], &rest[len..]))
}

/// The EC point of a SubjectPublicKeyInfo's content.
fn spki_point(spki: &[u8]) -> Option<&[u8]> {
    let (_, _, _, rest) = der(spki)?; // the algorithm
    let (0x03, bits, _, _) = der(rest)? else { return None };
    bits.strip_prefix(&[0])
}

/// The signed part, the signature and the subject's key point of an X.509 certificate.
fn certificate_parts(certificate: &[u8]) -> Option<(&[u8], &[u8], &[u8])> {
    let (0x30, body, _, _) = der(certificate)? else { return None };
    let (0x30, tbs_body, tbs, rest) = der(body)? else { return None };
    let (_, _, _, rest) = der(rest)?; // signatureAlgorithm
    let (0x03, signature, _, _) = der(rest)? else { return None };
    let mut fields = tbs_body;
    if fields.first() == Some(&0xa0) {
        fields = der(fields)?.3; // version
    }
    for _ in 0..5 {
        fields = der(fields)?.3; // serial, signature, issuer, validity, subject
    }
    let (0x30, spki, _, _) = der(fields)? else { return None };
    Some((tbs, signature.strip_prefix(&[0])?, spki_point(spki)?))
}

fn verify(point: &[u8], message: &[u8], signature: &[u8]) -> bool {
    use ring::signature::{UnparsedPublicKey, ECDSA_P256_SHA256_ASN1};
    UnparsedPublicKey::new(&ECDSA_P256_SHA256_ASN1, point).verify(message, signature).is_ok()
}

/// Copies `from` into `to`; returns the SHA-256 of the bytes, hex, and their count.
fn sha256(from: &mut impl Read, to: &mut impl Write) -> Result<(String, u64)> {
    let mut context = ring::digest::Context::new(&ring::digest::SHA256);
    let (mut buffer, mut count) = (vec![0; 64 * 1024], 0);
    loop {
        let n = from.read(&mut buffer)?;
        if n == 0 {
            return Ok((hex(context.finish().as_ref()), count));
        }
        count += n as u64;
        context.update(&buffer[..n]);
        to.write_all(&buffer[..n])?;
    }
}

fn message(path: &str, time: u64, scope: &str) -> String {
    format!("GET {path}\n{time}\n{scope}")
}

/// The status line and the lowercased headers of an HTTP message.
fn read_head(reader: &mut impl BufRead) -> Result<(String, Vec<(String, String)>)> {
    let mut first = String::new();
    reader.by_ref().take(8192).read_line(&mut first)?;
    let mut headers = Vec::new();
    loop {
        let mut line = String::new();
        if reader.by_ref().take(8192).read_line(&mut line)? == 0 || headers.len() > 64 {
            return Err(invalid("局域网请求不完整"));
        }
        match line.trim_end().split_once(':') {
            Some((k, v)) => headers.push((k.trim().to_ascii_lowercase(), v.trim().to_string())),
            None => return Ok((first.trim_end().to_string(), headers)),
        }
    }
}

fn header<'a>(headers: &'a [(String, String)], name: &str) -> Option<&'a str> {
    headers.iter().find(|(k, _)| k == name).map(|(_, v)| v.as_str())
}

impl Images {
    /// Starts the service; a port that cannot be opened leaves the service failed (`port` None).
    pub fn start(root: &Path, private_root: &str, key: LanDeviceKey) -> Arc<Images> {
        let listener = TcpListener::bind("[::]:0").or_else(|_| TcpListener::bind("0.0.0.0:0")).ok();
        let port = listener.as_ref().and_then(|l| l.local_addr().ok()).map(|a| a.port());
        let images = Arc::new(Images { root: root.to_path_buf(), private_root: private_root.into(), key, port, state: Mutex::default() });
        if let Some(listener) = listener {
            let weak = Arc::downgrade(&images);
            std::thread::spawn(move || accept(listener, weak));
        }
        images
    }

    fn store(&self, space: &str) -> Result<Arc<Store>> {
        Store::open(&self.root.join("spaces").join(space))
    }

    /// This device's certificate for the space, as kept from an earlier issue.
    pub fn kept_credential(&self, space: &str) -> Option<Credential> {
        let text = std::fs::read(self.private_root.join(format!("{space}.json"))).ok()?;
        Credential::from_json(&serde_json::from_slice(&text).ok()?).ok()
    }

    pub fn public_key(&self) -> Result<String> {
        Ok(hex(&self.key.public_key()?))
    }

    /// Serves and syncs the space with the credential; looks for missing images.
    pub fn enable(self: &Arc<Self>, space: &str, credential: Credential) -> Result<()> {
        std::fs::create_dir_all(&self.private_root)?;
        std::fs::write(self.private_root.join(format!("{space}.json")), credential.to_json().to_string())?;
        lock(&self.state).space = Some((space.to_string(), credential));
        self.scan();
        Ok(())
    }

    pub fn disable(&self) {
        lock(&self.state).space = None;
    }

    /// Peers reported for another port belong to a discovery session that has ended.
    pub fn set_peers(self: &Arc<Self>, port: u16, peers: Vec<String>) {
        if Some(port) == self.port {
            lock(&self.state).peers = peers;
            self.scan();
        }
    }

    /// The snapshot's `images` block for the active space.
    pub fn status(&self, active: &str, membership: bool) -> Value {
        let st = lock(&self.state);
        let on = membership && st.space.as_ref().is_some_and(|(s, _)| s == active);
        let percent = |done: u64, all: u64| if all == 0 { 0 } else { done * 100 / all };
        json!({"port": self.port.filter(|_| on), "pending": st.pending, "downloading": st.downloading,
            "download_percent": percent(st.completed as u64, st.total as u64), "download_completed": st.completed,
            "download_total": st.total, "checked": st.checked, "check_failed": st.check_failed, "serving": st.uploads > 0,
            "upload_percent": percent(st.sent, st.to_send), "received_revision": st.received_revision,
            "failed": self.port.is_none() || (st.checked && st.pending > 0)})
    }

    /// Fetches the missing images in the background; a scan asked for meanwhile runs after it.
    pub fn scan(self: &Arc<Self>) {
        {
            let mut st = lock(&self.state);
            if st.scanning {
                st.rescan = true;
                return;
            }
            st.scanning = true;
        }
        let me = self.clone();
        std::thread::spawn(move || loop {
            let result = me.fetch_missing();
            let mut st = lock(&me.state);
            st.downloading = false;
            st.check_failed = result.is_err();
            st.checked |= result.is_ok();
            if !std::mem::take(&mut st.rescan) {
                st.scanning = false;
                break;
            }
        });
    }

    fn fetch_missing(&self) -> Result<()> {
        let Some(((space, credential), peers)) = ({
            let st = lock(&self.state);
            st.space.clone().map(|s| (s, st.peers.clone()))
        }) else {
            return Ok(());
        };
        let store = self.store(&space)?;
        let missing: BTreeSet<String> = store.read(|d| {
            let documents = d.list("note_save").into_iter().filter_map(|s| serde_json::from_str::<Value>(s.get("content")?.as_str()?).ok());
            let runs: Vec<Value> = documents.flat_map(|doc| doc["runs"].as_array().cloned().unwrap_or_default()).collect();
            runs.iter().filter_map(|r| r["resourceId"].as_str().or(r["imageFileName"].as_str()).map(str::to_string)).collect()
        });
        let missing: Vec<String> = missing.into_iter().filter(|r| images::note_image_path(&store, r).is_none() && images::image_path(&store, r).is_some()).collect();
        {
            let mut st = lock(&self.state);
            (st.pending, st.total, st.completed, st.downloading) = (missing.len(), missing.len(), 0, !missing.is_empty() && !peers.is_empty());
        }
        for reference in &missing {
            let target = images::image_path(&store, reference).expect("checked reference");
            if peers.iter().any(|peer| self.fetch(peer, reference, &credential, &target).unwrap_or(false)) {
                let mut st = lock(&self.state);
                st.completed += 1;
                st.pending -= 1;
                st.received_revision += 1;
            }
        }
        Ok(())
    }

    /// Asks one peer for one image; false when the peer lacks it.
    fn fetch(&self, peer: &str, reference: &str, credential: &Credential, target: &Path) -> Result<bool> {
        let address = peer.to_socket_addrs()?.next().ok_or_else(|| invalid("局域网地址无效"))?;
        let mut stream = TcpStream::connect_timeout(&address, Duration::from_secs(3))?;
        stream.set_read_timeout(Some(Duration::from_secs(30)))?;
        let (path, time) = (format!("/images/{reference}"), now());
        let signature = hex(&self.key.sign(message(&path, time, &credential.scope).as_bytes())?);
        write!(stream, "GET {path} HTTP/1.1\r\nHost: {peer}\r\nConnection: close\r\nX-Iplan-Certificate: {}\r\nX-Iplan-Time: {time}\r\nX-Iplan-Signature: {signature}\r\n\r\n",
            hex(&credential.certificate))?;
        let mut reader = BufReader::new(stream);
        let (status, headers) = read_head(&mut reader)?;
        match status.split(' ').nth(1) {
            Some("200") => {}
            Some("404") => return Ok(false),
            _ => return Err(invalid(format!("局域网设备拒绝了请求：{status}"))),
        }
        let length: u64 = header(&headers, "content-length").and_then(|n| n.parse().ok()).ok_or_else(|| invalid("局域网应答缺少长度"))?;
        std::fs::create_dir_all(target.parent().expect("image directory"))?;
        let part = target.with_extension("part");
        let mut file = std::fs::File::create(&part)?;
        let (digest, copied) = sha256(&mut reader.take(length), &mut file)?;
        file.sync_all()?;
        if copied != length || !self.vouched(&headers, &format!("{signature}\n{digest}"), credential) {
            let _ = std::fs::remove_file(&part);
            return Err(invalid("局域网传输中断或来源未通过验证"));
        }
        std::fs::rename(&part, target)?;
        Ok(true)
    }

    /// Answers one request (see the module comment).
    fn serve(&self, stream: TcpStream) -> Result<()> {
        stream.set_read_timeout(Some(Duration::from_secs(10)))?;
        let mut reader = BufReader::new(stream.try_clone()?);
        let (request, headers) = read_head(&mut reader)?;
        let mut out = stream;
        let mut answer = |status: &str| write!(out, "HTTP/1.1 {status}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
        let Some((space, credential)) = lock(&self.state).space.clone() else { return Ok(answer("503 Service Unavailable")?) };
        let path = match request.split(' ').collect::<Vec<_>>()[..] {
            ["GET", path, _] if path.starts_with("/images/") => path.to_string(),
            _ => return Ok(answer("400 Bad Request")?),
        };
        let time = header(&headers, "x-iplan-time").and_then(|t| t.parse::<u64>().ok()).filter(|t| now().abs_diff(*t) <= CLOCK_SKEW);
        if !time.is_some_and(|time| self.vouched(&headers, &message(&path, time, &credential.scope), &credential)) {
            return Ok(answer("403 Forbidden")?);
        }
        let store = self.store(&space)?;
        let Some(file) = images::note_image_path(&store, &path["/images/".len()..]) else { return Ok(answer("404 Not Found")?) };
        let (digest, _) = sha256(&mut std::fs::File::open(&file)?, &mut std::io::sink())?;
        let proof = self.key.sign(format!("{}\n{digest}", header(&headers, "x-iplan-signature").unwrap_or_default()).as_bytes())?;
        let mut file = std::fs::File::open(file)?;
        let length = file.metadata()?.len();
        write!(out, "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: {length}\r\nConnection: close\r\nX-Iplan-Certificate: {}\r\nX-Iplan-Signature: {}\r\n\r\n",
            hex(&credential.certificate), hex(&proof))?;
        {
            let mut st = lock(&self.state);
            st.uploads += 1;
            st.to_send += length;
        }
        let mut buffer = vec![0; 64 * 1024];
        let result = (|| loop {
            let n = file.read(&mut buffer)?;
            if n == 0 {
                return out.flush();
            }
            out.write_all(&buffer[..n])?;
            lock(&self.state).sent += n as u64;
        })();
        let mut st = lock(&self.state);
        st.uploads -= 1;
        if st.uploads == 0 {
            (st.sent, st.to_send) = (0, 0);
        }
        Ok(result?)
    }

    /// Whether the headers carry a certificate of the cloud for this space and a signature of
    /// `message` by its key.
    fn vouched(&self, headers: &[(String, String)], message: &str, credential: &Credential) -> bool {
        let field = |name| header(headers, name).and_then(|v| unhex(v).ok());
        let (Some(certificate), Some(signature)) = (field("x-iplan-certificate"), field("x-iplan-signature")) else { return false };
        let Some((tbs, certificate_signature, point)) = certificate_parts(&certificate) else { return false };
        let authority = der(&credential.authority).and_then(|(_, spki, _, _)| spki_point(spki));
        authority.is_some_and(|authority| verify(authority, tbs, certificate_signature))
            && verify(point, message.as_bytes(), &signature)
            && self.key.matches_scope(&certificate, &credential.scope).unwrap_or(false)
    }
}

/// Serves each connection on its own thread; ends once the service is dropped.
fn accept(listener: TcpListener, images: Weak<Images>) {
    if listener.set_nonblocking(true).is_err() {
        return;
    }
    while let Some(me) = images.upgrade() {
        match listener.accept() {
            Ok((stream, _)) if stream.set_nonblocking(false).is_ok() => drop(std::thread::spawn(move || me.serve(stream))),
            Ok(_) => {}
            Err(_) => {
                drop(me);
                std::thread::sleep(Duration::from_millis(100));
            }
        }
    }
}
