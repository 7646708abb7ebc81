/*
 * Java copies of server JSON, built by each class's static from method. from reads every field
 * with an org.json opt getter and a default, so a missing key gives an empty string, a zero or
 * false instead of an exception. Group.from parses its nested members and thoughts and copies its
 * lastMessage object into the last* fields. Message.from parses its attachments. Array entries
 * that are not JSON objects are skipped. Group also offers lookups over its members that callers
 * such as the settings screen use to test membership.
 */
package com.melrotec.mobile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 服务端返回结构的 Java 镜像。JSON 由 org.json 解析。 */
public final class Models {

    /**
     * Serves only as a namespace for the nested classes and is never instantiated.
     */
    private Models() {}

    public static final class Attachment {
        public String id = "";
        public String name = "";
        public String mime = "";
        public long size;
        public String url = "";
        /**
         * from never sets this, so it stays null unless other code fills it.
         */
        public byte[] data;

        public static Attachment from(JSONObject o) {
            Attachment a = new Attachment();
            a.id = o.optString("id", "");
            // A missing name falls back to a placeholder label, while the other strings default to
            // empty.
            a.name = o.optString("name", "附件");
            a.mime = o.optString("mime", "");
            a.size = o.optLong("size", 0);
            a.url = o.optString("url", "");
            return a;
        }
    }

    public static final class Message {
        public String id = "";
        /**
         * Defaults to system here and in from, so a message without a role counts as a system
         * message.
         */
        public String role = "system";
        public String name = "";
        public String agentId = "";
        public String text = "";
        public String status = "";
        public String approvalId = "";
        public String toolName = "";
        public String source = "";
        public long ts;
        public List<Attachment> attachments = new ArrayList<>();

        public static Message from(JSONObject o) {
            Message m = new Message();
            m.id = o.optString("id");
            m.role = o.optString("role", "system");
            m.name = o.optString("name", "");
            m.agentId = o.optString("agentId", "");
            m.text = o.optString("text", "");
            m.status = o.optString("status", "");
            m.approvalId = o.optString("approvalId", "");
            m.toolName = o.optString("toolName", "");
            m.source = o.optString("source", "");
            m.ts = o.optLong("ts", 0);
            // Attachments keep their array order; entries that are not objects are skipped.
            JSONArray atts = o.optJSONArray("attachments");
            if (atts != null) {
                for (int i = 0; i < atts.length(); i++) {
                    JSONObject x = atts.optJSONObject(i);
                    if (x != null) m.attachments.add(Attachment.from(x));
                }
            }
            return m;
        }
    }

    public static final class Thought {
        public String id = "";
        public String memberId = "";
        public String name = "";
        public String kind = "thinking";
        public String text = "";
        public long ts;

        public static Thought from(JSONObject o) {
            Thought t = new Thought();
            t.id = o.optString("id", "");
            t.memberId = o.optString("memberId", "");
            t.name = o.optString("name", "");
            // A thought without a kind is treated as thinking, matching the field default.
            t.kind = o.optString("kind", "thinking");
            t.text = o.optString("text", "");
            t.ts = o.optLong("ts", 0);
            return t;
        }
    }

    public static final class Member {
        public String id = "";
        public String preset = "";
        public String name = "";
        public String description = "";
        public String status = "idle";
        public String activity = "";
        public String sessionId = "";

        /**
         * Only the exact status "running" counts; idle, missing or any other value returns false.
         */
        public boolean running() { return "running".equals(status); }

        public static Member from(JSONObject o) {
            Member p = new Member();
            p.id = o.optString("id");
            // Fallback chain: a missing preset takes the id and a missing name takes the preset,
            // so {"id":"x"} gives preset x and name x.
            p.preset = o.optString("preset", p.id);
            p.name = o.optString("name", p.preset);
            p.description = o.optString("description", "");
            p.status = o.optString("status", "idle");
            // optString would turn a JSON null into the text "null", so a null activity is mapped
            // to empty here.
            p.activity = o.isNull("activity") ? "" : o.optString("activity", "");
            p.sessionId = o.optString("sessionId", "");
            return p;
        }
    }

    /** kind 为 "dm" 时是私聊；缺省按 project 处理。 */
    public static final class Group {
        public String id = "";
        public String kind = "project";
        public String name = "";
        public String cwd = "";
        public String lead = "";
        public String workspaceId = "";
        public boolean autoCreated;
        public boolean hidden;
        public boolean sessionChat;
        public int synced;
        public List<Member> members = new ArrayList<>();
        public String lastRole = "";
        public String lastName = "";
        public String lastText = "";
        public String lastSource = "";
        public long lastTs;
        public List<Thought> thoughts = new ArrayList<>();
        public int unread;
        public long updatedAt;
        public boolean autoWorkspace;   // 与 autoCreated 读自同一字段

        public boolean isDm() { return "dm".equals(kind); }

        public Member member(String agentId) {
            // Linear search by id; returns null when no member matches, which callers use as a
            // not-a-member test.
            for (Member m : members) if (m.id.equals(agentId)) return m;
            return null;
        }

        /**
         * Falls back to the first member when lead names no member, and returns null only when the
         * list is empty. For example, lead "" with members [a, b] gives a.
         */
        public Member leadMember() {
            Member l = member(lead);
            return l != null ? l : (members.isEmpty() ? null : members.get(0));
        }

        public boolean anyRunning() {
            for (Member m : members) if (m.running()) return true;
            return false;
        }

        public static Group from(JSONObject o) {
            Group g = new Group();
            g.id = o.optString("id");
            g.kind = o.optString("kind", "project");
            // A group without a name shows a placeholder label instead of a blank.
            g.name = o.optString("name", "未命名");
            g.cwd = o.optString("cwd", "");
            g.lead = o.optString("lead", "");
            g.workspaceId = o.optString("workspaceId", "");
            g.autoCreated = o.optBoolean("autoCreated", false);
            g.hidden = o.optBoolean("hidden", false);
            g.sessionChat = o.optBoolean("sessionChat", false);
            g.synced = o.optInt("synced", 0);
            g.unread = o.optInt("unread", 0);
            g.updatedAt = o.optLong("updatedAt", 0);
            g.autoWorkspace = o.optBoolean("autoCreated", false);
            JSONArray ms = o.optJSONArray("members");
            if (ms != null) {
                for (int i = 0; i < ms.length(); i++) {
                    JSONObject x = ms.optJSONObject(i);
                    if (x != null) g.members.add(Member.from(x));
                }
            }
            // The nested lastMessage fields are copied into last*; without that object they keep
            // their empty or zero defaults.
            JSONObject last = o.optJSONObject("lastMessage");
            if (last != null) {
                g.lastRole = last.optString("role", "");
                g.lastName = last.optString("name", "");
                g.lastText = last.optString("text", "");
                g.lastSource = last.optString("source", "");
                g.lastTs = last.optLong("ts", 0);
            }
            JSONArray th = o.optJSONArray("thoughts");
            if (th != null) {
                for (int i = 0; i < th.length(); i++) {
                    JSONObject x = th.optJSONObject(i);
                    if (x != null) g.thoughts.add(Thought.from(x));
                }
            }
            return g;
        }
    }

    public static final class Agent {
        public String id = "";
        public String name = "";
        public String description = "";
        public boolean isDefault;
        public boolean broken;

        public static Agent from(JSONObject o) {
            Agent a = new Agent();
            a.id = o.optString("id");
            // An agent without a name is shown by its id.
            a.name = o.optString("name", a.id);
            a.description = o.optString("description", "");
            a.isDefault = o.optBoolean("isDefault", false);
            a.broken = o.optBoolean("broken", false);
            return a;
        }
    }

    public static final class Workspace {
        public String id = "";
        public String title = "";
        public String path = "";
        public int sessionCount;
        public String updatedAt = "";
        public String groupId = "";
        public String groupName = "";
        public int synced;
        public boolean running;
        public boolean isDefault;

        public static Workspace from(JSONObject o) {
            Workspace w = new Workspace();
            w.id = o.optString("id");
            w.title = o.optString("title", w.id);
            w.path = o.optString("path", "");
            w.sessionCount = o.optInt("sessionCount", 0);
            w.updatedAt = o.optString("updatedAt", "");
            w.groupId = o.optString("groupId", "");
            w.groupName = o.optString("groupName", "");
            w.synced = o.optInt("synced", 0);
            w.running = o.optBoolean("running", false);
            // The JSON key is "default", read into isDefault.
            w.isDefault = o.optBoolean("default", false);
            return w;
        }
    }
}
