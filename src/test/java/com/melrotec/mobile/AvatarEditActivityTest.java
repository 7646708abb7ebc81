package com.melrotec.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AvatarEditActivityTest {
    private Activity host;
    private FrameLayout tile;
    private AvatarEditActivity editor;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        tile = AvatarStore.avatar(host, "alice", "seed-1", 40);
        tile.performClick();
        editor = TestSupport.next(host, AvatarEditActivity.class);
        assertEquals("alice", editor.getIntent().getStringExtra("name"));
    }

    /** Avatar editor: a picked colour is stored and every live tile of the seed shows it. */
    @Test
    public void pickColour() {
        FrameLayout other = AvatarStore.avatar(host, "alice", "seed-1", 30);
        ViewGroup swatches = (ViewGroup) first(editor.getWindow().getDecorView(), HorizontalScrollView.class).getChildAt(0);
        swatches.getChildAt(3).performClick();
        assertEquals("c:#23C08A", AvatarStore.get(editor, "seed-1"));
        assertArrayEquals(new int[]{0xFF23C08A, 0xFF23C08A}, colors(tile));
        assertArrayEquals(new int[]{0xFF23C08A, 0xFF23C08A}, colors(other));
        assertEquals("A", label(tile));
    }

    /** Avatar editor: a short label is stored and shown; an empty one shows the initial. */
    @Test
    public void setLabel() {
        EditText field = first(editor.getWindow().getDecorView(), EditText.class);
        field.setText(" Hi ");
        TestSupport.click(editor, "使用文字");
        assertEquals("e:Hi", AvatarStore.get(editor, "seed-1"));
        assertEquals("Hi", label(tile));
        field.setText("");
        TestSupport.click(editor, "使用文字");
        assertEquals("e:", AvatarStore.get(editor, "seed-1"));
        assertEquals("A", label(tile));
    }

    /** Avatar editor: a chosen photo is copied into files/avatars/ and the tile shows it. */
    @Test
    public void choosePhoto() throws Exception {
        TestSupport.click(editor, "选择照片");
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        String value = AvatarStore.get(editor, "seed-1");
        assertTrue(value.startsWith("i:"));
        File saved = new File(value.substring(2));
        assertEquals(new File(editor.getFilesDir(), "avatars"), saved.getParentFile());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(saved.toPath()));
        assertTrue(tile.getChildAt(0) instanceof ImageView);
    }

    /** Avatar editor: reset brings back the default gradient badge with the initial. */
    @Test
    public void reset() {
        int[] gradient = colors(tile);
        ((ViewGroup) first(editor.getWindow().getDecorView(), HorizontalScrollView.class).getChildAt(0)).getChildAt(0).performClick();
        TestSupport.click(editor, "恢复默认");
        assertEquals("", AvatarStore.get(editor, "seed-1"));
        assertArrayEquals(gradient, colors(tile));
        assertNotEquals(gradient[0], gradient[1]);
        assertEquals("A", label(tile));
    }

    private static int[] colors(FrameLayout f) {
        return ((GradientDrawable) f.getBackground()).getColors();
    }

    private static String label(FrameLayout f) {
        return ((TextView) f.getChildAt(0)).getText().toString();
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
