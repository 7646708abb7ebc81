/*
 * Lets the user rename a project group, change its working directory and lead, add or remove
 * members, and delete it, all through background calls on Bridge.I. onCreate reads the groupId
 * extra and calls load. load fetches the group and the global state together, fills group, cwd and
 * selectedLead, and rebuilds both lists. cwd and selectedLead hold unsaved edits until save sends
 * them, and each successful save, add or remove calls load again so the screen shows the server's
 * copy. busy stops save and delete from starting a second request while one is running.
 */
package com.melrotec.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 项目群设置——名称、工作目录、成员、负责人。 */
public class GroupSettingsActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to recognise the directory picker's reply.
     */
    private static final int REQUEST_DIR = 31;

    private String groupId;
    /**
     * Last group parsed from the server; null until the first load succeeds, which save checks
     * before doing anything.
     */
    private Models.Group group;
    /**
     * Working directory waiting to be saved; copied from group.cwd on each load and changed only
     * after the user confirms a newly picked directory.
     */
    private String cwd = "";
    /**
     * Member id chosen in the lead list; load resets it to group.lead, so an unsaved choice is
     * lost whenever load runs.
     */
    private String selectedLead = "";
    /**
     * True while a save or delete request is running; their ok and fail callbacks both clear it.
     */
    private boolean busy;

    private EditText nameField;
    private TextView cwdView;
    private LinearLayout leadsView;
    private LinearLayout membersView;
    /**
     * Agents from the global state that are not flagged broken; addMember offers the ones not
     * already in the group.
     */
    private final List<Models.Agent> allAgents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupStatusBar(this);
        setContentView(R.layout.activity_group_settings);
        Bridge.I.init(this);

        groupId = getIntent().getStringExtra("groupId");
        // Without a group id there is nothing to load, so the screen closes at once.
        if (TextUtils.isEmpty(groupId)) { finish(); return; }

        nameField = findViewById(R.id.name);
        cwdView = findViewById(R.id.cwd);
        leadsView = findViewById(R.id.leads);
        membersView = findViewById(R.id.members);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.browse).setOnClickListener(v -> pickDirectory());
        findViewById(R.id.save).setOnClickListener(v -> save());
        findViewById(R.id.delete).setOnClickListener(v -> confirmDelete());
        findViewById(R.id.addMember).setOnClickListener(v -> addMember());
        load();
    }

    private void load() {
        // Both requests run in one background task and come back as a two-element array: index 0
        // is the group response and index 1 is the state holding the agents list.
        Bridge.I.background(
                () -> new JSONObject[]{ Bridge.I.group(groupId), Bridge.I.state() },
                new Bridge.Callback<JSONObject[]>() {
                    @Override public void ok(JSONObject[] results) {
                        JSONObject g = results[0].optJSONObject("group");
                        // A response without a group object leaves nothing to edit, so the screen
                        // closes instead of showing empty fields.
                        if (g == null) { finish(); return; }
                        group = Models.Group.from(g);
                        // Copying the server's values back here discards any unsaved directory or
                        // lead choice.
                        cwd = group.cwd;
                        selectedLead = group.lead;
                        nameField.setText(group.name);
                        cwdView.setText(group.cwd);
                        // Cleared first so that repeated loads do not duplicate agents.
                        allAgents.clear();
                        JSONArray agents = results[1].optJSONArray("agents");
                        if (agents != null) {
                            for (int i = 0; i < agents.length(); i++) {
                                JSONObject a = agents.optJSONObject(i);
                                if (a == null) continue;
                                Models.Agent agent = Models.Agent.from(a);
                                // Broken agents are dropped here, so they never appear as add
                                // candidates.
                                if (!agent.broken) allAgents.add(agent);
                            }
                        }
                        renderLeads();
                        renderMembers();
                    }
                    @Override public void fail(Exception e) {
                        // Falls back to a fixed message when the exception has none, then closes,
                        // since nothing usable was loaded.
                        Ui.toast(GroupSettingsActivity.this, e.getMessage() == null ? "加载失败" : e.getMessage());
                        finish();
                    }
                });
    }

    /** 负责人单选。 */
    private void renderLeads() {
        leadsView.removeAllViews();
        for (Models.Member m : group.members) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 9));
            // The filled dot marks selectedLead; if that id matches no member, every row shows the
            // hollow dot.
            TextView dot = Ui.text(this, m.id.equals(selectedLead) ? "●" : "○", 15,
                    m.id.equals(selectedLead) ? Ui.PRIMARY : Ui.TEXT_SECONDARY);
            dot.setWidth(Ui.dp(this, 26));
            row.addView(dot);
            row.addView(Ui.avatar(this, m.name, m.id, 30));
            TextView name = Ui.text(this, m.name, 14, Ui.TEXT);
            // Zero width with weight 1 lets the name fill whatever row width is left after the dot
            // and avatar.
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameLp.leftMargin = Ui.dp(this, 9);
            name.setLayoutParams(nameLp);
            row.addView(name);
            // Tapping a row only changes the local choice and redraws the list; save is what sends
            // the lead to the server.
            row.setOnClickListener(v -> { selectedLead = m.id; renderLeads(); });
            leadsView.addView(row);
        }
    }

    /** 成员行：移除按钮。只剩一个成员时不显示移除按钮。 */
    private void renderMembers() {
        membersView.removeAllViews();
        for (Models.Member m : group.members) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
            row.addView(Ui.avatar(this, m.name, m.id, 30));
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            colLp.leftMargin = Ui.dp(this, 9);
            col.setLayoutParams(colLp);
            TextView name = Ui.text(this, m.name, 13.5f, Ui.TEXT);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            col.addView(name);
            TextView desc = Ui.text(this, m.description, 10.5f, Ui.TEXT_SECONDARY);
            desc.setSingleLine(true);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(desc);
            row.addView(col);
            // With a single member the remove button is left out, so the last member cannot be
            // removed from this list.
            if (group.members.size() > 1) {
                TextView remove = Ui.text(this, "移除", 11.5f, Ui.DANGER);
                remove.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
                remove.setOnClickListener(v -> removeMember(m));
                row.addView(remove);
            }
            membersView.addView(row);
        }
    }

    private void pickDirectory() {
        Intent intent = new Intent(this, DirPickerActivity.class);
        // Passes the pending cwd so the picker can start there; the choice comes back through
        // onActivityResult.
        intent.putExtra("path", cwd);
        startActivityForResult(intent, REQUEST_DIR);
    }

    private void save() {
        // Ignores taps while a request is running or before the first load has produced a group.
        if (busy || group == null) return;
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) { Ui.toast(this, "项目名称不能为空"); return; }
        if (TextUtils.isEmpty(cwd)) { Ui.toast(this, "请选择工作目录"); return; }
        busy = true;
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("正在保存…");
        progress.setCancelable(false);
        progress.show();
        // Compared with the directory the group had when it was loaded, so the toast can say that
        // sessions were rebuilt. For example, group.cwd "/a" and cwd "/b" gives true.
        final boolean cwdChanged = !cwd.equals(group.cwd);
        Bridge.I.background(
                () -> Bridge.I.updateGroup(groupId, name, cwd, selectedLead),
                new Bridge.Callback<JSONObject>() {
                    @Override public void ok(JSONObject result) {
                        busy = false;
                        progress.dismiss();
                        JSONObject g = result.optJSONObject("group");
                        // The returned group is applied at once, and load then refreshes
                        // everything, agents included.
                        if (g != null) group = Models.Group.from(g);
                        Ui.toast(GroupSettingsActivity.this,
                                cwdChanged ? "已切换工作目录并重建会话" : "已保存");
                        load();
                    }
                    @Override public void fail(Exception e) {
                        busy = false;
                        progress.dismiss();
                        // On failure the typed name, cwd and lead stay as edited, so the user can
                        // retry.
                        Ui.toast(GroupSettingsActivity.this, e.getMessage() == null ? "保存失败" : e.getMessage());
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the picker's reply, and only when it succeeded and carried data.
        if (requestCode == REQUEST_DIR && resultCode == RESULT_OK && data != null) {
            String picked = data.getStringExtra("path");
            // An empty path, or the directory that is already pending, needs no confirmation.
            if (TextUtils.isEmpty(picked) || picked.equals(cwd)) return;
            new AlertDialog.Builder(this)
                    .setTitle("切换工作目录")
                    .setMessage("新的工作目录：\n" + picked
                            + "\n\n所有成员会在新目录重建会话，原会话历史仍保留在电脑上。")
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton("切换", (d, w) -> {
                        // Only the pending cwd changes here; nothing reaches the server until
                        // save.
                        cwd = picked;
                        cwdView.setText(picked);
                    })
                    .show();
        }
    }

    private void addMember() {
        final List<Models.Agent> candidates = new ArrayList<>();
        // An agent is a candidate when group.member finds no member with its id.
        for (Models.Agent a : allAgents) {
            if (group.member(a.id) == null) candidates.add(a);
        }
        if (candidates.isEmpty()) { Ui.toast(this, "没有可添加的 Agent"); return; }
        String[] names = new String[candidates.size()];
        for (int i = 0; i < candidates.size(); i++) names[i] = candidates.get(i).name;
        new AlertDialog.Builder(this)
                .setTitle("添加 Agent")
                .setItems(names, (d, which) -> {
                    // which indexes names and candidates alike, because names was filled in the
                    // same order.
                    Models.Agent agent = candidates.get(which);
                    Ui.toast(this, "正在把 " + agent.name + " 拉进群…");
                    Bridge.I.background(
                            () -> Bridge.I.addMember(groupId, agent.id),
                            new Bridge.Callback<JSONObject>() {
                                // Reloading rebuilds the member and lead lists from the server's
                                // copy.
                                @Override public void ok(JSONObject result) { load(); }
                                @Override public void fail(Exception e) {
                                    Ui.toast(GroupSettingsActivity.this,
                                            e.getMessage() == null ? "添加失败" : e.getMessage());
                                }
                            });
                }).show();
    }

    private void removeMember(Models.Member member) {
        new AlertDialog.Builder(this)
                .setTitle("移除成员")
                .setMessage("把「" + member.name + "」移出项目群？该 Agent 的会话历史仍会保留。")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton("移除", (d, w) -> Bridge.I.background(
                        () -> Bridge.I.removeMember(groupId, member.id),
                        new Bridge.Callback<JSONObject>() {
                            // Reloading drops the removed member from both lists.
                            @Override public void ok(JSONObject result) { load(); }
                            @Override public void fail(Exception e) {
                                Ui.toast(GroupSettingsActivity.this,
                                        e.getMessage() == null ? "移除失败" : e.getMessage());
                            }
                        })).show();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("删除项目群")
                .setMessage("确定删除「" + (group == null ? "这个项目群" : group.name)
                        + "」？电脑上的会话历史仍会保留。")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    // Checked inside the confirm callback, so confirming again while a delete is
                    // running does nothing.
                    if (busy) return;
                    busy = true;
                    Bridge.I.background(
                            () -> Bridge.I.deleteGroup(groupId),
                            new Bridge.Callback<JSONObject>() {
                                @Override public void ok(JSONObject result) {
                                    busy = false;
                                    Intent intent = new Intent(GroupSettingsActivity.this, MainActivity.class);
                                    // CLEAR_TOP with SINGLE_TOP goes back to the MainActivity
                                    // already in the stack and removes the screens above it,
                                    // instead of stacking a new copy.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                                @Override public void fail(Exception e) {
                                    busy = false;
                                    Ui.toast(GroupSettingsActivity.this,
                                            e.getMessage() == null ? "删除失败" : e.getMessage());
                                }
                            });
                }).show();
    }
}
