/*
 * Drives the pairing screen against a StandInDesktop that expects code 123456, and checks whether
 * the shared Bridge.I ends up paired and which screen follows. Each test fills the host, port and
 * code fields through connect() and taps connect. Because pairing finishes asynchronously, the
 * outcome is polled for. The event stream and the desktop are shut down after every test.
 */
package com.melrotec.mobile;

import static com.melrotec.mobile.TestSupport.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import desktop.StandInDesktop;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    private StandInDesktop desktop;
    private String port;
    private ConnectActivity screen;

    @Before public void setUp() {
        desktop = StandInDesktop.start(0, "123456");
        // The desktop is started with port 0, so the port it really got is read back from its base
        // URL and typed into every form.
        port = String.valueOf(URI.create(desktop.base()).getPort());
    }

    @After public void tearDown() { Bridge.I.stopEvents(); desktop.close(); }

    private void connect(String host, String code) {
        // The activity is built once per test and then reused, so repeated connect() calls type
        // into the same form; the bad-input test depends on this to read one status line across
        // several attempts.
        if (screen == null) screen = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.host)).setText(host);
        ((EditText) screen.findViewById(R.id.port)).setText(port);
        ((EditText) screen.findViewById(R.id.code)).setText(code);
        screen.findViewById(R.id.connect).performClick();
    }

    /** Pair: host, port and the right code open the main screen, paired, showing the computer's name. */
    @Test public void rightCodePairsAndOpensMain() {
        connect("127.0.0.1", "123456");
        // The connect screen finishes only after pairing succeeds, so that is polled for before
        // the next started activity is checked to be MainActivity.
        waitFor("pairing", screen::isFinishing);
        MainActivity main = next(screen, MainActivity.class);
        assertTrue(Bridge.I.paired());
        waitFor("name", () -> texts(main).contains("已连接 Stand-in PC"));
    }

    /** Pair: an empty host or a code not 6 long is refused before any request; a wrong code shows the server's error. */
    @Test public void badInputRefusedAndWrongCodeShowsError() {
        connect("", "123456");
        assertEquals("请填写电脑地址", toast());
        connect("127.0.0.1", "12345");
        assertEquals("配对码是 6 位数字", toast());
        TextView status = screen.findViewById(R.id.status);
        assertEquals("请先在电脑上打开桥接页面，确认地址与配对码", status.getText().toString());
        // The two refused attempts left no draft code behind, which shows they were stopped before
        // reaching the desktop.
        assertEquals("", Bridge.I.draftCode());
        connect("127.0.0.1", "654321");
        waitFor("error", () -> status.getText().toString().startsWith("连接失败：配对码错误"));
        assertFalse(Bridge.I.paired());
    }

    /** Pair: the pairing link asks to confirm, then pairs. */
    @Test public void pairingLinkConfirmsAndPairs() {
        Uri uri = Uri.parse("dshmobile://pair?host=127.0.0.1&port=" + port + "&code=123456");
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // A pairing link in the start intent does not pair at once: it shows a confirm dialog
        // naming the host and port, and only the positive button pairs.
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("是否与 127.0.0.1（端口 " + port + "） 配对？"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("pairing", a::isFinishing);
        next(a, MainActivity.class);
        assertEquals(desktop.base(), Bridge.I.base());
    }
}
