package com.melrotec.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import desktop.StandInDesktop;

/** Shared steps of the Robolectric tests: pairing with the stand-in, waiting, reading screens. */
final class TestSupport {
    private TestSupport() {}

    /** Pairs Bridge with the stand-in desktop as ConnectActivity would after a successful pair. */
    static void pair(StandInDesktop desktop) throws Exception {
        Bridge.I.init(RuntimeEnvironment.getApplication());
        JSONObject r = Bridge.I.pair(desktop.base(), desktop.code(), "test phone");
        Bridge.I.saveSession(desktop.base(), r.getString("token"), r.optString("deviceId"),
                r.getJSONObject("server").optString("host"));
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible texts under a view, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t.length() > 0) out.append(t).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The first visible TextView whose text contains the given text, or null. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks (or long-clicks) the nearest clickable view around the text. */
    static void click(View root, String text, boolean longClick) {
        TextView found = find(root, text);
        if (found == null) throw new AssertionError("no view shows \"" + text + "\" in:\n" + texts(root));
        View target = found;
        while (target != null && !(longClick ? target.isLongClickable() : target.isClickable())) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) throw new AssertionError("\"" + text + "\" is not clickable");
        if (longClick) target.performLongClick(); else target.performClick();
    }

    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text, false);
    }

    /** The dialog or sheet shown last. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) throw new AssertionError("no dialog");
        return d;
    }

    /** Taps the row or button that shows the text in the dialog shown last. */
    static void clickInDialog(String text) {
        click(dialog().getWindow().getDecorView(), text, false);
    }

    /** The text of the toast shown last (Ui.toast puts it on a custom view). */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return "";
        if (toast.getView() instanceof TextView) return ((TextView) toast.getView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The notification permission request MainActivity makes has no component: passed over.
        while (intent != null && intent.getComponent() == null) intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
