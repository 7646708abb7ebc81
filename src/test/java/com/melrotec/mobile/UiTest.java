/*
 * Checks, on the JVM through Robolectric, the static helpers of Ui that classify, shorten and
 * render chat text, and Models.Group.from, which builds a group from desktop JSON. Each test
 * compares the results for fixed inputs with literal strings, spans or colours, so a change to one
 * of those rules fails here and names the input.
 */
package com.melrotec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android classes these calls need, such as Color and the span types, so
 * the tests run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    /** Chat bubbles: each kind of message text gets its kind and label. */
    @Test
    public void messageKinds() {
        // Each row is {text, kind, label}, and the text doubles as the assertion message. The rows
        // pin the edges: a command followed by a blank line is normal, a URL is a link only when
        // it is the whole text, a lone fence is markdown, and null is normal with no label.
        String[][] cases = {
                {"```\n{\"a\":1}\n```", "code", "代码"}, {"```", "markdown", "富文本"},
                {"$ ls -la", "command", ""}, {"$ ls\n\nmore", "normal", ""},
                {" {\"a\":1} ", "json", "JSON"}, {"diff --git a/x b/x", "diff", "Diff"},
                {"https://x.io/a?b=1", "link", "链接"}, {"see https://x.io", "normal", ""},
                {"> one\n\n> two", "quote", "引用"}, {"text\n| a | b |", "table", "表格"},
                {"## Title", "markdown", "富文本"}, {"1. first", "markdown", "富文本"},
                {"hello", "normal", ""}, {null, "normal", ""}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], Ui.messageKind(c[0]));
            assertEquals(c[0], c[2], Ui.kindLabel(c[0]));
        }
    }

    /** Link previews and attachment sizes: first URL, its host, size units. */
    @Test
    public void urlsAndSizes() {
        // The parentheses around the address are not kept, and text without a URL gives an empty
        // string rather than null.
        assertEquals("https://x.io/p?q=1", Ui.firstUrl("see (https://x.io/p?q=1) now"));
        assertEquals("", Ui.firstUrl("no link"));
        assertEquals("x.io", Ui.hostOf("https://x.io/p"));
        assertEquals("not a url", Ui.hostOf("not a url"));
        // Negative sizes print as zero. Below 1024 the unit is bytes; above it one decimal is
        // kept, so 1536 / 1024 gives "1.5 KB".
        assertEquals("0 B", Ui.size(-1));
        assertEquals("1023 B", Ui.size(1023));
        assertEquals("1.5 KB", Ui.size(1536));
        assertEquals("1.0 MB", Ui.size(1024 * 1024));
        // A name whose hash is Integer.MIN_VALUE still gets a colour, the same as "ab" keeps its fifth.
        assertEquals(Color.parseColor("#F4B740"), Ui.colorFor("ab"));
        // Zero is the int value of a fully transparent colour, so a name must not map to it.
        assertNotEquals(0, Ui.colorFor("polygenelubricants"));
    }

    /** Chat bubbles: markdown renders headings, bullets, links and code, dropping fences. */
    @Test
    public void markdown() {
        // The expected text shows the heading mark, link syntax, backticks and fence lines
        // removed, and "- " turned into a bullet.
        Spanned s = (Spanned) Ui.markdown("# Title\n- item\nsee [docs](https://d.io) and `code`\n```\nx = 1\n```");
        assertEquals("Title\n• item\nsee docs and code\nx = 1", s.toString());
        // "Title" covers 0 to 5, so the bold span must stop before the newline.
        StyleSpan bold = s.getSpans(0, 5, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(5, s.getSpanEnd(bold));
        URLSpan link = s.getSpans(0, s.length(), URLSpan.class)[0];
        assertEquals("https://d.io", link.getURL());
        assertEquals("docs", s.subSequence(s.getSpanStart(link), s.getSpanEnd(link)).toString());
        // One span for the inline code and one for the fenced block, in that order.
        TypefaceSpan[] code = s.getSpans(0, s.length(), TypefaceSpan.class);
        assertEquals(2, code.length);
        assertEquals("code", s.subSequence(s.getSpanStart(code[0]), s.getSpanEnd(code[0])).toString());
        assertEquals("x = 1", s.subSequence(s.getSpanStart(code[1]), s.getSpanEnd(code[1])).toString());
        // A bare address ends before the punctuation and full-width text that follow it.
        Spanned links = (Spanned) Ui.markdown("见 https://x.io/a，然后登录。Or https://y.io/b.");
        URLSpan[] urls = links.getSpans(0, links.length(), URLSpan.class);
        assertEquals("https://x.io/a https://y.io/b", urls[0].getURL() + " " + urls[1].getURL());
        assertEquals("https://x.io/a", Ui.firstUrl("see https://x.io/a, then"));
    }

    /** Groups from the desktop: lead, member names and activity fall back sensibly. */
    @Test
    public void groupFallbacks() throws Exception {
        // The lead "gone" names no member, and the group has no name or kind.
        Models.Group g = Models.Group.from(new JSONObject("{\"id\":\"g\",\"lead\":\"gone\",\"members\":["
                + "{\"id\":\"a1\",\"activity\":null},{\"id\":\"a2\",\"preset\":\"p2\"},{\"id\":\"a3\",\"name\":\"N\"}]}"));
        // An unknown lead falls back to the first member. A member's name falls back to its
        // preset, then its id, and a null activity becomes empty.
        assertEquals("a1", g.leadMember().id);
        assertEquals("a1", g.members.get(0).name);
        assertEquals("", g.members.get(0).activity);
        assertEquals("p2", g.members.get(1).name);
        assertEquals("N", g.members.get(2).name);
        assertEquals("未命名", g.name);
        assertEquals("project", g.kind);
        // A group without members has no lead rather than an error.
        assertNull(Models.Group.from(new JSONObject("{\"id\":\"e\"}")).leadMember());
    }
}
