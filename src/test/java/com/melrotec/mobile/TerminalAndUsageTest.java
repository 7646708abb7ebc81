/*
 * Robolectric tests for TerminalActivity and UsageActivity. Each one starts a fresh
 * StandInDesktop, pairs Bridge.I with it, and stops events and closes the desktop afterwards. The
 * terminal test drives the command dialog and then checks the command the desktop recorded. The
 * usage test opens the screen from the more menu and compares its counters with Bridge.I.usage().
 * Setup does not start the event stream, so the terminal list is brought up to date by pressing
 * refresh.
 */
package com.melrotec.mobile;

import static com.melrotec.mobile.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
public class TerminalAndUsageTest {
    private StandInDesktop desktop;

    @Before public void setUp() throws Exception { desktop = StandInDesktop.start(0, null); pair(desktop); }
    @After public void tearDown() { Bridge.I.stopEvents(); desktop.close(); }

    /** Job: the terminal screen lists the group's terminals and commands; 发送 records a command, a blank one sends nothing. */
    @Test public void terminalSendsCommand() throws Exception {
        TerminalActivity t = Robolectric.buildActivity(TerminalActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TerminalActivity.class).putExtra("groupId", "g-proj")).setup().get();
        // "g-proj" is expected to have one terminal and no commands before anything is sent.
        waitFor("terminal", () -> texts(t).contains("1 个终端 · 0 条最近命令"));
        String cwd = Bridge.I.group("g-proj").getJSONObject("group").getString("cwd");
        // The cwd is read from the desktop rather than written out, so the expected row follows
        // whatever path the desktop gives the group.
        assertTrue(texts(t), texts(t).contains("shell  [idle]\n" + cwd + "  ·  bash\n"));
        send(t, "  ");
        // toast() returns "" when no toast was ever shown, so this proves the blank command sent
        // nothing and showed no toast.
        assertEquals("", toast());
        send(t, "git status");
        waitFor("sent", () -> toast().equals("已交给 Agent 执行，输出会出现在群聊"));
        // The sent command should be the first entry in the desktop's command list for the group.
        assertEquals("git status", Bridge.I.groupTerminal("g-proj").getJSONArray("commands").getJSONObject(0).getString("command"));
        t.findViewById(R.id.refresh).performClick();
        waitFor("listed", () -> texts(t).contains("1 条最近命令") && texts(t).contains("$ git status\n"));
    }

    /** Job: 账号与用量 shows the desktop's counters and the signed-out account; no platform address only toasts. */
    @Test public void usageFromMoreMenu() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.more).performClick();
        clickInDialog("账号与用量");
        UsageActivity u = next(main, UsageActivity.class);
        // "未绑定" on the account state shows the data has loaded with no account signed in.
        waitFor("usage", () -> text(u, R.id.account_state).equals("未绑定"));
        JSONObject n = Bridge.I.usage().getJSONObject("usage");
        // All four counters are joined into one string, so any mismatch shows every value at once.
        assertEquals(n.getInt("sessions") + " " + n.getInt("messages") + " " + n.getInt("todayMessages") + " " + n.getInt("running"),
                text(u, R.id.usage_sessions) + " " + text(u, R.id.usage_messages) + " " + text(u, R.id.usage_today) + " " + text(u, R.id.usage_running));
        assertEquals("未绑定账号 —", text(u, R.id.account_name) + " " + text(u, R.id.balance));
        u.findViewById(R.id.platform_button).performClick();
        // The desktop gives no platform address here, so pressing the button only shows a toast.
        assertEquals("电脑端没有返回平台用量地址", toast());
    }

    private static String text(UsageActivity u, int id) {
        return ((TextView) u.findViewById(id)).getText().toString();
    }

    /**
     * Opens the exec dialog, types into its first EditText and presses the positive button.
     */
    private static void send(TerminalActivity t, String command) {
        t.findViewById(R.id.exec).performClick();
        AlertDialog d = (AlertDialog) dialog();
        edit(d.getWindow().getDecorView()).setText(command);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click handler, and any toast it shows, has run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first EditText under the view; returns null if there is none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
