/*
 * Holds the desktop's agents, groups, workspaces, sessions, devices and attachments as JSON
 * objects in memory, and answers API calls through route, which matches method and path against
 * patterns and keeps the wildcards in a. No agent produces replies: send schedules, on the given
 * timer, a reply that echoes the sent text. Approving a terminal command records exit code 0 and
 * fixed output without running the command.
 */
package desktop;

import java.io.IOException;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory state and actions of the stand-in desktop (see StandInDesktop for the HTTP side).
 * Every method must be called while holding this object's lock. Keys starting with "_" are
 * internal and never sent out.
 */
final class Desk {

    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }


    /** A stand-in agent reply that has not been written yet. */
    private static final class Reply {
        final String groupId, memberId;
        ScheduledFuture<?> future;
        Reply(String groupId, String memberId) { this.groupId = groupId; this.memberId = memberId; }
    }

    static final String HOME = System.getProperty("user.home");

    final String name;
    String publicUrl = "";
    private final Consumer<JSONObject> emit;
    private final ScheduledExecutorService timer;
    private final LongSupplier delay;
    private final Map<String, JSONObject> agents = new LinkedHashMap<>(), plugins = new LinkedHashMap<>(),
        workspaces = new LinkedHashMap<>(), sessions = new LinkedHashMap<>(), groups = new LinkedHashMap<>(),
        devices = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();   // id -> {mime, bytes}
    private final List<Reply> pending = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String pushUrl = "";
    private long seq;
    private String[] a = new String[0];   // wildcards captured by the last is(...) match

    Desk(String name, JSONObject seed, Consumer<JSONObject> emit, ScheduledExecutorService timer, LongSupplier delay) {
        this.name = name; this.emit = emit; this.timer = timer; this.delay = delay;
        load(seed);
    }


    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONObject obj(Object... kv) { return put(new JSONObject(), kv); }
    /** Shallow copy without the internal "_" keys. */
    private static JSONObject pub(JSONObject o) {
        JSONObject c = new JSONObject();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_")) put(c, k, o.opt(k));
        }
        return c;
    }

    private static String str(JSONObject b, String k) { return b.isNull(k) ? null : b.optString(k); }    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    private static String nonBlank(String s, String error) { if (blank(s)) throw new ApiError(400, error); return s.trim(); }
    private static long now() { return System.currentTimeMillis(); }
    private static String expand(String p) { return p.equals("~") ? HOME : p.startsWith("~/") ? HOME + p.substring(1) : p; }
    private String id(String prefix) { return prefix + "-" + (++seq); }

    private static List<JSONObject> list(JSONArray arr) {
        List<JSONObject> l = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) if (arr.optJSONObject(i) != null) l.add(arr.optJSONObject(i));
        return l;
    }


    private void load(JSONObject seed) {
        long now = now();
        for (JSONObject x : list(seed.optJSONArray("agents")))
            agents.put(x.optString("id"), obj("id", x.optString("id"), "name", x.optString("name"),
                "description", x.optString("description", ""), "isDefault", x.optBoolean("isDefault"), "broken", x.optBoolean("broken")));
        for (JSONObject x : list(seed.optJSONArray("plugins"))) plugins.put(x.optString("id"), pub(x));
        pushUrl = seed.optString("pushUrl", "");
        for (JSONObject x : list(seed.optJSONArray("groups"))) {
            List<String> ids = new ArrayList<>();
            for (JSONObject m : list(x.optJSONArray("members"))) ids.add(m.optString("agentId"));
            JSONObject g = newGroup(x.optString("id"), x.optString("kind", "project"), x.optString("name"),
                expand(x.optString("cwd", "~")), ids, x.optString("lead"));
            put(g, "workspaceId", x.optString("workspaceId", ""), "sessionChat", x.optBoolean("sessionChat"),
                "hidden", x.optBoolean("hidden"), "autoCreated", x.optBoolean("autoCreated"), "unread", x.optInt("unread"));
            for (JSONObject m : list(x.optJSONArray("members"))) {
                JSONObject mem = member(g, m.optString("agentId"));
                put(mem, "status", m.optString("status", "idle"), "activity", m.optString("activity", ""), "sessionId", m.optString("sessionId", ""));
            }
            for (JSONObject t : list(x.optJSONArray("thoughts"))) {
                JSONObject mem = member(g, t.optString("memberId"));
                g.optJSONArray("thoughts").put(obj("id", id("th"), "memberId", t.optString("memberId"), "name", mem.optString("name"),
                    "kind", t.optString("kind", "thinking"), "text", t.optString("text"), "ts", now - t.optLong("ageMinutes") * 60000));
            }
            long updated = now - x.optLong("ageMinutes", 60) * 60000;
            for (JSONObject m : list(x.optJSONArray("messages"))) {
                JSONObject msg = seedMessage(m, now);
                put(msg, "source", m.optString("source", "desktop"));
                g.optJSONArray("_messages").put(msg);
                updated = msg.optLong("ts");
            }
            put(g, "updatedAt", updated);
        }
        for (JSONObject x : list(seed.optJSONArray("workspaces"))) {
            String wid = x.optString("id");
            workspaces.put(wid, obj("id", wid, "title", x.optString("title"), "path", expand(x.optString("path")),
                "default", x.optBoolean("default"), "groupId", x.optString("groupId", ""), "_main", x.optString("mainSessionId", "")));
            for (JSONObject s : list(x.optJSONArray("sessions"))) {
                JSONArray history = new JSONArray();
                for (JSONObject h : list(s.optJSONArray("history"))) history.put(seedMessage(h, now));
                sessions.put(s.optString("id"), obj("id", s.optString("id"), "title", s.optString("title"),
                    "root", s.optBoolean("root", true), "branch", s.optBoolean("branch"), "pinned", s.optBoolean("pinned"),
                    "hidden", s.optBoolean("hidden"), "active", s.optBoolean("active"), "updatedAt", now - s.optLong("ageMinutes") * 60000,
                    "groupId", s.optString("groupId", ""), "_ws", wid, "_history", history));
            }
        }
    }

    private JSONObject seedMessage(JSONObject m, long now) {
        String agentId = m.optString("agentId", "");
        String who = agents.containsKey(agentId) ? agents.get(agentId).optString("name") : m.optString("name", "");
        JSONObject msg = message(m.optString("role", "user"), who, agentId, m.optString("text"), "desktop");
        return put(msg, "ts", now - m.optLong("ageMinutes") * 60000);
    }


    JSONObject pair(JSONObject b, String code) {
        if (!code.equals(b.optString("code", "").trim())) throw new ApiError(403, "配对码错误");
        JSONObject r = issue(blank(str(b, "deviceName")) ? "Android" : b.optString("deviceName"));
        return put(r, "server", server());
    }

    private JSONObject issue(String deviceName) {
        String token = new java.math.BigInteger(192, random).toString(36), dev = id("dev");
        tokens.put(token, dev);
        devices.put(dev, obj("id", dev, "name", deviceName, "lastSeen", now()));
        return obj("token", token, "deviceId", dev);
    }

    /** Returns the caller's device id, or throws 401. Updates lastSeen. */
    String auth(String token) {
        String dev = token == null ? null : tokens.get(token);
        if (dev == null || !devices.containsKey(dev)) throw new ApiError(401, "未配对或令牌已失效");
        put(devices.get(dev), "lastSeen", now());
        return dev;
    }

    Object[] file(String id) {
        if (!files.containsKey(id)) throw new ApiError(404, "附件不存在");
        return files.get(id);
    }

    private JSONObject server() { return obj("host", name, "publicUrl", publicUrl); }


    private boolean is(String method, String[] p, String spec) {
        String[] s = spec.split(" ", 2);
        String[] parts = s[1].split("/");
        if (!s[0].equals(method) || parts.length != p.length) return false;
        List<String> cap = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) cap.add(p[i]);
            else if (!parts[i].equals(p[i])) return false;
        }
        a = cap.toArray(new String[0]);
        return true;
    }

    JSONObject route(String m, String[] p, Map<String, String> q, JSONObject b, String dev) {
        if (is(m, p, "GET api/state")) return state();
        if (is(m, p, "GET api/offline")) return obj("groups", groupList(true));
        if (is(m, p, "POST api/groups")) return obj("group", summary(createGroup(b)));
        if (is(m, p, "GET api/groups/*")) return obj("group", read(a[0]));
        if (is(m, p, "PUT api/groups/*")) return obj("group", summary(updateGroup(group(a[0]), b)));
        if (is(m, p, "DELETE api/groups/*")) { group(a[0]); removeGroup(a[0]); return obj("ok", true); }
        if (is(m, p, "POST api/groups/*/members")) return obj("group", summary(addMember(group(a[0]), str(b, "agentId"))));
        if (is(m, p, "DELETE api/groups/*/members/*")) return obj("group", summary(removeMember(group(a[0]), a[1])));
        if (is(m, p, "POST api/groups/*/messages")) return obj("message", send(group(a[0]), b, dev));
        if (is(m, p, "POST api/groups/*/stop")) return obj("stopped", stop(group(a[0]), blank(str(b, "memberId")) ? null : str(b, "memberId")));
        if (is(m, p, "POST api/groups/*/approvals/*")) return obj("message", approve(group(a[0]), a[1], b));
        if (is(m, p, "GET api/groups/*/terminal")) return terminal(group(a[0]));
        if (is(m, p, "POST api/groups/*/terminal")) return exec(group(a[0]), str(b, "command"));
        if (is(m, p, "POST api/dm")) return obj("group", summary(dm(str(b, "agentId"))));
        if (is(m, p, "POST api/workspaces/sync")) return syncWorkspace(str(b, "id"), str(b, "path"));
        if (is(m, p, "GET api/workspaces/*/sessions")) return sessionList(workspace(a[0]));
        if (is(m, p, "POST api/workspaces/*/main")) return setMain(workspace(a[0]), str(b, "sessionId"));
        if (is(m, p, "POST api/workspaces/*/sessions")) return createSession(workspace(a[0]));
        if (is(m, p, "POST api/workspaces/*/sessions/*/chat")) return obj("group", summary(sessionChat(workspace(a[0]), a[1])));
        if (is(m, p, "DELETE api/sessions/*")) { deleteSession(session(a[0])); return obj("ok", true); }
        if (is(m, p, "POST api/sessions/*/prefs")) return obj("session", prefs(session(a[0]), b));
        if (is(m, p, "POST api/sync")) return obj("imported", syncAll());
        if (is(m, p, "GET api/push")) return obj("url", pushUrl);
        if (is(m, p, "POST api/push")) return setPush(b.optString("url", "").trim());
        if (is(m, p, "GET api/devices")) return obj("devices", new JSONArray(devices.values()));
        if (is(m, p, "POST api/devices/revoke-all")) {
            String deviceName = blank(str(b, "deviceName")) ? devices.get(dev).optString("name") : b.optString("deviceName");
            tokens.clear(); devices.clear();
            return issue(deviceName);
        }
        if (is(m, p, "GET api/usage")) return usage();
        if (is(m, p, "GET api/plugins")) return obj("plugins", new JSONArray(plugins.values()));
        if (is(m, p, "POST api/plugins/*")) return obj("plugin", setPlugin(a[0], b));
        if (is(m, p, "GET api/fs")) return listDir(q.get("path"));
        throw new ApiError(404, "没有这个接口");
    }


    private JSONObject state() {
        JSONArray ws = new JSONArray();
        for (JSONObject w : workspaces.values()) ws.put(workspaceView(w));
        return obj("server", server(), "groups", groupList(false), "agents", new JSONArray(agents.values()), "workspaces", ws);
    }

    /** Newest first; with messages for the offline snapshot. */
    private JSONArray groupList(boolean withMessages) {
        List<JSONObject> l = new ArrayList<>(groups.values());
        Collections.sort(l, (x, y) -> Long.compare(y.optLong("updatedAt"), x.optLong("updatedAt")));
        JSONArray out = new JSONArray();
        for (JSONObject g : l) out.put(withMessages ? full(g) : summary(g));
        return out;
    }

    private static JSONObject find(Map<String, JSONObject> map, String id, String missing) {
        JSONObject o = id == null ? null : map.get(id);
        if (o == null) throw new ApiError(404, missing);
        return o;
    }

    private JSONObject group(String id) { return find(groups, id, "群不存在"); }
    private JSONObject agent(String id) { return find(agents, id, "智能体不存在"); }
    private JSONObject workspace(String id) { return find(workspaces, id, "工作区不存在"); }
    private JSONObject session(String id) { return find(sessions, id, "会话不存在"); }

    private static List<String> one(String id) { return new ArrayList<>(Collections.singletonList(id)); }

    private String defaultAgent() {
        for (JSONObject ag : agents.values()) if (ag.optBoolean("isDefault") && !ag.optBoolean("broken")) return ag.optString("id");
        for (JSONObject ag : agents.values()) if (!ag.optBoolean("broken")) return ag.optString("id");
        throw new ApiError(400, "没有可用的智能体");
    }


    private JSONObject newGroup(String id, String kind, String name, String cwd, List<String> memberIds, String lead) {
        JSONArray members = new JSONArray();
        for (String mid : memberIds) members.put(newMember(agent(mid)));
        if (!memberIds.contains(lead)) lead = memberIds.isEmpty() ? "" : memberIds.get(0);
        JSONObject g = obj("id", id, "kind", kind, "name", name, "cwd", cwd, "lead", lead, "workspaceId", "",
            "autoCreated", false, "hidden", false, "sessionChat", false, "synced", 0, "unread", 0, "updatedAt", now(),
            "members", members, "thoughts", new JSONArray(), "_messages", new JSONArray(), "_commands", new JSONArray(),
            "_terminal", obj("id", "t1", "title", "shell", "state", "idle", "shell", "bash"));
        groups.put(id, g);
        return g;
    }

    private static JSONObject newMember(JSONObject ag) {
        return obj("id", ag.optString("id"), "preset", ag.optString("id"), "name", ag.optString("name"),
            "description", ag.optString("description"), "status", "idle", "activity", "", "sessionId", "");
    }

    private JSONObject summary(JSONObject g) {
        JSONObject s = pub(g);
        List<JSONObject> msgs = list(g.optJSONArray("_messages"));
        if (!msgs.isEmpty()) {
            JSONObject last = msgs.get(msgs.size() - 1);
            put(s, "lastMessage", obj("role", last.optString("role"), "name", last.optString("name"), "text", last.optString("text"),
                "source", last.optString("source"), "ts", last.optLong("ts")));
        }
        return s;
    }

    private JSONObject full(JSONObject g) { return put(summary(g), "messages", g.optJSONArray("_messages")); }

    private JSONObject read(String id) {
        JSONObject g = group(id);
        if (g.optInt("unread") > 0) emitGroup(put(g, "unread", 0));
        return full(g);
    }

    private JSONObject emitGroup(JSONObject g) {
        emit.accept(obj("type", "group", "groupId", g.optString("id"), "group", summary(g)));
        return g;
    }

    private static JSONObject memberOrNull(JSONObject g, String memberId) {
        for (JSONObject m : list(g.optJSONArray("members"))) if (m.optString("id").equals(memberId)) return m;
        return null;
    }

    private static JSONObject member(JSONObject g, String memberId) {
        JSONObject m = memberOrNull(g, memberId);
        if (m == null) throw new ApiError(404, "成员不存在");
        return m;
    }

    /** The first running member of g, or null. */
    private static JSONObject runner(JSONObject g) {
        for (JSONObject m : g == null ? new ArrayList<JSONObject>() : list(g.optJSONArray("members")))
            if (m.optString("status").equals("running")) return m;
        return null;
    }

    private JSONObject createGroup(JSONObject b) {
        String groupName = nonBlank(str(b, "name"), "群名称不能为空");
        List<String> ids = new ArrayList<>();
        JSONArray ms = b.optJSONArray("members");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            String mid = ms.optString(i);
            if (agent(mid).optBoolean("broken")) throw new ApiError(400, "智能体不可用：" + agents.get(mid).optString("name"));
            if (!ids.contains(mid)) ids.add(mid);
        }
        if (ids.isEmpty()) throw new ApiError(400, "至少需要一位成员");
        String cwd = blank(str(b, "cwd")) ? HOME : b.optString("cwd");
        JSONObject g = newGroup(id("g"), "project", groupName, cwd, ids, str(b, "lead"));
        return emitGroup(g);
    }

    private JSONObject updateGroup(JSONObject g, JSONObject b) {
        String lead = str(b, "lead");
        if (!blank(lead)) member(g, lead);
        if (str(b, "name") != null) put(g, "name", nonBlank(str(b, "name"), "群名称不能为空"));
        if (!blank(str(b, "cwd"))) put(g, "cwd", b.optString("cwd"));
        if (!blank(lead)) put(g, "lead", lead);
        put(g, "updatedAt", now());
        return emitGroup(g);
    }

    private void removeGroup(String id) {
        cancel(id, null);
        groups.remove(id);
        for (JSONObject w : workspaces.values()) if (w.optString("groupId").equals(id)) put(w, "groupId", "");
        for (JSONObject s : sessions.values()) if (s.optString("groupId").equals(id)) put(s, "groupId", "");
        emit.accept(obj("type", "group-removed", "groupId", id));
    }

    private JSONObject addMember(JSONObject g, String agentId) {
        JSONObject ag = agent(agentId);
        if (ag.optBoolean("broken")) throw new ApiError(400, "智能体不可用：" + ag.optString("name"));
        for (JSONObject m : list(g.optJSONArray("members")))
            if (m.optString("id").equals(agentId)) throw new ApiError(400, "该智能体已在群里");
        g.optJSONArray("members").put(newMember(ag));
        put(g, "updatedAt", now());
        return emitGroup(g);
    }

    private JSONObject removeMember(JSONObject g, String memberId) {
        member(g, memberId);
        JSONArray ms = g.optJSONArray("members");
        if (ms.length() == 1) throw new ApiError(400, "群里至少要保留一位成员");
        cancel(g.optString("id"), memberId);
        setIdle(g, memberId);
        JSONArray rest = new JSONArray();
        for (JSONObject m : list(ms)) if (!m.optString("id").equals(memberId)) rest.put(m);
        put(g, "members", rest, "updatedAt", now());
        if (g.optString("lead").equals(memberId)) put(g, "lead", rest.optJSONObject(0).optString("id"));
        return emitGroup(g);
    }

    private JSONObject dm(String agentId) {
        JSONObject ag = agent(agentId);
        if (ag.optBoolean("broken")) throw new ApiError(400, "该智能体不可用，无法私聊");
        for (JSONObject g : groups.values()) if (g.optString("kind").equals("dm") && g.optString("lead").equals(agentId)) return g;
        JSONObject g = newGroup(id("g"), "dm", ag.optString("name"), HOME, one(agentId), agentId);
        return emitGroup(g);
    }


    private JSONObject message(String role, String who, String agentId, String text, String source) {
        return obj("id", id("m"), "role", role, "name", who, "agentId", agentId, "text", text, "status", "",
            "approvalId", "", "toolName", "", "source", source, "ts", now(), "attachments", new JSONArray());
    }

    private void append(JSONObject g, JSONObject msg) {
        g.optJSONArray("_messages").put(msg);
        put(g, "updatedAt", now());
        emit.accept(obj("type", "message", "groupId", g.optString("id"), "message", msg));
    }

    private JSONObject send(JSONObject g, JSONObject b, String dev) {
        String text = b.optString("text", "");
        JSONArray atts = new JSONArray();
        List<String> names = new ArrayList<>();
        for (JSONObject x : list(b.optJSONArray("attachments"))) {
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(x.optString("data", "").replaceAll("\\s", ""));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "附件数据无效");
            }
            String fid = id("f"), mime = blank(str(x, "mime")) ? "application/octet-stream" : x.optString("mime");
            files.put(fid, new Object[]{mime, bytes});
            names.add(x.optString("name", "附件"));
            atts.put(obj("id", fid, "name", x.optString("name", "附件"), "mime", mime, "size", (long) bytes.length,
                "url", "/api/attachments/" + fid));
        }
        if (blank(text) && atts.length() == 0) throw new ApiError(400, "消息不能为空");
        JSONObject msg = put(message("user", devices.get(dev).optString("name", "手机"), "", text, "mobile"), "attachments", atts);
        append(g, msg);
        JSONObject lead = null;
        for (JSONObject m : list(g.optJSONArray("members"))) if (lead == null || m.optString("id").equals(g.optString("lead"))) lead = m;
        if (lead == null) return msg;
        String shown = blank(text) ? String.join("、", names) : text.trim();
        String thought = "正在思考：" + (shown.length() > 30 ? shown.substring(0, 30) : shown);
        put(lead, "status", "running", "activity", thought);
        g.optJSONArray("thoughts").put(obj("id", id("th"), "memberId", lead.optString("id"), "name", lead.optString("name"),
            "kind", "thinking", "text", thought, "ts", now()));
        emitGroup(g);
        String replyText = "收到：" + text + (names.isEmpty() ? "" : "（附件：" + String.join("、", names) + "）");
        Reply r = new Reply(g.optString("id"), lead.optString("id"));
        r.future = timer.schedule(() -> reply(r, replyText), Math.max(0, delay.getAsLong()), TimeUnit.MILLISECONDS);
        pending.add(r);
        return msg;
    }

    private synchronized void reply(Reply r, String text) {
        if (!pending.remove(r)) return;
        JSONObject g = groups.get(r.groupId), m = g == null ? null : memberOrNull(g, r.memberId);
        if (m == null) return;
        append(g, message("agent", m.optString("name"), r.memberId, text, "desktop"));
        put(g, "unread", g.optInt("unread") + 1);
        boolean more = false;
        for (Reply o : pending) more |= o.groupId.equals(r.groupId) && o.memberId.equals(r.memberId);
        if (!more) setIdle(g, r.memberId);
        emitGroup(g);
    }

    private void setIdle(JSONObject g, String memberId) {
        put(member(g, memberId), "status", "idle", "activity", "");
        JSONArray keep = new JSONArray();
        for (JSONObject t : list(g.optJSONArray("thoughts"))) if (!t.optString("memberId").equals(memberId)) keep.put(t);
        put(g, "thoughts", keep);
    }

    private void cancel(String groupId, String memberId) {
        for (Reply r : pending) if (r.groupId.equals(groupId) && (memberId == null || r.memberId.equals(memberId))) r.future.cancel(false);
        pending.removeIf(r -> r.future.isCancelled());
    }

    private int stop(JSONObject g, String memberId) {
        if (memberId != null) member(g, memberId);
        cancel(g.optString("id"), memberId);
        int n = 0;
        for (JSONObject m : list(g.optJSONArray("members"))) {
            if (memberId != null && !m.optString("id").equals(memberId)) continue;
            if (m.optString("status").equals("running")) n++;
            setIdle(g, m.optString("id"));
        }
        emitGroup(g);
        return n;
    }


    private JSONObject terminal(JSONObject g) {
        JSONArray cmds = new JSONArray();
        for (JSONObject c : list(g.optJSONArray("_commands"))) cmds.put(pub(c));
        JSONObject t = put(pub(g.optJSONObject("_terminal")), "cwd", g.optString("cwd"));
        return obj("terminals", new JSONArray().put(t), "commands", cmds);
    }

    private JSONObject exec(JSONObject g, String command) {
        command = nonBlank(command, "命令不能为空");
        String approvalId = id("ap");
        g.optJSONArray("_commands").put(obj("command", command, "at", now(), "status", "pending", "_approvalId", approvalId));
        JSONObject msg = put(message("system", "终端", "", "请求执行命令：" + command, "desktop"),
            "toolName", "terminal", "approvalId", approvalId, "status", "pending");
        append(g, msg);
        emit.accept(obj("type", "approval", "groupId", g.optString("id"),
            "approval", obj("id", approvalId, "title", "执行命令：" + command, "command", command)));
        return obj("ok", true, "approvalId", approvalId);
    }

    private JSONObject approve(JSONObject g, String approvalId, JSONObject b) {
        if (!b.has("approve")) throw new ApiError(400, "缺少 approve 参数");
        JSONObject msg = null;
        for (JSONObject m : list(g.optJSONArray("_messages"))) if (m.optString("approvalId").equals(approvalId)) msg = m;
        if (msg == null) throw new ApiError(404, "审批不存在");
        if (!msg.optString("status").equals("pending")) throw new ApiError(400, "该审批已处理");
        boolean ok = b.optBoolean("approve");
        String status = ok ? "approved" : "rejected";
        put(msg, "status", status);
        for (JSONObject c : list(g.optJSONArray("_commands"))) {
            if (!c.optString("_approvalId").equals(approvalId)) continue;
            put(c, "status", status);
            if (ok) {
                put(c, "exitCode", 0, "output", "(stand-in) ran: " + c.optString("command"));
                put(g.optJSONObject("_terminal"), "exitCode", 0);
            }
        }
        put(g, "updatedAt", now());
        emit.accept(obj("type", "message-update", "groupId", g.optString("id"), "message", msg));
        return msg;
    }


    private JSONObject workspaceView(JSONObject w) {
        JSONObject v = pub(w);
        int count = 0;
        long updated = 0;
        JSONObject g = groups.get(w.optString("groupId"));
        boolean running = runner(g) != null;
        for (JSONObject s : sessions.values()) {
            if (!s.optString("_ws").equals(w.optString("id"))) continue;
            count++;
            updated = Math.max(updated, s.optLong("updatedAt"));
            running |= runner(groups.get(s.optString("groupId"))) != null;
        }
        return put(v, "sessionCount", count, "updatedAt", updated, "groupName", g == null ? "" : g.optString("name"),
            "synced", g == null ? 0 : g.optInt("synced"), "running", running);
    }

    private JSONObject sessionView(JSONObject s) {
        JSONObject r = runner(groups.get(s.optString("groupId")));
        return put(pub(s), "running", r != null, "activity", r == null ? "" : r.optString("activity"));
    }

    private JSONObject sessionList(JSONObject w) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : sessions.values()) if (s.optString("_ws").equals(w.optString("id"))) l.add(s);
        Collections.sort(l, (x, y) -> x.optBoolean("pinned") != y.optBoolean("pinned") ? (x.optBoolean("pinned") ? -1 : 1)
            : Long.compare(y.optLong("updatedAt"), x.optLong("updatedAt")));
        JSONArray arr = new JSONArray();
        for (JSONObject s : l) arr.put(sessionView(s));
        return obj("sessions", arr, "mainSessionId", w.optString("_main"));
    }

    private JSONObject sessionIn(JSONObject w, String sid) {
        JSONObject s = session(sid);
        if (!s.optString("_ws").equals(w.optString("id"))) throw new ApiError(404, "会话不存在");
        return s;
    }

    private JSONObject setMain(JSONObject w, String sid) {
        JSONObject s = sessionIn(w, sid);
        if (s.optBoolean("branch") || !s.optBoolean("root", true)) throw new ApiError(400, "分支会话不能设为主会话");
        put(w, "_main", sid);
        return obj("mainSessionId", sid);
    }

    private JSONObject createSession(JSONObject w) {
        String sid = id("s");
        JSONObject s = obj("id", sid, "title", "新会话", "root", true, "branch", false, "pinned", false, "hidden", false,
            "active", false, "updatedAt", now(), "groupId", "", "_ws", w.optString("id"), "_history", new JSONArray());
        sessions.put(sid, s);
        if (blank(w.optString("_main")) || !sessions.containsKey(w.optString("_main"))) put(w, "_main", sid);
        JSONObject g = sessionChat(w, sid);
        return obj("session", sessionView(s), "group", summary(g));
    }

    private JSONObject sessionChat(JSONObject w, String sid) {
        JSONObject s = sessionIn(w, sid);
        JSONObject g = groups.get(s.optString("groupId"));
        if (g != null) return g;
        g = newGroup(id("g"), "project", s.optString("title"), w.optString("path"), one(defaultAgent()), "");
        put(g, "workspaceId", w.optString("id"), "sessionChat", true);
        put(member(g, g.optString("lead")), "sessionId", sid);
        put(s, "groupId", g.optString("id"));
        return emitGroup(g);
    }

    private void deleteSession(JSONObject s) {
        String sid = s.optString("id");
        sessions.remove(sid);
        JSONObject w = workspaces.get(s.optString("_ws"));
        if (w != null && w.optString("_main").equals(sid)) {
            String next = "";
            for (JSONObject o : sessions.values())
                if (next.isEmpty() && o.optString("_ws").equals(w.optString("id")) && !o.optBoolean("branch")) next = o.optString("id");
            put(w, "_main", next);
        }
        JSONObject g = groups.get(s.optString("groupId"));
        if (g != null && g.optBoolean("sessionChat")) removeGroup(g.optString("id"));
    }

    private JSONObject prefs(JSONObject s, JSONObject b) {
        if (b.has("pinned") && !b.isNull("pinned")) put(s, "pinned", b.optBoolean("pinned"));
        if (b.has("hidden") && !b.isNull("hidden")) put(s, "hidden", b.optBoolean("hidden"));
        return sessionView(s);
    }

    private JSONObject syncWorkspace(String id, String path) {
        JSONObject w = null;
        if (!blank(id)) w = workspace(id);
        else if (!blank(path)) {
            String want = Paths.get(expand(path.trim())).normalize().toString();
            for (JSONObject x : workspaces.values()) if (Paths.get(x.optString("path")).normalize().toString().equals(want)) w = x;
            if (w == null) throw new ApiError(404, "没有这个路径的工作区");
        } else {
            for (JSONObject x : workspaces.values()) if (w == null && x.optBoolean("default")) w = x;
            if (w == null) throw new ApiError(404, "没有默认工作区");
        }
        JSONObject g = groups.get(w.optString("groupId"));
        boolean created = g == null;
        if (created) {
            g = newGroup(id("g"), "project", w.optString("title"), w.optString("path"), one(defaultAgent()), "");
            put(g, "workspaceId", w.optString("id"), "autoCreated", true);
            put(w, "groupId", g.optString("id"));
            emitGroup(g);
        }
        return obj("created", created, "group", summary(g));
    }

    /** Imports each session's desktop-only history into its bound chat group (once). */
    private int syncAll() {
        int total = 0;
        for (JSONObject s : sessions.values()) {
            JSONObject g = groups.get(s.optString("groupId"));
            List<JSONObject> history = list(s.optJSONArray("_history"));
            if (g == null || history.isEmpty()) continue;
            List<JSONObject> msgs = list(g.optJSONArray("_messages"));
            msgs.addAll(history);
            Collections.sort(msgs, (x, y) -> Long.compare(x.optLong("ts"), y.optLong("ts")));
            put(g, "_messages", new JSONArray(msgs), "synced", g.optInt("synced") + history.size());
            put(s, "_history", new JSONArray());
            total += history.size();
            emitGroup(g);
        }
        return total;
    }


    private JSONObject setPush(String url) {
        if (!url.isEmpty() && !url.matches("https?://.+")) throw new ApiError(400, "推送地址必须以 http:// 或 https:// 开头");
        return obj("url", pushUrl = url);
    }

    private JSONObject setPlugin(String id, JSONObject b) {
        JSONObject pl = find(plugins, id, "插件不存在");
        if (!b.has("enabled")) throw new ApiError(400, "缺少 enabled 参数");
        return put(pl, "enabled", b.optBoolean("enabled"));
    }

    private JSONObject usage() {
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        int messages = 0, todayMessages = 0, running = 0;
        for (JSONObject g : groups.values()) {
            for (JSONObject m : list(g.optJSONArray("_messages"))) {
                messages++;
                if (m.optLong("ts") >= today) todayMessages++;
            }
            for (JSONObject m : list(g.optJSONArray("members"))) if (m.optString("status").equals("running")) running++;
        }
        return obj("signedIn", false, "profile", obj("status", "signed-out"), "balance", obj("status", "signed-out"),
            "usage", obj("sessions", sessions.size(), "messages", messages, "todayMessages", todayMessages, "running", running),
            "links", new JSONObject());
    }

    private static JSONObject listDir(String path) {
        Path dir = Paths.get(blank(path) ? HOME : expand(path.trim())).toAbsolutePath().normalize();
        if (!Files.isDirectory(dir)) throw new ApiError(404, "文件夹不存在");
        List<Path> subs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path x : ds) if (Files.isDirectory(x) && !x.getFileName().toString().startsWith(".")) subs.add(x);
        } catch (IOException | SecurityException e) {
            throw new ApiError(403, "无法读取该文件夹");
        }
        Collections.sort(subs, (x, y) -> x.getFileName().toString().compareToIgnoreCase(y.getFileName().toString()));
        JSONArray dirs = new JSONArray();
        for (Path x : subs) dirs.put(obj("name", x.getFileName().toString(), "path", x.toString()));
        return obj("path", dir.toString(), "parent", dir.getParent() == null ? "" : dir.getParent().toString(), "dirs", dirs);
    }
}
