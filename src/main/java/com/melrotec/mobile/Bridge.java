package com.melrotec.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's single link to the paired desktops. It keeps the saved computers and the pairing
 * draft in the "dsh_bridge" preferences, makes the JSON calls of the desktop API, runs the event
 * stream that feeds every Listener, and keeps per-computer offline caches under the files dir.
 */
public final class Bridge {
    public static final Bridge I = new Bridge();

    public interface Listener {
        void onLink(boolean connected);
        void onEvent(JSONObject event);
    }

    public interface Callback<T> {
        void ok(T value);
        void fail(Exception e);
    }

    public interface Task<T> {
        T run() throws Exception;
    }

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;
    private static final long RECONNECT_DELAY = 1500;

    /** Daemon threads, so pending work never keeps the process alive. */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bridge-worker");
        t.setDaemon(true);
        return t;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** The application context whose stored state is loaded; null before the first init. */
    private Context app;
    private SharedPreferences prefs;
    /** Saved computers: [{base, name, token, deviceId, publicBase}]. */
    private JSONArray computers = new JSONArray();
    /** current is the lan base of the current computer; active is the address calls go to. */
    private String current = "";
    private String active = "";

    /** The event thread while started (null when stopped) and the connection it has open. */
    private Thread events;
    private HttpURLConnection eventConn;
    private volatile boolean connected;

    private Bridge() {}

    public <T> void background(Task<T> task, Callback<T> callback) {
        pool.execute(() -> {
            try {
                T value = task.run();
                post(() -> callback.ok(value));
            } catch (Exception e) {
                post(() -> callback.fail(e));
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- stored state ----

    public synchronized void init(Context c) {
        Context appContext = c.getApplicationContext() == null ? c : c.getApplicationContext();
        if (appContext == app) return;
        // Another Application (a new process, or a new test) loads what it has stored; the stream
        // and listeners of the previous one are dropped without notice.
        stopStream();
        connected = false;
        listeners.clear();
        app = appContext;
        prefs = app.getSharedPreferences("dsh_bridge", Context.MODE_PRIVATE);
        try {
            computers = new JSONArray(prefs.getString("computers", "[]"));
        } catch (JSONException e) {
            computers = new JSONArray();
        }
        current = prefs.getString("current", "");
        active = prefs.getString("active", "");
    }

    private void persist() {
        if (prefs == null) return;
        prefs.edit().putString("computers", computers.toString())
                .putString("current", current).putString("active", active).apply();
    }

    private synchronized String pref(String key) {
        return prefs == null ? "" : prefs.getString(key, "");
    }

    public String draftHost() { return pref("draftHost"); }
    public String draftPort() { return pref("draftPort"); }
    public String draftCode() { return pref("draftCode"); }

    public synchronized void saveDraft(String host, String port, String code) {
        if (prefs == null) return;
        prefs.edit().putString("draftHost", nz(host)).putString("draftPort", nz(port))
                .putString("draftCode", nz(code)).apply();
    }

    // ---- computers ----

    /** The saved entry whose lan base (or, with orPublic, public base) is base; null if none. */
    private JSONObject entry(String base, boolean orPublic) {
        for (int i = 0; i < computers.length(); i++) {
            JSONObject o = computers.optJSONObject(i);
            if (o != null && (o.optString("base").equals(base)
                    || orPublic && o.optString("publicBase").equals(base))) return o;
        }
        return null;
    }

    /** A field of the current computer's entry, "" when there is none. */
    private synchronized String field(String key) {
        JSONObject e = current.isEmpty() ? null : entry(current, false);
        return e == null ? "" : e.optString(key, "");
    }

    private String token() { return field("token"); }
    public boolean paired() { return !token().isEmpty(); }
    public synchronized String base() { return active; }
    public String computerName() { return field("name"); }
    public String lanBase() { return field("base"); }
    public String publicBase() { return field("publicBase"); }

    public String baseHost() {
        String b = base();
        try {
            URL u = new URL(b);
            return u.getPort() < 0 ? u.getHost() : u.getHost() + ":" + u.getPort();
        } catch (IOException e) {
            return b;
        }
    }

    public JSONObject health(String base) throws IOException {
        return request(trimSlash(base), "GET", "/api/health", null, null);
    }

    public JSONObject pair(String base, String code, String deviceName) throws IOException {
        return request(trimSlash(base), "POST", "/api/pair", body("code", code, "deviceName", deviceName), null);
    }

    /** Stores the pairing on the computer reached at base (a new entry if none) and uses it. */
    public void saveSession(String base, String token, String deviceId, String computerName) {
        boolean changed;
        synchronized (this) {
            String b = trimSlash(base);
            JSONObject e = entry(b, true);
            if (e == null) computers.put(e = body("base", b, "publicBase", ""));
            changed = !b.equals(active) || !e.optString("base").equals(current)
                    || !nz(token).equals(e.optString("token"));
            put(e, "token", nz(token));
            put(e, "deviceId", nz(deviceId));
            put(e, "name", nz(computerName));
            current = e.optString("base");
            active = b;
            persist();
        }
        if (changed) restartEvents();
    }

    public synchronized JSONArray savedComputers() {
        try {
            return new JSONArray(computers.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public boolean switchComputer(String base) {
        synchronized (this) {
            JSONObject e = entry(trimSlash(base), false);
            if (e == null) return false;
            current = active = e.optString("base");
            persist();
        }
        restartEvents();
        return true;
    }

    public synchronized void savePublicBase(String url) {
        JSONObject e = current.isEmpty() ? null : entry(current, false);
        if (e == null || trimSlash(url).equals(e.optString("publicBase"))) return;
        put(e, "publicBase", trimSlash(url));
        persist();
    }

    public synchronized boolean usingPublic() {
        return !active.isEmpty() && active.equals(publicBase()) && !active.equals(lanBase());
    }

    /** Uses base only after it answers both the health check and an authenticated call. */
    public void switchTo(String base) throws IOException {
        String b = trimSlash(base);
        if (b.isEmpty()) throw new IOException("地址为空");
        health(b);
        request(b, "GET", "/api/state", null, token());
        switchToQuiet(b);
    }

    public void switchToQuiet(String base) {
        synchronized (this) {
            String b = trimSlash(base);
            if (b.equals(active)) return;
            active = b;
            persist();
        }
        restartEvents();
    }

    // ---- events ----

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) { listeners.remove(l); }
    public boolean isConnected() { return connected; }

    public synchronized void startEvents() {
        if (events != null) return;
        events = new Thread(this::eventLoop, "bridge-events");
        events.setDaemon(true);
        events.start();
    }

    public void stopEvents() {
        stopStream();
        setConnected(false, null);
    }

    /** Ends the event thread and its connection without telling the listeners. */
    private void stopStream() {
        Thread t;
        HttpURLConnection c;
        synchronized (this) {
            t = events;
            c = eventConn;
            events = null;
            eventConn = null;
        }
        if (t != null) t.interrupt();
        // Closing the socket unblocks the reader; done off the caller's (often main) thread.
        if (c != null) pool.execute(c::disconnect);
    }

    /** Reopens the stream for a new address or token, only when it is started. */
    private void restartEvents() {
        synchronized (this) {
            if (events == null) return;
        }
        stopEvents();
        startEvents();
    }

    private synchronized boolean owns(Thread t) { return events == t; }

    private void eventLoop() {
        Thread me = Thread.currentThread();
        while (owns(me)) {
            String b;
            String tok;
            synchronized (this) {
                b = active;
                tok = token();
            }
            HttpURLConnection c = null;
            try {
                if (b.isEmpty() || tok.isEmpty()) throw new IOException("not paired");
                c = open(b + "/api/events", "GET", tok);
                c.setReadTimeout(0);
                c.setRequestProperty("Accept", "text/event-stream");
                synchronized (this) {
                    if (events != me) break;
                    eventConn = c;
                }
                if (c.getResponseCode() / 100 != 2) throw new IOException("HTTP " + c.getResponseCode());
                setConnected(true, me);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while (owns(me) && (line = in.readLine()) != null) {
                    if (!line.startsWith("data:")) continue;
                    try {
                        JSONObject event = new JSONObject(line.substring(5).trim());
                        post(() -> {
                            for (Listener l : listeners) l.onEvent(event);
                        });
                    } catch (JSONException ignored) {
                        // A malformed event is skipped; the stream goes on.
                    }
                }
            } catch (Exception ignored) {
                // Any failure ends this attempt; the loop reconnects below while started.
            } finally {
                if (c != null) c.disconnect();
            }
            setConnected(false, me);
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Sets the link flag and, when it changes, tells every listener on the main thread. A thread
     * that is no longer the event thread (owner) can't change it; a null owner always can.
     */
    private void setConnected(boolean value, Thread owner) {
        synchronized (this) {
            if ((owner != null && events != owner) || connected == value) return;
            connected = value;
        }
        post(() -> {
            for (Listener l : listeners) l.onLink(value);
        });
    }

    // ---- caches: files {at, data} in one folder per computer, named after its lan base ----

    private File cacheFile(String name) {
        String lan = lanBase();
        if (app == null || lan.isEmpty()) return null;
        return new File(app.getFilesDir(), "cache/" + Integer.toHexString(lan.hashCode()) + "/" + name);
    }

    private synchronized void writeCache(String name, JSONObject data) {
        File f = cacheFile(name);
        if (f == null || data == null) return;
        try {
            f.getParentFile().mkdirs();
            // Written to a temp file first, so a reader never sees half a file.
            File tmp = new File(f.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(body("at", System.currentTimeMillis(), "data", data).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (IOException ignored) {
            // A cache that can't be written only means no offline copy.
        }
    }

    private synchronized JSONObject readCache(String name) {
        File f = cacheFile(name);
        if (f == null || !f.isFile()) return null;
        try {
            return new JSONObject(read(new FileInputStream(f)));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private JSONObject cachedData(String name) {
        JSONObject w = readCache(name);
        return w == null ? null : w.optJSONObject("data");
    }

    private long cachedAt(String name) {
        JSONObject w = readCache(name);
        return w == null ? 0 : w.optLong("at");
    }

    public JSONObject cachedState() { return cachedData("state.json"); }
    public void cacheState(JSONObject s) { writeCache("state.json", s); }
    public long cachedStateAt() { return cachedAt("state.json"); }
    public long offlineCacheAt() { return cachedAt("offline.json"); }

    public JSONObject offlineSnapshot() throws IOException {
        return call("GET", "/api/offline", null);
    }

    /** Caches each group of the snapshot as cacheGroup would, then records the time. */
    public void cacheOfflineSnapshot(JSONObject snap) {
        if (snap == null) return;
        JSONArray gs = snap.optJSONArray("groups");
        if (gs != null) for (int i = 0; i < gs.length(); i++) {
            JSONObject g = gs.optJSONObject(i);
            String id = g == null ? "" : g.optString("id", "");
            if (!id.isEmpty()) cacheGroup(id, body("group", g));
        }
        writeCache("offline.json", new JSONObject());
    }

    public void cacheGroup(String id, JSONObject groupResponse) { writeCache("group-" + enc(id), groupResponse); }
    public JSONObject cachedGroup(String id) { return cachedData("group-" + enc(id)); }

    public JSONObject cachedWorkspaceSessions(String wsId) { return cachedData("sessions-" + enc(wsId)); }
    public void cacheWorkspaceSessions(String wsId, JSONObject p) { writeCache("sessions-" + enc(wsId), p); }
    public long cachedWorkspaceSessionsAt(String wsId) { return cachedAt("sessions-" + enc(wsId)); }

    // ---- desktop calls (all authenticated with the current token) ----

    public JSONObject state() throws IOException {
        return call("GET", "/api/state", null);
    }
    public JSONObject group(String id) throws IOException {
        return call("GET", "/api/groups/" + enc(id), null);
    }
    public JSONObject createGroup(String name, String cwd, JSONArray memberIds, String lead) throws IOException {
        return call("POST", "/api/groups", body("name", name, "cwd", cwd,
                "members", memberIds == null ? new JSONArray() : memberIds, "lead", lead));
    }
    public JSONObject updateGroup(String id, String name, String cwd, String lead) throws IOException {
        return call("PUT", "/api/groups/" + enc(id), body("name", name, "cwd", cwd, "lead", lead));
    }
    public JSONObject deleteGroup(String id) throws IOException {
        return call("DELETE", "/api/groups/" + enc(id), null);
    }
    public JSONObject addMember(String groupId, String agentId) throws IOException {
        return call("POST", "/api/groups/" + enc(groupId) + "/members", body("agentId", agentId));
    }
    public JSONObject removeMember(String groupId, String memberId) throws IOException {
        return call("DELETE", "/api/groups/" + enc(groupId) + "/members/" + enc(memberId), null);
    }

    /** Attachments travel inline as {name, mime, size, data (base64)}. */
    public JSONObject sendMessage(String groupId, String text, List<PendingAttachment> attachments)
            throws IOException {
        JSONArray list = new JSONArray();
        if (attachments != null) for (PendingAttachment a : attachments) {
            String data = Base64.encodeToString(a.bytes == null ? new byte[0] : a.bytes, Base64.NO_WRAP);
            list.put(body("name", a.name, "mime", a.mime, "size", a.size, "data", data));
        }
        return call("POST", "/api/groups/" + enc(groupId) + "/messages", body("text", nz(text), "attachments", list));
    }

    /** A null memberId stops every running member. */
    public JSONObject stop(String groupId, String memberId) throws IOException {
        JSONObject b = new JSONObject();
        if (memberId != null) put(b, "memberId", memberId);
        return call("POST", "/api/groups/" + enc(groupId) + "/stop", b);
    }

    public JSONObject answerApproval(String groupId, String approvalId, boolean approve) throws IOException {
        return call("POST", "/api/groups/" + enc(groupId) + "/approvals/" + enc(approvalId), body("approve", approve));
    }
    public JSONObject groupTerminal(String groupId) throws IOException {
        return call("GET", "/api/groups/" + enc(groupId) + "/terminal", null);
    }
    public JSONObject terminalExec(String groupId, String command) throws IOException {
        return call("POST", "/api/groups/" + enc(groupId) + "/terminal", body("command", command));
    }
    public JSONObject openDm(String agentId) throws IOException {
        return call("POST", "/api/dm", body("agentId", agentId));
    }

    public JSONObject workspaceSessions(String wsId) throws IOException {
        return call("GET", "/api/workspaces/" + enc(wsId) + "/sessions", null);
    }
    public JSONObject setWorkspaceMain(String wsId, String sessionId) throws IOException {
        return call("POST", "/api/workspaces/" + enc(wsId) + "/main", body("sessionId", sessionId));
    }
    public JSONObject createWorkspaceSession(String wsId) throws IOException {
        return call("POST", "/api/workspaces/" + enc(wsId) + "/sessions", null);
    }
    public JSONObject openSessionChat(String wsId, String sessionId) throws IOException {
        return call("POST", "/api/workspaces/" + enc(wsId) + "/sessions/" + enc(sessionId) + "/chat", null);
    }
    public JSONObject deleteSession(String id) throws IOException {
        return call("DELETE", "/api/sessions/" + enc(id), null);
    }

    /** Only the preferences given (non-null) are sent; the others stay as they are. */
    public JSONObject setSessionPrefs(String id, Boolean pinned, Boolean hidden) throws IOException {
        JSONObject b = new JSONObject();
        if (pinned != null) put(b, "pinned", pinned);
        if (hidden != null) put(b, "hidden", hidden);
        return call("POST", "/api/sessions/" + enc(id) + "/prefs", b);
    }

    /** id and path both null syncs the default workspace. */
    public JSONObject syncWorkspace(String id, String path) throws IOException {
        JSONObject b = new JSONObject();
        if (id != null) put(b, "id", id);
        if (path != null) put(b, "path", path);
        return call("POST", "/api/workspaces/sync", b);
    }

    public JSONObject syncAll() throws IOException {
        return call("POST", "/api/sync", null);
    }
    public JSONObject pushConfig() throws IOException {
        return call("GET", "/api/push", null);
    }
    public JSONObject setPushUrl(String url) throws IOException {
        return call("POST", "/api/push", body("url", nz(url)));
    }
    public JSONObject devices() throws IOException {
        return call("GET", "/api/devices", null);
    }
    public JSONObject revokeAllDevices(String deviceName) throws IOException {
        return call("POST", "/api/devices/revoke-all", body("deviceName", deviceName));
    }
    public JSONObject usage() throws IOException {
        return call("GET", "/api/usage", null);
    }
    public JSONObject plugins() throws IOException {
        return call("GET", "/api/plugins", null);
    }
    public JSONObject setPluginEnabled(String id, boolean enabled) throws IOException {
        return call("POST", "/api/plugins/" + enc(id), body("enabled", enabled));
    }

    /** An empty path lists the user's home folder. */
    public JSONObject listDir(String path) throws IOException {
        return call("GET", "/api/fs?path=" + URLEncoder.encode(nz(path), "UTF-8"), null);
    }

    /** The absolute address of an attachment, with the token in the query. */
    public String attachmentUrl(Models.Attachment a) {
        String url = a == null ? "" : nz(a.url);
        return base() + url + (url.contains("?") ? "&" : "?") + "token=" + enc(token());
    }

    // ---- HTTP ----

    private JSONObject call(String method, String route, JSONObject body) throws IOException {
        String b;
        String tok;
        synchronized (this) {
            b = active;
            tok = token();
        }
        if (b.isEmpty()) throw new IOException("尚未连接电脑");
        return request(b, method, route, body, tok);
    }

    private static HttpURLConnection open(String url, String method, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setRequestMethod(method);
        c.setUseCaches(false);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    /**
     * One JSON request; a null token sends no Authorization header. POST and PUT always carry a
     * body ("{}" when none). A non-2xx answer throws the server's error text, or "HTTP code".
     */
    private static JSONObject request(String base, String method, String route, JSONObject body, String token)
            throws IOException {
        HttpURLConnection c = open(base + route, method, token);
        try {
            c.setRequestProperty("Accept", "application/json");
            if (body == null && ("POST".equals(method) || "PUT".equals(method))) body = new JSONObject();
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = c.getResponseCode();
            String text = read(code / 100 == 2 ? c.getInputStream() : c.getErrorStream());
            JSONObject json = null;
            try {
                json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException ignored) {
                // Stays null: an error page or another non-JSON answer.
            }
            if (code / 100 != 2) {
                String error = json == null ? "" : json.optString("error", "");
                throw new IOException(error.isEmpty() ? "HTTP " + code : error);
            }
            if (json == null) throw new IOException("电脑返回的数据无法解析");
            return json;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    // ---- small helpers ----

    /** A JSON object from key/value pairs; a null value is stored as JSON null. */
    private static JSONObject body(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
            // Only thrown for non-finite numbers, which never occur here.
        }
    }

    /** URL-encodes a path segment, query value or file name (spaces as %20). */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(nz(s), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return nz(s);
        }
    }

    private static String trimSlash(String s) {
        String t = nz(s).trim();
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
