/*
 * Stores one avatar string per seed in a private SharedPreferences file and draws it into
 * rounded-square FrameLayout tiles. avatar() builds a tile, renders it, registers it in BINDINGS
 * through a weak reference, and on tap opens AvatarEditActivity when its context is an Activity.
 * saveImage copies a picked image into the app's avatars directory and returns an "i:" value for
 * storage. notifyChanged re-renders every registered tile that is still alive, so all tiles for a
 * seed pick up a new value. render chooses photo, solid-colour or gradient badge from the value's
 * prefix, and falls back to the badge when the photo cannot be decoded.
 */
package com.melrotec.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-identity avatar storage (SharedPreferences, keyed by a seed) plus the
 * shared renderer.
 *
 * Stored value formats:
 *   ""                      → default gradient badge (initial on gradient)
 *   "c:<#RRGGBB>"           → solid-colour badge (initial on solid colour)
 *   "e:<text>"              → custom label on gradient
 *   "i:<absolute file path>"→ custom photo inside the internal avatars/ dir
 */
public final class AvatarStore {
    private static final String PREFS = "dsh_avatars";
    /**
     * Each seed's value lives under this prefix plus the seed, so seed "abc" uses key
     * "avatar_abc".
     */
    private static final String KEY = "avatar_";

    /**
     * Gradient pairs for badges without a "c:" value; render picks one by the seed text's hash, so
     * a given seed always gets the same pair.
     */
    private static final int[][] GRADIENTS = {
            {0xFFFF9A6C, 0xFFFF6C9B}, {0xFF6C8CFF, 0xFF9B6CFF}, {0xFF3FCFC0, 0xFF3C9BE8},
            {0xFFF6B850, 0xFFF07C58}, {0xFF8B7CF6, 0xFFC86CD0}, {0xFF5B7CFA, 0xFF7EA8FF},
            {0xFF34D399, 0xFF0EA5E9}, {0xFFF472B6, 0xFFFB923C}};
    /**
     * colors() returns this array itself, not a copy.
     */
    private static final int[] COLORS = {
            0xFF5B7CFA, 0xFF9B6CFF, 0xFFFF6C9B, 0xFF23C08A, 0xFFF4B740, 0xFFEB5A8C,
            0xFF4C8DFF, 0xFF8B5CF6, 0xFFEF4444, 0xFF0EA5E9, 0xFF10B981, 0xFF64748B};

    /**
     * Guarded by its own monitor in bind and notifyChanged. Entries hold tiles weakly and are
     * removed only when notifyChanged finds a collected view.
     */
    private static final List<Binding> BINDINGS = new ArrayList<>();

    private AvatarStore() {
    }

    static int[] colors() {
        return COLORS;
    }

    static String get(Context c, String seed) {
        // A null or empty seed reads as "", the default badge, without touching preferences; an
        // unknown key also yields "".
        if (seed == null || seed.isEmpty()) return "";
        return prefs(c).getString(KEY + seed, "");
    }

    static void save(Context c, String seed, String value) {
        // Null or empty seeds are ignored; apply() updates memory at once and writes to disk
        // asynchronously.
        if (seed == null || seed.isEmpty()) return;
        prefs(c).edit().putString(KEY + seed, value).apply();
    }

    /** Clears the custom avatar. */
    static void reset(Context c, String seed) {
        if (seed == null || seed.isEmpty()) return;
        prefs(c).edit().remove(KEY + seed).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------- avatar view ----------

    /** Rounded-square avatar tile that follows the shared avatar choice and
     *  opens the editor on tap. */
    public static FrameLayout avatar(Context c, String name, String seed, int dp) {
        FrameLayout f = new FrameLayout(c);
        int px = Ui.dp(c, dp);
        f.setLayoutParams(new FrameLayout.LayoutParams(px, px));
        // Children are clipped to the view outline, which by default comes from the background
        // drawable, so the rounded GradientDrawable set in render also rounds the label.
        f.setClipToOutline(true);
        bind(f, name, seed, dp, true);
        f.setOnClickListener(v -> {
            // Only an Activity context can start the editor; with any other context a tap does
            // nothing.
            if (c instanceof Activity) startEditor((Activity) c, name, seed);
        });
        return f;
    }

    /** Registers this tile so a later editor save refreshes it in place. */
    private static void bind(FrameLayout f, String name, String seed, int dp, boolean track) {
        // The tile is drawn before it is registered; with track false it is drawn once and never
        // refreshed by notifyChanged.
        render(f, name, seed, dp);
        if (track) synchronized (BINDINGS) {
            BINDINGS.add(new Binding(f, name, seed, dp));
        }
    }

    /** Renders the tile from the stored avatar value. */
    static void render(FrameLayout f, String name, String seed, int dp) {
        // Clearing first lets repeated renders replace the previous photo or label instead of
        // stacking views.
        f.removeAllViews();
        int px = Ui.dp(f.getContext(), dp);
        String value = get(f.getContext(), seed);
        // Colour key is the seed, or the name when the seed is null or empty.
        int solidColor = Ui.colorFor(seed == null || seed.isEmpty() ? name : seed);
        if (value.startsWith("i:")) {
            // Everything after "i:" is the file path; the photo is decoded near the tile's pixel
            // size.
            Bitmap bitmap = decode(new File(value.substring(2)), px);
            if (bitmap != null) {
                RoundedImageView avatar = new RoundedImageView(f.getContext());
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.setImageBitmap(bitmap);
                f.addView(avatar, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return;
            }
            // Image file missing/unreadable — fall through to the badge.
        }
        // An unparsable colour keeps the colorFor value instead of failing.
        if (value.startsWith("c:")) solidColor = parseColor(value.substring(2), solidColor);
        // An "e:" value supplies the label; a bare "e:" gives an empty label, which the next line
        // replaces with the name's initial.
        String label = value.startsWith("e:") ? value.substring(2) : Ui.initial(name);
        if (label.isEmpty()) label = Ui.initial(name);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        if (value.startsWith("c:")) {
            bg.setColors(new int[]{solidColor, solidColor});
        } else {
            String seedText = seed == null || seed.isEmpty() ? name : seed;
            int hash = seedText == null ? 0 : seedText.hashCode();
            // floorMod keeps negative hashes in range where % would go negative: a hash of -7
            // gives floorMod(-7, 8) = 1, the second pair.
            bg.setColors(GRADIENTS[Math.floorMod(hash, GRADIENTS.length)]);
        }
        bg.setOrientation(GradientDrawable.Orientation.TL_BR);
        // Corner radius is 30% of the tile size, the same ratio RoundedImageView uses. A 40dp tile
        // gets a 12dp radius.
        bg.setCornerRadius(Ui.dp(f.getContext(), dp * 0.3f));
        f.setBackground(bg);
        TextView t = new TextView(f.getContext());
        t.setText(label);
        t.setTextColor(Color.WHITE);
        // Smaller tiles get smaller text: 38dp gives 15, 40dp gives 19.
        t.setTextSize(dp <= 38 ? 15f : 19f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        f.addView(t, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static int parseColor(String hex, int fallback) {
        try {
            // Accepts the hex with or without "#", so "5B7CFA" and "#5B7CFA" both parse;
            // Color.parseColor throws IllegalArgumentException on bad input.
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Decodes a stored avatar photo, downsampled to roughly the tile size. */
    private static Bitmap decode(File f, int px) {
        // A missing or non-regular file returns null, which makes render draw the badge.
        if (f == null || !f.isFile()) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass fills only outWidth and outHeight, allocating no pixels.
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            int sample = 1;
            // Doubles while both sides stay above twice the tile size. For px 120 and a 1000x800
            // image: sample 2 (500x400), then 4 (250x200); 200 is not above 240, so it stops at 4.
            while (bounds.outWidth / sample > px * 2 && bounds.outHeight / sample > px * 2) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (Throwable err) {
            return null;
        }
    }

    /**
     * Remembers the arguments of one tracked render so notifyChanged can repeat it exactly; the
     * view is held weakly.
     */
    private static final class Binding {
        final WeakReference<FrameLayout> view;
        final String name;
        final String seed;
        final int dp;

        Binding(FrameLayout view, String name, String seed, int dp) {
            this.view = new WeakReference<>(view);
            this.name = name;
            this.seed = seed;
            this.dp = dp;
        }
    }

    // ---------- editor ----------

    static void startEditor(Activity a, String name, String seed) {
        Intent intent = new Intent(a, AvatarEditActivity.class);
        intent.putExtra("name", name);
        // Name and seed travel as the "name" and "seed" extras.
        intent.putExtra("seed", seed);
        a.startActivity(intent);
    }

    /** Copies the gallery image into app-internal storage and returns the
     *  "i:<path>" value (or "" on failure). */
    static String saveImage(Context c, String seed, Uri uri) {
        try {
            File dir = new File(c.getFilesDir(), "avatars");
            if (!dir.exists() && !dir.mkdirs()) return "";
            // The file name comes from the seed's hash, so saving again for one seed writes the
            // same file; a null seed throws here and returns "".
            File out = new File(dir, "avatar-" + Math.abs(seed.hashCode()) + ".img");
            // Both streams are closed on every path, a failed read or write included.
            try (InputStream in = c.getContentResolver().openInputStream(uri);
                 FileOutputStream os = in == null ? null : new FileOutputStream(out)) {
                if (in == null) return "";
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                // The absolute path is what render later strips from "i:" and decodes.
                return "i:" + out.getAbsolutePath();
            }
        } catch (Throwable err) {
            return "";
        }
    }

    /** Re-renders every live bound tile and drops the collected ones; called after a save. */
    static void notifyChanged() {
        synchronized (BINDINGS) {
            // Walking backwards lets remove(i) drop an entry without shifting the ones not yet
            // visited.
            for (int i = BINDINGS.size() - 1; i >= 0; i--) {
                Binding b = BINDINGS.get(i);
                FrameLayout f = b.view.get();
                if (f == null) {
                    BINDINGS.remove(i);
                    continue;
                }
                // render reads the stored value again, so every tile shows the latest save.
                render(f, b.name, b.seed, b.dp);
            }
        }
    }

    /** ImageView clipped to the tile's rounded-square shape. */
    static final class RoundedImageView extends ImageView {
        private final Path clip = new Path();

        RoundedImageView(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            // 30% of the shorter side, the same ratio as the badge's corner radius.
            float r = Math.min(w, h) * 0.3f;
            clip.reset();
            clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
            // Saving and restoring keeps the clip from affecting anything drawn after this view.
            int saved = canvas.save();
            canvas.clipPath(clip);
            super.onDraw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
