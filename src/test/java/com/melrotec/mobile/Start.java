/*
 * Runs the app by the path a pairing link takes: it builds a ConnectActivity intent with host,
 * port and code extras, prints the confirm dialog's texts, and accepts it. It then waits until the
 * activity either finishes or shows a connection failure. On success it opens MainActivity, waits
 * for the desktop's cached state and the connected text, then clicks each tab in turn and prints
 * what that tab shows. Host, port and code come from system properties or from a StandInDesktop
 * started here.
 */
package com.melrotec.mobile;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import desktop.StandInDesktop;

/**
 * Starts the app under Robolectric, its host here: pairs through ConnectActivity's own link extras
 * (host, port, code) and prints what each tab of the main screen shows. Without -Dhost it starts the
 * stand-in desktop in-process. Left out of the test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String host = System.getProperty("host", "");
        // The port default of 8788 applies only when a host is given; otherwise it is replaced
        // below.
        String port = System.getProperty("port", "8788");
        String code = System.getProperty("code", "");
        if (host.isEmpty()) {
            StandInDesktop desktop = StandInDesktop.start(0, null);
            // The desktop's base URI supplies the host and the port it actually bound to.
            URI base = URI.create(desktop.base());
            host = base.getHost();
            port = String.valueOf(base.getPort());
            code = desktop.code();
        }
        Intent link = new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)
                .putExtra("host", host).putExtra("port", port).putExtra("code", code);
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, link).setup().get();
        System.out.println("== " + TestSupport.texts(TestSupport.dialog().getWindow().getDecorView()));
        ((AlertDialog) TestSupport.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Either outcome ends the wait: a finishing activity means pairing succeeded, and "连接失败"
        // means it failed.
        TestSupport.waitFor("pairing", () -> connect.isFinishing() || TestSupport.texts(connect).contains("连接失败"));
        if (!connect.isFinishing()) {
            System.out.println(TestSupport.texts(connect));
            // On failure the screen's texts are printed and the run ends without failing.
            return;
        }
        MainActivity main = TestSupport.next(connect, MainActivity.class);
        TestSupport.waitFor("the desktop's state", () -> Bridge.I.cachedState() != null && TestSupport.texts(main).contains("已连接"));
        String[] tabs = {"消息", "联系人", "工作区"};
        int[] ids = {R.id.tabMessages, R.id.tabContacts, R.id.tabWorkspaces};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(ids[i]).performClick();
            // The condition is always true, so this just idles the main looper for 50 ms, letting
            // the new tab draw before it is printed.
            TestSupport.waitFor("tab", () -> true);
            System.out.println("==== " + tabs[i] + " ====\n" + TestSupport.texts(main));
        }
    }
}
