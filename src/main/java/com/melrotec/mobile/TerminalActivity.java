/*
 * Shows a read-only view of one group's terminals and recent commands, and lets the user hand a
 * new command to that group's Agent. onCreate reads groupId and title from the launching intent,
 * wires the back, refresh and exec buttons, then calls load. load fetches the group's terminal
 * data through Bridge and passes the JSON object to render, which rebuilds the list as two cards
 * from terminalSection and commandSection; both use the shared card, sectionTitle and empty
 * helpers. showCommandDialog collects a command and execute sends it, reporting only by toast.
 */
package com.melrotec.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalActivity extends AppCompatActivity {
    /**
     * groupId addresses every Bridge call; status and list are looked up in onCreate and must be
     * set before load or render touch them.
     */
    private String groupId;
    private String title;
    private TextView status;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupStatusBar(this);
        setContentView(R.layout.activity_terminal);
        Bridge.I.init(this);
        groupId = getIntent().getStringExtra("groupId");
        title = getIntent().getStringExtra("title");
        // Without a groupId neither request can be addressed, so the screen closes; the return
        // also skips the view lookups and the first load.
        if (TextUtils.isEmpty(groupId)) { finish(); return; }
        status = findViewById(R.id.status);
        list = findViewById(R.id.list);
        ((TextView) findViewById(R.id.title)).setText(TextUtils.isEmpty(title) ? "终端输出" : title);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.refresh).setOnClickListener(v -> load());
        findViewById(R.id.exec).setOnClickListener(v -> showCommandDialog());
        load();
    }

    /**
     * Called from onCreate and the refresh button; on failure the status shows a read error and
     * the toast uses the exception message, or the same fallback text when the message is null.
     */
    private void load() {
        status.setText("读取中…");
        // Clear the old cards before fetching; render clears the list again before it appends.
        list.removeAllViews();
        Bridge.I.background(() -> Bridge.I.groupTerminal(groupId), new Bridge.Callback<JSONObject>() {
            @Override public void ok(JSONObject r) { render(r); }
            @Override public void fail(Exception e) {
                status.setText("读取失败");
                Ui.toast(TerminalActivity.this, e.getMessage() != null ? e.getMessage() : "读取失败");
            }
        });
    }

    private void showCommandDialog() {
        EditText input = new EditText(this);
        input.setHint("例如：git status");
        input.setSingleLine(true);
        int p = Ui.dp(this, 16);
        input.setPadding(p, p, p, p);
        new AlertDialog.Builder(this)
            .setTitle("发送命令")
            .setMessage("命令交给当前会话的 Agent 在其工作区执行，输出会回到群聊；不会直接键入桌面终端。")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送", (d, w) -> {
                // Trimmed first, so input of only spaces counts as empty and no request is sent.
                String command = input.getText().toString().trim();
                if (!command.isEmpty()) execute(command);
            })
            .show();
    }

    /**
     * Toasts once on sending and again on the outcome; the list is not reloaded here, so new
     * entries appear only after refresh is tapped.
     */
    private void execute(String command) {
        Ui.toast(this, "已发送，等待 Agent 执行…");
        Bridge.I.background(() -> Bridge.I.terminalExec(groupId, command), new Bridge.Callback<JSONObject>() {
            @Override public void ok(JSONObject r) { Ui.toast(TerminalActivity.this, "已交给 Agent 执行，输出会出现在群聊"); }
            @Override public void fail(Exception e) { Ui.toast(TerminalActivity.this, e.getMessage() == null ? "发送失败" : e.getMessage()); }
        });
    }

    private void render(JSONObject data) {
        JSONArray terminals = data.optJSONArray("terminals");
        JSONArray commands = data.optJSONArray("commands");
        // A missing array counts as 0, e.g. no "terminals" key and three commands gives a status
        // of 0 terminals and 3 commands; the counts include entries later skipped as non-objects.
        int tc = terminals == null ? 0 : terminals.length();
        int cc = commands == null ? 0 : commands.length();
        status.setText(tc + " 个终端 · " + cc + " 条最近命令（只读）");
        // Cleared again here, so that of two loads in flight only the last one's cards stay.
        list.removeAllViews();
        list.addView(terminalSection(terminals));
        list.addView(commandSection(commands));
    }

    private View terminalSection(JSONArray terminals) {
        LinearLayout card = card();
        // A null array gives an empty tail, so the title shows no count; an empty array shows "0"
        // followed by the placeholder.
        card.addView(sectionTitle("终端", terminals == null ? "" : String.valueOf(terminals.length())));
        if (terminals == null || terminals.length() == 0) { card.addView(empty("暂无终端")); return card; }
        for (int i = 0; i < terminals.length(); i++) {
            JSONObject t = terminals.optJSONObject(i);
            // Entries that are not JSON objects are skipped without a row.
            if (t == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            String shell = t.optString("shell", "");
            // isNull is true both for a missing key and for JSON null, so neither adds exit text;
            // exitCode 0 still gives " · exit 0".
            String exit = t.isNull("exitCode") ? "" : " · exit " + t.optInt("exitCode");
            // Labels the row by "title" when it is non-empty, else by "id"; e.g. title "", id
            // "t3", state "running" gives "t3  [running]".
            TextView head = Ui.text(this, t.optString(TextUtils.isEmpty(t.optString("title")) ? "id" : "title")
                + "  [" + t.optString("state") + exit + "]", 13, Ui.TEXT);
            head.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            row.addView(head);
            // The meta line is cwd, then the shell after a separator; it is added only when the
            // joined text is non-empty.
            String meta = TextUtils.isEmpty(t.optString("cwd")) ? "" : t.optString("cwd");
            meta += TextUtils.isEmpty(shell) ? "" : "  ·  " + shell;
            if (!TextUtils.isEmpty(meta)) {
                TextView m = Ui.text(this, meta, 10.5f, Ui.TEXT_SECONDARY);
                m.setPadding(0, Ui.dp(this, 3), 0, 0);
                row.addView(m);
            }
            card.addView(row);
        }
        return card;
    }

    private View commandSection(JSONArray commands) {
        LinearLayout card = card();
        card.addView(sectionTitle("最近命令", commands == null ? "" : String.valueOf(commands.length())));
        if (commands == null || commands.length() == 0) { card.addView(empty("暂无命令记录")); return card; }
        for (int i = 0; i < commands.length(); i++) {
            JSONObject c = commands.optJSONObject(i);
            if (c == null) continue;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            // Shown as a selectable "$ "-prefixed line so the command can be copied.
            TextView cmd = Ui.text(this, "$ " + c.optString("command", ""), 12, Ui.PRIMARY_DARK);
            cmd.setTypeface(Typeface.MONOSPACE);
            cmd.setTextIsSelectable(true);
            row.addView(cmd);
            String exit = c.isNull("exitCode") ? "" : " · exit " + c.optInt("exitCode");
            // optLong yields 0 when "at" is absent, and that 0 is passed to Ui.time as-is.
            TextView meta = Ui.text(this, Ui.time(c.optLong("at")) + " · " + c.optString("status", "") + exit, 10, Ui.TEXT_SECONDARY);
            meta.setPadding(0, Ui.dp(this, 3), 0, 0);
            row.addView(meta);
            String out = c.optString("output", "");
            if (!TextUtils.isEmpty(out)) {
                // Long output is cut to its first 1600 characters plus a newline and ellipsis; a
                // 2000-character output shows 1600 of them.
                if (out.length() > 1600) out = out.substring(0, 1600) + "\n…";
                TextView o = Ui.text(this, out, 10.5f, Ui.TEXT);
                o.setTypeface(Typeface.MONOSPACE);
                o.setTextIsSelectable(true);
                o.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
                o.setBackgroundColor(0xFFF2F6FA);
                o.setLineSpacing(Ui.dp(this, 1), 1f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = Ui.dp(this, 5);
                row.addView(o, lp);
            }
            card.addView(row);
            // Dividers go only between rows: with three commands, lines follow indexes 0 and 1 but
            // not 2.
            if (i < commands.length() - 1) {
                View line = new View(this);
                line.setBackgroundColor(0xFFEDF1F6);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));
                card.addView(line);
            }
        }
        return card;
    }

    /**
     * Builds the shared card container: vertical, card background, inner padding and side margins,
     * filling the list width.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 8));
        card.setLayoutParams(lp);
        return card;
    }
    /**
     * Appends the tail after two spaces only when it is non-empty, and bolds the text while
     * keeping its current typeface.
     */
    private TextView sectionTitle(String s, String tail) {
        TextView t = Ui.text(this, s + (TextUtils.isEmpty(tail) ? "" : "  " + tail), 14, Ui.TEXT);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }
    /**
     * Centred secondary-colour placeholder for a section with no entries.
     */
    private TextView empty(String s) {
        TextView t = Ui.text(this, s, 12, Ui.TEXT_SECONDARY);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
        return t;
    }
}
