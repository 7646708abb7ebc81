/*
 * Checks the main screen and background notifications against a paired StandInDesktop. It covers
 * the three tabs drawn from desktop state, the offline cache shown when the desktop is down, list
 * refresh and notifications from live events, and per-group message caching. Notifications are
 * read back from Robolectric's NotificationManager shadow as title-and-text lines.
 * ChatActivity.visibleGroupId is a static that marks the group on screen; tests set it to keep
 * that group's events from notifying, and tearDown clears it so it does not carry into the next
 * test.
 */
package com.melrotec.mobile;

import static com.melrotec.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;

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
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDesktop desktop;

    @Before public void setUp() throws Exception {
        desktop = StandInDesktop.start(0, null);
        // With replyDelayMs at 0, the desktop's replies to sent messages come without a wait, so
        // the reply-driven waits finish quickly.
        desktop.replyDelayMs = 0;
        // Granted up front so that posting notifications is not blocked by the runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        pair(desktop);
    }

    @After public void tearDown() {
        ChatActivity.visibleGroupId = null;
        Bridge.I.stopEvents();
        desktop.close();
    }

    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both the cached state and a live stream, because tests either read the drawn
        // list or depend on events arriving.
        waitFor("state and stream", () -> Bridge.I.cachedState() != null && Bridge.I.isConnected());
        return main;
    }

    private static String list(MainActivity main) { return texts(main.findViewById(R.id.messagesList)); }

    private String notes() {
        StringBuilder out = new StringBuilder();
        // Each posted notification becomes one "title: text" line, so tests can match it with
        // contains.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return out.toString();
    }

    /** Main screen: the three tabs show the desktop's state; a workspace-bound project group stays off the list. */
    @Test public void tabsShowDesktopState() throws Exception {
        // Syncing workspace ws-site gives it a bound group, which the chats list must leave out.
        Bridge.I.syncWorkspace("ws-site", null);
        MainActivity main = open();
        // A row puts the name, the unread count and the last message with its sender prefix each
        // on its own line.
        assertTrue(list(main).contains("网站项目\n1\n电脑端：改动没问题"));
        assertTrue(list(main).contains("写作助手\n  单聊"));
        assertFalse(list(main).contains("website"));
        main.findViewById(R.id.tabContacts).performClick();
        assertTrue(texts(main).contains("AGENTS · 4\n"));
        assertTrue(texts(main).contains("审阅助手\n检查改动并提出意见"));
        main.findViewById(R.id.tabWorkspaces).performClick();
        assertTrue(texts(main).contains("桌面端工作区 · 2\n"));
        // The workspace path is built from user.home, so it follows the machine the test runs on.
        assertTrue(texts(main).contains("website\n" + System.getProperty("user.home") + "/projects/website\n2 个会话"));
    }

    /** Main screen: offline, the cached state is painted (newest first, hidden and workspace-bound groups skipped) with the offline subtitle. */
    @Test public void offlineShowsCachedState() throws Exception {
        // Five cached groups have different updatedAt values. Hidden c and workspace-bound project
        // d must be dropped, while dm e stays even though it also has a workspaceId.
        Bridge.I.cacheState(new JSONObject("{groups:["
            + "{id:'a',kind:'project',name:'旧项目',updatedAt:1000},{id:'b',kind:'project',name:'新项目',updatedAt:3000},"
            + "{id:'c',kind:'project',name:'隐藏群',hidden:true,updatedAt:4000},"
            + "{id:'d',kind:'project',name:'工作区群',workspaceId:'w',updatedAt:5000},"
            + "{id:'e',kind:'dm',name:'单聊群',workspaceId:'w',updatedAt:2000}],"
            + "agents:[{id:'x',name:'缓存助手'}],workspaces:[{id:'w',title:'缓存工作区',path:'/p'}]}"));
        // Closing the desktop before the screen starts forces the offline path.
        desktop.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("offline", () -> toast().equals("网络不可用，显示离线缓存"));
        // Lines of a single character are removed, so the order check sees only the longer row
        // text.
        String rows = list(main).replaceAll("(?m)^.\n", "");
        // Expected order is newest first: b at 3000, e at 2000, a at 1000.
        assertTrue(rows, rows.matches("(?s)新项目\n.*单聊群\n.*旧项目\n.*"));
        assertFalse(rows.contains("隐藏群") || rows.contains("工作区群"));
        assertTrue(texts(main).contains("离线缓存 · 最后同步"));
        assertTrue(texts(main.findViewById(R.id.contactsList)).contains("缓存助手"));
        assertTrue(texts(main.findViewById(R.id.workspacesList)).contains("缓存工作区"));
    }

    /** Live events: a desktop change refreshes the list; a reply or approval off screen notifies, the group on screen doesn't. */
    @Test public void desktopChangesRefreshAndNotify() throws Exception {
        MainActivity main = open();
        // With the dm group marked visible, its reply must not notify, while the project group's
        // reply and approval must.
        ChatActivity.visibleGroupId = "g-dm-write";
        Bridge.I.sendMessage("g-dm-write", "在看", null);
        Bridge.I.sendMessage("g-proj", "你好", null);
        waitFor("refresh", () -> list(main).contains("网站项目\n2\n电脑端：收到：你好"));
        waitFor("reply note", () -> notes().contains("网站项目 · Agent: 收到：你好"));
        // A terminal command makes the desktop ask for approval, which arrives as its own
        // notification.
        Bridge.I.terminalExec("g-proj", "ls");
        waitFor("approval note", () -> notes().contains("网站项目 · 需要审批: 执行命令：ls"));
        assertFalse(notes().contains("在看"));
    }

    /** Live events: BridgeService notifies a reply or approval in a group that is not on screen. */
    @Test public void serviceNotifiesOffScreenGroups() throws Exception {
        // Only the service is created, with no activity, so these notifications come from
        // BridgeService's own handling of the stream.
        Robolectric.buildService(BridgeService.class).create();
        waitFor("stream", Bridge.I::isConnected);
        ChatActivity.visibleGroupId = "g-dm-write";
        Bridge.I.sendMessage("g-dm-write", "在看", null);
        Bridge.I.sendMessage("g-proj", "你好", null);
        waitFor("reply note", () -> notes().contains("代码助手: 收到：你好"));
        Bridge.I.terminalExec("g-proj", "ls");
        waitFor("approval note", () -> notes().contains("需要审批: 执行命令：ls"));
        assertFalse(notes().contains("在看"));
    }

    /** Offline history: after a refresh each group is cached with its messages. */
    @Test public void refreshCachesOfflineHistory() throws Exception {
        open();
        // offlineCacheAt turns positive once a refresh has written the cache; the group is then
        // read from the cache rather than from the desktop.
        waitFor("offline cache", () -> Bridge.I.offlineCacheAt() > 0);
        JSONArray messages = Bridge.I.cachedGroup("g-proj").getJSONObject("group").getJSONArray("messages");
        // g-proj's cached copy holds all four messages, and the third keeps its text.
        assertEquals(4, messages.length());
        assertEquals("审阅一下刚才的改动", messages.getJSONObject(2).getString("text"));
    }

    /** Delete a project group from its long-press sheet and the confirm dialog. */
    @Test public void deleteGroupFromSheet() throws Exception {
        MainActivity main = open();
        click(main.getWindow().getDecorView(), "网站项目", true);
        // Deleting asks for confirmation in a second dialog. The row goes away only after the
        // positive button, and the desktop state then no longer lists g-proj.
        clickInDialog("删除项目群");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("row gone", () -> !list(main).contains("网站项目"));
        assertFalse(Bridge.I.state().getJSONArray("groups").toString().contains("g-proj"));
    }

    /** Direct chat: an agent row opens ChatActivity on the dm group; a broken agent is refused before any request. */
    @Test public void agentRowOpensDirectChat() throws Exception {
        MainActivity main = open();
        main.findViewById(R.id.tabContacts).performClick();
        click(main, "旧版助手");
        // The broken legacy agent is refused with a toast, and no activity is started.
        assertEquals("该预设当前不可用", toast());
        assertNull(shadowOf(main).peekNextStartedActivity());
        click(main, "审阅助手");
        // Opening the direct chat waits on the desktop, so the started activity is polled for.
        waitFor("chat", () -> shadowOf(main).peekNextStartedActivity() != null);
        ChatActivity chat = next(main, ChatActivity.class);
        // Calling openDm again for the same agent must give the same group id that the chat was
        // opened with.
        JSONObject dm = Bridge.I.openDm("a-review").getJSONObject("group");
        assertEquals(dm.getString("id"), chat.getIntent().getStringExtra("groupId"));
        assertEquals("dm", dm.getString("kind"));
    }
}
