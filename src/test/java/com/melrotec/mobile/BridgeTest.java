package com.melrotec.mobile;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import desktop.StandInDesktop;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private StandInDesktop desktop;

    @Before public void setUp() throws Exception { desktop = StandInDesktop.start(0, null); TestSupport.pair(desktop); }
    @After public void tearDown() { Bridge.I.stopEvents(); desktop.close(); }

    /** Bridge: a non-2xx answer throws an IOException carrying the server's error text. */
    @Test public void errorAnswersThrowServerText() {
        assertEquals("配对码错误", assertThrows(IOException.class, () -> Bridge.I.pair(desktop.base(), "x", "p")).getMessage());
        assertEquals("群不存在", assertThrows(IOException.class, () -> Bridge.I.group("nope")).getMessage());
        assertEquals("该智能体不可用，无法私聊", assertThrows(IOException.class, () -> Bridge.I.openDm("a-old")).getMessage());
    }

    /** Bridge: switchTo keeps the current base for an unreachable or unpaired address, and uses the public one. */
    @Test public void switchToTestsAddressFirst() throws Exception {
        StandInDesktop other = StandInDesktop.start(0, null);
        assertEquals("未配对或令牌已失效", assertThrows(IOException.class, () -> Bridge.I.switchTo(other.base())).getMessage());
        other.close();
        assertThrows(IOException.class, () -> Bridge.I.switchTo(other.base()));
        assertEquals(desktop.base(), Bridge.I.base());
        Bridge.I.savePublicBase(Bridge.I.state().getJSONObject("server").getString("publicUrl"));
        assertFalse(Bridge.I.usingPublic());
        Bridge.I.switchTo(desktop.publicBase());
        assertTrue(Bridge.I.usingPublic());
        assertEquals(desktop.publicBase(), Bridge.I.base());
    }

    /** Bridge: each paired computer keeps its own token, and switchComputer moves between them. */
    @Test public void savedComputersKeepOwnTokens() throws Exception {
        StandInDesktop second = StandInDesktop.start(0, 0, null, "Second PC");
        try {
            JSONObject r = Bridge.I.pair(second.base(), second.code(), "p");
            Bridge.I.saveSession(second.base(), r.getString("token"), r.getString("deviceId"), "Second PC");
            JSONArray saved = Bridge.I.savedComputers();
            assertEquals(2, saved.length());
            assertNotEquals(saved.getJSONObject(0).getString("token"), saved.getJSONObject(1).getString("token"));
            assertEquals("Second PC", Bridge.I.state().getJSONObject("server").getString("host"));
            assertTrue(Bridge.I.switchComputer(desktop.base()));
            assertEquals("Stand-in PC", Bridge.I.computerName());
            assertEquals("Stand-in PC", Bridge.I.state().getJSONObject("server").getString("host"));
            assertFalse(Bridge.I.switchComputer(second.publicBase()));
            assertEquals(desktop.base(), Bridge.I.base());
        } finally {
            second.close();
        }
    }

    /** Bridge: init with a new Application reloads the state that one has stored. */
    @Test public void initWithNewApplicationReloads() throws Exception {
        Bridge.I.init(new OtherApp("-empty"));
        assertFalse(Bridge.I.paired());
        assertEquals(0, Bridge.I.savedComputers().length());
        Bridge.I.init(new OtherApp(""));
        assertTrue(Bridge.I.paired());
        assertEquals(desktop.base(), Bridge.I.base());
        assertEquals(4, Bridge.I.state().getJSONArray("agents").length());
    }

    private static final class OtherApp extends Application {
        private final String suffix;

        OtherApp(String suffix) {
            this.suffix = suffix;
            attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        }

        @Override public Context getApplicationContext() { return this; }

        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(name + suffix, mode);
        }
    }
}
