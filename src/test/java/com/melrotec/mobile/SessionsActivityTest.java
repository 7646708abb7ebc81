/*
 * Robolectric tests that drive the workspaces tab of MainActivity and SessionsActivity against a
 * StandInDesktop running in the same JVM. Before each test, a fresh desktop is started, Bridge.I
 * is paired with it, and the event stream is started, and the test waits until the link reports
 * connected. After each test, the events are stopped and the desktop is closed. Each test acts
 * through visible text with TestSupport helpers, then checks both the screen and the desktop's own
 * data, read back through Bridge.I. Bridge.I is one shared instance, so this setup and teardown
 * keep each test separate from the last.
 */
package com.melrotec.mobile;

import static com.melrotec.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import desktop.StandInDesktop;

@RunWith(RobolectricTestRunner.class)
public class SessionsActivityTest {
    private StandInDesktop desktop;

    @Before public void setUp() throws Exception {
        desktop = StandInDesktop.start(0, null);
        pair(desktop);
        // The permission is granted before any activity is built, so code that checks for it finds
        // it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A one-element array lets the listener lambda write the flag. `|=` keeps it true once any
        // connected link is reported, even if a later call passes false.
        boolean[] up = {false};
        Bridge.I.addListener(new Bridge.Listener() {
            @Override public void onLink(boolean c) { up[0] |= c; }
            @Override public void onEvent(JSONObject e) {}
        });
        Bridge.I.startEvents();
        // Tests below count on live events for rows that change after an action, so setup blocks
        // here. waitFor fails after 10 s if the link never comes up.
        waitFor("link", () -> up[0]);
    }

    @After public void tearDown() { Bridge.I.stopEvents(); desktop.close(); }

    /** Workspaces tab: rows from state.workspaces; a tap opens the workspace's session list. */
    @Test public void workspaceRowsOpenSessionList() {
        MainActivity main = workspacesTab();
        // These strings come from the desktop's workspace data, so if that data changes, these
        // counts change with it.
        assertTrue(texts(main).contains("桌面端工作区 · 2"));
        assertTrue(texts(main).contains("7 个会话"));
        click(main, "website");
        // next() skips started intents that have no component, then builds the SessionsActivity
        // from the intent it finds.
        SessionsActivity s = next(main, SessionsActivity.class);
        assertEquals("ws-site", s.getIntent().getStringExtra("workspaceId"));
        // The list loads asynchronously, so the test waits for both the title and a known row
        // instead of asserting once.
        waitFor("sessions", () -> texts(s).contains("website · 会话") && texts(s).contains("首页改版"));
    }

    /** Workspaces tab: the long-press sheet creates a session (opens its chat) or prefills group creation. */
    @Test public void workspaceSheetCreatesSessionOrGroup() throws Exception {
        MainActivity main = workspacesTab();
        // The long-press climbs from the row text to its nearest long-clickable ancestor, which
        // opens the row's sheet.
        click(main.getWindow().getDecorView(), "desk-app", true);
        clickInDialog("新建会话");
        Intent chat = started(main, ChatActivity.class);
        JSONObject g = Bridge.I.group(chat.getStringExtra("groupId")).getJSONObject("group");
        assertEquals("ws-app", g.getString("workspaceId"));
        // The list has 7 sessions before this, so the one just created makes 8.
        assertEquals(8, Bridge.I.workspaceSessions("ws-app").getJSONArray("sessions").length());
        // dialog() returns the latest dialog, so after this second long-press the new sheet is the
        // one clicked.
        click(main.getWindow().getDecorView(), "desk-app", true);
        clickInDialog("自定义建群");
        Intent create = started(main, CreateGroupActivity.class);
        assertEquals("desk-app", create.getStringExtra("name"));
        // The desktop shares this JVM, so its workspace path is built from the same user.home read
        // here.
        assertEquals(System.getProperty("user.home") + "/projects/desk-app", create.getStringExtra("cwd"));
    }

    /** Workspaces tab: choosing the tab syncs the default workspace, which creates its group. */
    @Test public void choosingTabSyncsDefaultWorkspace() throws Exception {
        workspacesTab();
        waitFor("toast", () -> toast().equals("已自动建立默认群「desk-app」"));
        // The first entry in state.workspaces is expected to be the default one, and its groupId
        // should name the group the toast reported.
        String id = Bridge.I.state().getJSONArray("workspaces").getJSONObject(0).getString("groupId");
        assertEquals("desk-app", Bridge.I.group(id).getJSONObject("group").getString("name"));
    }

    /** Session list: labels, fold past 5 rows and the show-hidden toggle. */
    @Test public void sessionListLabelsFoldAndHidden() {
        SessionsActivity s = sessions();
        String t = texts(s);
        // The header counts 7 sessions, 2 of them hidden and 1 running. texts() puts one view per
        // line, so "\n执行中\n" matches only a view whose whole text is that word, not the header.
        assertTrue(t, t.contains("7 个会话 · 已隐身 2 个 · 执行中 1 个") && t.contains("\n执行中\n"));
        // With the 2 hidden sessions left out, 7 − 2 = 5 rows remain. That does not pass the fold
        // at 5, so no expand link appears. label() reads the text beside the title in the same
        // row.
        assertTrue(t, label(s, "重构登录流程").startsWith("置顶 · 主会话") && !t.contains("旧实验") && !t.contains("展开全部"));
        click(s, "显示隐身会话（2）");
        // Showing hidden sessions brings the list to 7 rows, more than 5, so the fold hides "旧实验
        // B" until the list is expanded.
        assertFalse(texts(s).contains("旧实验 B"));
        click(s, "展开全部 7 个会话");
        assertTrue(label(s, "旧实验 B").startsWith("已隐身"));
        assertTrue(texts(s).contains("隐藏隐身会话（2）"));
    }

    /** Session list: a tap on a root session that isn't main makes it main and opens its chat. */
    @Test public void tapRootSessionMakesItMainAndOpensChat() throws Exception {
        SessionsActivity s = sessions();
        // Cleared first, so the assertion below proves this tap is what set the static field.
        ChatActivity.nextGroupId = null;
        click(s, "修复列表排序");
        assertEquals("g-sort", started(s, ChatActivity.class).getStringExtra("groupId"));
        assertEquals("g-sort", ChatActivity.nextGroupId);
        // The group is also written to the "dsh_mobile" preferences as pendingGroupId.
        assertEquals("g-sort", s.getSharedPreferences("dsh_mobile", 0).getString("pendingGroupId", ""));
        assertEquals("s-sort", Bridge.I.workspaceSessions("ws-app").getString("mainSessionId"));
        assertTrue(label(s, "修复列表排序").contains("主会话"));
    }

    /** Session list: a session without a group gets one, and its chat opens. */
    @Test public void sessionWithoutGroupGetsOne() throws Exception {
        SessionsActivity s = sessions();
        click(s, "探索：离线缓存");
        String id = started(s, ChatActivity.class).getStringExtra("groupId");
        // session() reads fresh from the desktop, so this checks that the desktop now links
        // s-cache to the group of the chat that opened.
        assertEquals(id, session("s-cache").getString("groupId"));
    }

    /** Session list: the + button creates a session and opens its chat. */
    @Test public void addButtonCreatesSession() throws Exception {
        SessionsActivity s = sessions();
        s.findViewById(R.id.add).performClick();
        String id = started(s, ChatActivity.class).getStringExtra("groupId");
        // The new row appears only after the list reloads, so the test waits for both the new
        // count and the new name.
        waitFor("new row", () -> texts(s).contains("8 个会话") && texts(s).contains("新会话"));
        assertEquals("新会话", Bridge.I.group(id).getJSONObject("group").getString("name"));
    }

    /** Session sheet: pin, hide, unpin (the row goes) and unhide. */
    @Test public void sheetPinsAndHides() throws Exception {
        SessionsActivity s = sessions();
        sheet(s, "升级依赖", "置顶会话");
        waitFor("pinned", () -> label(s, "升级依赖").startsWith("置顶"));
        sheet(s, "升级依赖", "隐身（不删除）");
        // While still pinned, the hidden session stays in the list with a hidden label.
        waitFor("hidden", () -> label(s, "升级依赖").contains("已隐身"));
        sheet(s, "升级依赖", "取消置顶");
        // After unpinning, the row is hidden and not pinned, so it drops out while hidden sessions
        // are not shown.
        waitFor("gone", () -> find(s.getWindow().getDecorView(), "升级依赖") == null);
        assertTrue(session("s-deps").getBoolean("hidden") && !session("s-deps").getBoolean("pinned"));
        // The hidden count is now 3: the 2 at the start plus s-deps.
        click(s, "显示隐身会话（3）");
        sheet(s, "升级依赖", "取消隐身");
        waitFor("shown", () -> texts(s).contains("已隐身 2 个"));
        assertFalse(session("s-deps").getBoolean("hidden"));
    }

    /** Session sheet: 终止任务 asks, then the desktop stops the running task. */
    @Test public void sheetStopsRunningTask() throws Exception {
        SessionsActivity s = sessions();
        sheet(s, "修复列表排序", "终止任务");
        // The stop runs only after the positive button of the confirming AlertDialog is pressed.
        confirm();
        waitFor("stopped", () -> !texts(s).contains("执行中"));
        assertFalse(session("s-sort").getBoolean("running"));
    }

    /** Session sheet: 删除会话 asks, then the desktop deletes the session. */
    @Test public void sheetDeletesSession() throws Exception {
        SessionsActivity s = sessions();
        sheet(s, "升级依赖", "删除会话");
        confirm();
        waitFor("deleted", () -> texts(s).contains("6 个会话") && !texts(s).contains("升级依赖"));
        assertNull(session("s-deps"));
    }

    /** Session list: with the desktop unreachable, the cached list shows with its offline note. */
    @Test public void offlineShowsCachedList() {
        // Loading once while online leaves a local cache of ws-app. The desktop is then closed and
        // the events stopped, so the new activity can only show that cache.
        sessions().finish();
        desktop.close();
        Bridge.I.stopEvents();
        SessionsActivity s = Robolectric.buildActivity(SessionsActivity.class, intent("ws-app")).setup().get();
        assertTrue(texts(s), texts(s).contains("离线缓存") && texts(s).contains("修复列表排序"));
        // ws-site was never loaded in this test, so there is no cache to fall back on.
        SessionsActivity none = Robolectric.buildActivity(SessionsActivity.class, intent("ws-site")).setup().get();
        assertTrue(texts(none).contains("本机还没有这个工作区的会话缓存"));
    }

    /** Desktop refusals show the desktop's error: no chat opens, a list that can't load says so. */
    @Test public void desktopErrorsShow() throws Exception {
        SessionsActivity s = sessions();
        // The session is deleted directly on the desktop, so the screen still shows the row and
        // the tap reaches a desktop that refuses it.
        Bridge.I.deleteSession("s-deps");
        click(s, "升级依赖");
        waitFor("error", () -> toast().equals("会话不存在"));
        assertNull(shadowOf(s).getNextStartedActivity());
        // The desktop knows no workspace by this id, so the load fails, and both the screen and
        // the toast say so.
        SessionsActivity gone = Robolectric.buildActivity(SessionsActivity.class, intent("ws-gone")).setup().get();
        waitFor("failure", () -> texts(gone).contains("读取失败") && toast().equals("工作区不存在"));
    }

    /**
     * Builds MainActivity, switches to the workspaces tab and waits until the "website" row has
     * loaded.
     */
    private static MainActivity workspacesTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabWorkspaces).performClick();
        waitFor("workspaces", () -> texts(main).contains("website"));
        return main;
    }

    /**
     * The title extra is always "desk-app", whatever workspace id is passed.
     */
    private static Intent intent(String ws) {
        return new Intent(RuntimeEnvironment.getApplication(), SessionsActivity.class)
                .putExtra("workspaceId", ws).putExtra("title", "desk-app");
    }

    private static SessionsActivity sessions() {
        SessionsActivity s = Robolectric.buildActivity(SessionsActivity.class, intent("ws-app")).setup().get();
        // The test waits for "已同步" so that the list comes from the desktop rather than only from
        // the cache.
        waitFor("sessions", () -> texts(s).contains("已同步"));
        return s;
    }

    private static JSONObject session(String id) throws Exception {
        JSONArray all = Bridge.I.workspaceSessions("ws-app").getJSONArray("sessions");
        // A linear scan of the workspace's sessions; returns null when no session has that id, as
        // after a delete.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    private static String label(Activity a, String title) {
        TextView name = find(a.getWindow().getDecorView(), title);
        // Expects the row's title and label to share a parent, with the label as child 1. Returns
        // "" when no visible view shows the title.
        return name == null ? "" : ((TextView) ((ViewGroup) name.getParent()).getChildAt(1)).getText().toString();
    }

    /**
     * Long-presses the row to open its sheet, then taps the action in the dialog shown last.
     */
    private static void sheet(Activity a, String row, String action) {
        click(a.getWindow().getDecorView(), row, true);
        clickInDialog(action);
    }

    private static void confirm() {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Unlike next(), this neither skips intents without a component nor builds the activity. It
     * only polls until some activity has started, then checks its class.
     */
    private static Intent started(Activity from, Class<?> type) {
        Intent[] it = {null};
        // The one-element array lets the lambda keep the intent it pulled off the queue, since
        // each getNextStartedActivity call removes one.
        waitFor(type.getSimpleName(), () -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), it[0].getComponent().getClassName());
        return it[0];
    }
}
