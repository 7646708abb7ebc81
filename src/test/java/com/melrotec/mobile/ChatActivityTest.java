package com.melrotec.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import desktop.StandInDesktop;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private StandInDesktop desktop;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        ChatActivity.nextGroupId = null;
        ChatActivity.visibleGroupId = null;
        desktop = StandInDesktop.start(0, null);
        TestSupport.pair(desktop);
    }

    @After public void tearDown() { Bridge.I.stopEvents(); desktop.close(); }

    /** Job: open a group from each id source; header, bubbles by role, link, file, thought. */
    @Test public void opensGroupAndShowsMessages() throws Exception {
        desktop.replyDelayMs = 60000;
        PendingAttachment file = new PendingAttachment();
        file.name = "notes.txt";
        file.mime = "text/plain";
        file.bytes = "hello".getBytes();
        file.size = 5;
        JSONObject sent = Bridge.I.sendMessage("g-sort", "https://example.com/docs", Collections.singletonList(file));
        ActivityController<ChatActivity> c = chat(new Intent(app, ChatActivity.class).putExtra("groupId", "g-sort"));
        ChatActivity a = c.get();
        TestSupport.waitFor("the group", () -> TestSupport.texts(a).contains("📎 notes.txt · 5 B"));
        String shown = TestSupport.texts(a);
        assertTrue(shown, shown.startsWith("修复列表排序\n代码助手 · 运行中\n") && shown.contains("链接 · ")
                && shown.contains("🔗 example.com") && shown.contains("💭 代码助手：正在思考：https://example.com/docs")
                && !shown.contains("💭 代码助手：正在修改"));
        TestSupport.click(a, "📎 notes.txt");
        Intent view = shadowOf(a).getNextStartedActivity();
        String url = Bridge.I.attachmentUrl(Models.Attachment.from(
                sent.getJSONObject("message").getJSONArray("attachments").getJSONObject(0)));
        assertEquals(Intent.ACTION_VIEW + url, view.getAction() + view.getDataString());
        assertEquals("hello", new String(new URL(url).openStream().readAllBytes()));

        ChatActivity.nextGroupId = "g-proj";
        ActivityController<ChatActivity> p = chat(new Intent(app, ChatActivity.class));
        TestSupport.waitFor("the history", () -> TestSupport.texts(p.get()).contains("审阅助手 · "));
        assertTrue(TestSupport.texts(p.get()).startsWith("网站项目\n代码助手、审阅助手\n"));
        assertEquals(Gravity.END, sideOf(p.get(), "审阅一下刚才的改动"));
        assertEquals(Gravity.START, sideOf(p.get(), "建议给图片补上"));
        c.pause();
        assertEquals("g-proj", ChatActivity.visibleGroupId);
        p.pause();
        assertNull(ChatActivity.visibleGroupId);

        ChatActivity.nextGroupId = null;
        app.getSharedPreferences("dsh_mobile", Context.MODE_PRIVATE).edit().putString("pendingGroupId", "g-dm-write").apply();
        ChatActivity d = chat(new Intent(app, ChatActivity.class)).get();
        TestSupport.waitFor("the stored group", () -> TestSupport.texts(d).startsWith("写作助手\n写作助手\n"));
        assertEquals("g-dm-write", ChatActivity.visibleGroupId);
    }

    /** Job: typed text goes to the group; the reply arrives by the event stream; blank sends nothing. */
    @Test public void sendsTextAndShowsReply() throws Exception {
        ChatActivity a = open("g-dm-write", "草稿已写好");
        EditText input = a.findViewById(R.id.input);
        input.setText("  ");
        a.findViewById(R.id.send).performClick();
        input.setText("你好世界");
        a.findViewById(R.id.send).performClick();
        TestSupport.waitFor("the reply", () -> TestSupport.texts(a).contains("收到：你好世界"));
        JSONArray ms = messages("g-dm-write");
        assertEquals(4, ms.length());
        assertEquals("收到：你好世界", ms.getJSONObject(3).getString("text"));
        assertEquals("", input.getText().toString() + TestSupport.toast());
    }

    /** Job: a picked file waits on the pending bar, can be dropped, and goes with the next message. */
    @Test public void attachesPickedFile() throws Exception {
        ChatActivity a = open("g-dm-write", "草稿已写好");
        LinearLayout bar = a.findViewById(R.id.pending_bar);
        pick(a, "content://files/notes.txt", new byte[3]);
        assertEquals("notes.txt · 3 B\n×\n", TestSupport.texts(bar));
        TestSupport.click(bar, "×", false);
        assertEquals(View.GONE, bar.getVisibility());
        pick(a, "content://files/notes.txt", "hello attachment".getBytes());
        pick(a, "content://files/big.bin", new byte[(int) ChatActivity.MAX_ATTACHMENT + 1]);
        assertEquals("附件过大", TestSupport.toast());
        assertEquals("notes.txt · 16 B\n×\n", TestSupport.texts(bar));
        a.findViewById(R.id.send).performClick();
        TestSupport.waitFor("the sent file", () -> bar.getVisibility() == View.GONE
                && TestSupport.texts(a.findViewById(R.id.list)).contains("📎 notes.txt · 16 B"));
        JSONObject att = messages("g-dm-write").getJSONObject(2).getJSONArray("attachments").getJSONObject(0);
        assertEquals("notes.txt 16", att.getString("name") + " " + att.getLong("size"));
    }

    /** Job: stop asks the desktop to stop the group's run, and no reply arrives. */
    @Test public void stopsTheRun() throws Exception {
        desktop.replyDelayMs = 60000;
        ChatActivity a = open("g-dm-write", "草稿已写好");
        ((EditText) a.findViewById(R.id.input)).setText("跑个任务");
        a.findViewById(R.id.send).performClick();
        View stop = a.findViewById(R.id.stop);
        TestSupport.waitFor("the run", () -> stop.getVisibility() == View.VISIBLE);
        stop.performClick();
        TestSupport.waitFor("the stop", () -> stop.getVisibility() == View.GONE);
        assertEquals("已请求停止", TestSupport.toast());
        JSONObject g = Bridge.I.group("g-dm-write").getJSONObject("group");
        assertEquals("idle", g.getJSONArray("members").getJSONObject(0).getString("status"));
        assertEquals(3, g.getJSONArray("messages").length());
    }

    /** Job: a command sent from the terminal raises an approval; the chat answers it. */
    @Test public void answersApprovalFromTerminal() throws Exception {
        ChatActivity a = open("g-proj", "建议给图片补上");
        a.findViewById(R.id.more).performClick();
        TestSupport.clickInDialog("终端");
        TerminalActivity t = TestSupport.next(a, TerminalActivity.class);
        t.findViewById(R.id.exec).performClick();
        AlertDialog d = (AlertDialog) TestSupport.dialog();
        editText(d.getWindow().getDecorView()).setText("ls");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the approval", () -> TestSupport.texts(a).contains("需要审批 · terminal\n请求执行命令：ls\n拒绝\n批准"));
        TestSupport.click(a, "批准");
        TestSupport.waitFor("the answer", () -> TestSupport.texts(a).contains("请求执行命令：ls\n已批准"));
        assertEquals("approved", messages("g-proj").getJSONObject(4).getString("status"));
        t.findViewById(R.id.refresh).performClick();
        TestSupport.waitFor("the record", () -> TestSupport.texts(t).contains("$ ls\n"));
        assertTrue(TestSupport.texts(t).contains(" · approved · exit 0\n(stand-in) ran: ls"));
    }

    /** Job: the menu offers project settings for a project group only, and the group's terminal. */
    @Test public void menuOpensSettingsAndTerminal() {
        ChatActivity p = open("g-proj", "建议给图片补上");
        p.findViewById(R.id.more).performClick();
        TestSupport.clickInDialog("项目设置");
        GroupSettingsActivity s = TestSupport.next(p, GroupSettingsActivity.class);
        TestSupport.waitFor("the settings", () -> TestSupport.texts(s).contains("网站项目"));
        ChatActivity dm = open("g-dm-write", "草稿已写好");
        dm.findViewById(R.id.more).performClick();
        assertFalse(TestSupport.texts(TestSupport.dialog().getWindow().getDecorView()).contains("项目设置"));
        TestSupport.clickInDialog("终端");
        TerminalActivity t = TestSupport.next(dm, TerminalActivity.class);
        TestSupport.waitFor("the terminal", () -> TestSupport.texts(t).contains("写作助手 · 终端\n1 个终端"));
    }

    /** Job: without the desktop, the history MainActivity cached shows, marked offline. */
    @Test public void showsCachedHistoryOffline() {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("the offline snapshot", () -> Bridge.I.offlineCacheAt() > 0);
        Bridge.I.stopEvents();
        desktop.close();
        ChatActivity a = open("g-proj", "离线缓存");
        assertTrue(TestSupport.texts(a).startsWith("网站项目\n离线缓存 · 无法连接电脑 · 代码助手、审阅助手\n"));
        assertTrue(TestSupport.texts(a).contains("建议给图片补上 alt 文本。"));
    }

    /** Rules: a group removed on the desktop closes its chat; an uncached group offline says so. */
    @Test public void removedOrUnreachableGroup() throws Exception {
        ChatActivity a = open("g-dm-write", "草稿已写好");
        Bridge.I.deleteGroup("g-dm-write");
        TestSupport.waitFor("the close", a::isFinishing);
        assertEquals("该群已被删除", TestSupport.toast());
        desktop.close();
        open("g-sort", "无法连接电脑");
    }

    private ActivityController<ChatActivity> chat(Intent intent) {
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private ChatActivity open(String groupId, String shows) {
        ChatActivity a = chat(new Intent(app, ChatActivity.class).putExtra("groupId", groupId)).get();
        TestSupport.waitFor(shows, () -> TestSupport.texts(a).contains(shows));
        return a;
    }

    private static JSONArray messages(String groupId) throws Exception {
        return Bridge.I.group(groupId).getJSONObject("group").getJSONArray("messages");
    }

    private static int sideOf(Activity a, String text) {
        View row = (View) TestSupport.find(a.getWindow().getDecorView(), text).getParent().getParent().getParent();
        return ((LinearLayout) row).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    private static void pick(ChatActivity a, String uri, byte[] bytes) {
        a.findViewById(R.id.attach).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
