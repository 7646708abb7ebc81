/*
 * Walks through each row of the main screen's more menu against a paired StandInDesktop. The rows
 * are network route, paired devices and reset, push channel, reconnect, switching computers, full
 * sync, theme, plug-ins, and the about screen with its update check. Each test opens a row with
 * more(), which taps the more button and picks the row by its text, then waits on toasts, dialogs
 * or Bridge.I state. Only the computer-switch test starts a second desktop. tearDown closes it and
 * resets the default night mode, so a stored theme does not leak into other tests. The helpers at
 * the end read dialog list items, pick a row by index and find the first EditText in a dialog.
 */
package com.melrotec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import desktop.StandInDesktop;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    private StandInDesktop desktop, second;

    @Before public void setUp() throws Exception {
        desktop = StandInDesktop.start(0, null);
        TestSupport.pair(desktop);
    }

    @After public void tearDown() {
        Bridge.I.stopEvents();
        desktop.close();
        if (second != null) second.close();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    /** 网络设置: shows the addresses and switches to the public address and back. */
    @Test public void networkSwitchesRoute() {
        MainActivity main = main();
        // The public address is learned from the desktop after connecting, so the test waits until
        // Bridge.I reports the same one before opening the dialog.
        TestSupport.waitFor("public address", () -> desktop.publicBase().equals(Bridge.I.publicBase()));
        more(main, "网络设置");
        String shown = TestSupport.texts(TestSupport.dialog().getWindow().getDecorView());
        // The dialog names the current route as the LAN one, then lists both the LAN and the
        // public address.
        assertTrue(shown, shown.contains("当前：" + desktop.base() + "（局域网）") && shown.contains("局域网：" + desktop.base())
                && shown.contains("外网：" + desktop.publicBase()));
        TestSupport.clickInDialog("使用外网地址");
        toast("已切换：" + desktop.publicBase());
        assertTrue(Bridge.I.usingPublic());
        assertEquals(desktop.publicBase(), Bridge.I.base());
        // While the public route is in use, the computer list still shows the saved LAN base for
        // this computer.
        more(main, "切换电脑");
        assertEquals("✓ Stand-in PC\n" + desktop.base() + "|＋ 添加电脑", items());
        ((AlertDialog) TestSupport.dialog()).dismiss();
        more(main, "网络设置");
        TestSupport.clickInDialog("使用局域网地址");
        toast("已切换：" + desktop.base());
        assertFalse(Bridge.I.usingPublic());
    }

    /** 网络设置 without a known public address refuses it; a hand-typed address is kept and falls back when unreachable. */
    @Test public void networkRefusesUnknownAndUnreachablePublic() {
        // With the desktop closed, no public address was ever learned, so choosing the public
        // route is refused at once.
        desktop.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        more(main, "网络设置");
        TestSupport.clickInDialog("使用外网地址");
        assertEquals("还没有获取到外网地址，请先在局域网下刷新一次", TestSupport.toast());
        more(main, "网络设置");
        TestSupport.clickInDialog("手动填写外网地址");
        // A trailing slash is typed, and the saved publicBase comes back without it.
        edit(TestSupport.dialog().getWindow().getDecorView()).setText(desktop.publicBase() + "/");
        positive();
        assertEquals(desktop.publicBase(), Bridge.I.publicBase());
        // The typed address stays saved even though the connection test fails; the route falls
        // back to the LAN base and usingPublic stays false.
        TestSupport.waitFor("failed test", () -> TestSupport.toast().startsWith("连接失败："));
        assertEquals(desktop.base(), Bridge.I.base());
        assertFalse(Bridge.I.usingPublic());
    }

    /** 配对设备: lists the devices; resetting keeps this phone paired under a new token and drops every old one. */
    @Test public void devicesResetKeepsThisPhone() throws Exception {
        // A second device is paired directly as "other phone", so the list should show two
        // devices; the first saved computer's token belongs to this phone.
        String other = Bridge.I.pair(desktop.base(), desktop.code(), "other phone").getString("token");
        String old = Bridge.I.savedComputers().getJSONObject(0).getString("token");
        MainActivity main = main();
        more(main, "配对设备");
        String shown = TestSupport.texts(await("已配对设备（2）").getWindow().getDecorView());
        // Each device line shows its name and an hh:mm time.
        assertTrue(shown, shown.matches("(?s).*• test phone  ·  \\d\\d:\\d\\d.*• other phone  ·  \\d\\d:\\d\\d.*"));
        // Two positive presses are needed to get through the reset.
        positive();
        positive();
        toast("已重置，所有设备需重新配对");
        String token = Bridge.I.savedComputers().getJSONObject(0).getString("token");
        assertNotEquals(old, token);
        // status() sends each token to /api/state: both old tokens are refused with 401, and only
        // the freshly saved one gets 200.
        assertEquals(401, status(old));
        assertEquals(401, status(other));
        assertEquals(200, status(token));
        // Only this phone remains registered after the reset.
        assertEquals(1, Bridge.I.devices().getJSONArray("devices").length());
    }

    /** 推送通道: shows the saved URL, saves a new one, and an empty one turns push off. */
    @Test public void pushChannelSavesAndTurnsOff() throws Exception {
        // The URL is saved before the screen opens, and the dialog is awaited until it shows that
        // URL.
        Bridge.I.setPushUrl("https://old.example/push");
        MainActivity main = main();
        more(main, "推送通道");
        edit(await("https://old.example/push").getWindow().getDecorView()).setText("https://new.example/push");
        positive();
        toast("推送通道已保存");
        assertEquals("https://new.example/push", Bridge.I.pushConfig().getString("url"));
        more(main, "推送通道");
        // An entry of one space turns push off and stores an empty url.
        edit(await("https://new.example/push").getWindow().getDecorView()).setText(" ");
        positive();
        toast("已关闭推送");
        assertEquals("", Bridge.I.pushConfig().getString("url"));
    }

    /** 重新连接: restarts the event stream and reloads the list. */
    @Test public void reconnectRestartsStreamAndRefreshes() throws Exception {
        MainActivity main = main();
        // The stream is stopped and a group is created while it is down, so the list can show that
        // group only after the reconnect reloads.
        Bridge.I.stopEvents();
        TestSupport.waitFor("link down", () -> !Bridge.I.isConnected());
        Bridge.I.createGroup("断线时新建的群", "", new JSONArray().put("a-code"), "a-code");
        more(main, "重新连接");
        TestSupport.waitFor("reconnected", () -> Bridge.I.isConnected() && TestSupport.texts(main).contains("断线时新建的群"));
    }

    /** 切换电脑: adds a second computer through ConnectActivity, switches between them, and the current one only toasts. */
    @Test public void computersAddAndSwitch() throws Exception {
        // A second desktop named Second PC is started for this test only, and tearDown closes it.
        second = StandInDesktop.start(0, 0, null, "Second PC");
        MainActivity main = main();
        more(main, "切换电脑");
        // The list shows the current computer with a check mark and its base, then the add row at
        // index 1.
        assertEquals("✓ Stand-in PC\n" + desktop.base() + "|＋ 添加电脑", items());
        pick(1);
        ConnectActivity connect = TestSupport.next(main, ConnectActivity.class);
        EditText host = connect.findViewById(R.id.host), port = connect.findViewById(R.id.port), code = connect.findViewById(R.id.code);
        // The add screen opens with an empty host and code and the port field set to 8788.
        assertEquals("|8788|", host.getText() + "|" + port.getText() + "|" + code.getText());
        // The host text carries the second desktop's port while the port field still holds 8788,
        // and pairing must reach the second desktop's base.
        host.setText(second.base().substring("http://".length()));
        code.setText(second.code());
        connect.findViewById(R.id.connect).performClick();
        TestSupport.waitFor("pairing", connect::isFinishing);
        MainActivity main2 = TestSupport.next(connect, MainActivity.class);
        assertEquals(second.base(), Bridge.I.base());
        Bridge.I.createGroup("二号机的群", "", new JSONArray().put("a-code"), "a-code");
        TestSupport.waitFor("second list", () -> TestSupport.texts(main2).contains("已连接 Second PC")
                && TestSupport.texts(main2).contains("二号机的群"));
        more(main2, "切换电脑");
        // Both computers are now saved, with the check mark moved to Second PC.
        assertEquals("Stand-in PC\n" + desktop.base() + "|✓ Second PC\n" + second.base() + "|＋ 添加电脑", items());
        // Picking the first entry switches back, and the list reloads to the first desktop's
        // groups without the second one's group.
        pick(0);
        assertEquals("已切换到 Stand-in PC", TestSupport.toast());
        assertEquals(desktop.base(), Bridge.I.base());
        TestSupport.waitFor("first list", () -> TestSupport.texts(main2).contains("网站项目")
                && !TestSupport.texts(main2).contains("二号机的群"));
        more(main2, "切换电脑");
        // Picking the computer already in use only toasts.
        pick(0);
        assertEquals("已经是当前电脑", TestSupport.toast());
    }

    /** 同步全部数据: the toast reports how many messages the desktop imported. */
    @Test public void syncAllReportsImported() throws Exception {
        MainActivity main = main();
        more(main, "同步全部数据");
        // The menu's sync reports 2 new messages, and a direct second call imports none.
        toast("同步完成，新增 2 条");
        assertEquals(0, Bridge.I.syncAll().getInt("imported"));
    }

    /** 外观主题: stores the picked mode and recreates the screen; the next start applies it. */
    @Test public void themeIsStoredAndApplied() {
        MainActivity main = main();
        more(main, "外观主题");
        // The current mode is shown ticked before the choice is made.
        assertTrue(TestSupport.texts(TestSupport.dialog().getWindow().getDecorView()).contains("✓ 浅色"));
        TestSupport.clickInDialog("始终使用 anywhere 深色主题");
        assertEquals("dark", ThemeManager.mode(main));
        // Idling lets the posted recreate run, which destroys this activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("recreated", main.isDestroyed());
        // The default night mode is reset first, so only the stored choice, applied by a new
        // MainActivity, can set it back to MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** 插件管理: lists the plug-ins and turns them on and off on the desktop. */
    @Test public void pluginsToggle() throws Exception {
        MainActivity main = main();
        more(main, "插件管理");
        PluginsActivity plugins = TestSupport.next(main, PluginsActivity.class);
        // Waits for the count line, then checks each plug-in's name, description and state in
        // order.
        TestSupport.waitFor("plug-ins", () -> TestSupport.texts(plugins).contains("2 个插件"));
        String shown = TestSupport.texts(plugins);
        assertTrue(shown, shown.contains("Git 工具\n查看提交历史和差异\n已启用\n网页搜索\n让智能体检索网页\n已停用"));
        // Clicking the disabled label turns web search on. After that both show as enabled, and
        // the first enabled label clicked next belongs to Git, which is why Git is the one turned
        // off.
        TestSupport.click(plugins, "已停用");
        TestSupport.waitFor("enabled", () -> TestSupport.toast().equals("已启用 网页搜索") && !TestSupport.texts(plugins).contains("已停用"));
        TestSupport.click(plugins, "已启用");
        toast("已停用 Git 工具");
        JSONArray list = Bridge.I.plugins().getJSONArray("plugins");
        // The desktop's final list has Git off and web search on.
        assertEquals("p-git false p-web true", list.getJSONObject(0).getString("id") + " " + list.getJSONObject(0).getBoolean("enabled")
                + " " + list.getJSONObject(1).getString("id") + " " + list.getJSONObject(1).getBoolean("enabled"));
    }

    /**
     * 关于: shows version and computer; 检查更新 reports a current version and downloads a newer one
     * once, and the download's end reaches the installer after the screen has gone.
     */
    @Test public void aboutAndUpdateCheck() {
        // The controller is kept so the screen can be destroyed later, while the download is still
        // under way.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = main(screen);
        more(main, "关于");
        String shown = TestSupport.texts(TestSupport.dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("v1.0.0 (1)") && shown.contains("电脑端：Stand-in PC"));
        TestSupport.clickInDialog("检查更新");
        // Equal versions only toast; raising clientVersion on the desktop makes the next check
        // start a download.
        toast("当前已是最新版本 v1.0.0（电脑端提供 v1.0.0）");
        desktop.clientVersion = "9.9.9";
        more(main, "关于");
        TestSupport.clickInDialog("检查更新");
        ShadowDownloadManager downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
        TestSupport.waitFor("download", () -> downloads.getRequestCount() == 1);
        // The package is fetched from the connected desktop's /download/app.apk.
        assertEquals(desktop.base() + "/download/app.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
        Dialog progress = TestSupport.dialog();
        // Destroying the screen must also close the progress dialog.
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // A completion broadcast for download id 0 arrives after the screen is gone; it must still
        // be handled, and here it is reported as a failed download.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        toast("更新包下载失败");
        // Opening the main screen again must not start a second download, so the request count
        // stays at 1.
        main();
        assertEquals(1, downloads.getRequestCount());
    }

    /** Version rules of the update check. */
    @Test public void isNewerRules() {
        // Versions compare part by part as numbers, so 1.10 is newer than 1.9. 1.2 and 1.2.0 count
        // as equal. 3-beta is newer than 2.9 but not newer than 3, and null on either side is
        // never newer.
        assertTrue(UpdateManager.isNewer("1.10", "1.9"));
        assertFalse(UpdateManager.isNewer("1.9", "1.10"));
        assertFalse(UpdateManager.isNewer("1.2", "1.2.0") || UpdateManager.isNewer("1.2.0", "1.2"));
        assertTrue(UpdateManager.isNewer("3-beta", "2.9"));
        assertFalse(UpdateManager.isNewer("3-beta", "3") || UpdateManager.isNewer(null, "1") || UpdateManager.isNewer("2", null));
    }

    private static MainActivity main() {
        return main(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private static MainActivity main(ActivityController<MainActivity> screen) {
        MainActivity main = screen.get();
        // Connected here means the stream is up, the state is cached, and the status text shows
        // the connected label.
        TestSupport.waitFor("connected", () -> Bridge.I.isConnected() && Bridge.I.cachedState() != null && TestSupport.texts(main).contains("已连接"));
        return main;
    }

    private static void more(MainActivity main, String row) {
        main.findViewById(R.id.more).performClick();
        TestSupport.clickInDialog(row);
    }

    private static Dialog await(String text) {
        // Polls the latest dialog until it is showing and holds the given text, so dialogs whose
        // text arrives later are waited for.
        TestSupport.waitFor(text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && TestSupport.find(d.getWindow().getDecorView(), text) != null;
        });
        return TestSupport.dialog();
    }

    private static void toast(String text) {
        TestSupport.waitFor(text, () -> TestSupport.toast().equals(text));
    }

    private static void positive() {
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String items() {
        ListView list = ((AlertDialog) TestSupport.dialog()).getListView();
        StringBuilder out = new StringBuilder();
        // Items are joined with | and nothing in front, so two items a and b give a|b.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(i == 0 ? "" : "|").append(list.getAdapter().getItem(i));
        return out.toString();
    }

    private static void pick(int index) {
        shadowOf(((AlertDialog) TestSupport.dialog()).getListView()).performItemClick(index);
    }

    private static EditText edit(View view) {
        // Depth-first search returning the first EditText, checking a parent before its children
        // in child order; it returns null when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private int status(String token) throws Exception {
        // The token goes in the query string, and the status code alone shows whether the desktop
        // accepts it.
        HttpURLConnection c = (HttpURLConnection) new URL(desktop.base() + "/api/state?token=" + token).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            // disconnect runs in finally, so the connection is dropped even when getResponseCode
            // throws.
            c.disconnect();
        }
    }
}
