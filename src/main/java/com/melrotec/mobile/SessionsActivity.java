/*
 * Shows the sessions of one workspace, named by the intent extras workspaceId and title, and lets
 * the user open, switch to, pin, hide, stop or delete them. load() first paints the locally cached
 * list, then fetches a fresh one through Bridge.I. Either result passes through applySessionList
 * into the shared fields sessions, mainId and syncNote, and renderSessions rebuilds the whole list
 * from those fields. While the screen is resumed, a main-thread handler repeats load() every 6
 * seconds. Pin, hide, stop, delete and create send one Bridge.I request and call load() again on
 * success. Opening a session ends in openChat, which starts ChatActivity with the session's chat
 * group id.
 */
package com.melrotec.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionsActivity extends AppCompatActivity {
  /**
   * Required: onCreate finishes the activity at once when this extra is missing or empty, so every
   * later method can rely on it being set.
   */
  private String workspaceId;
  private String workspaceTitle;
  /**
   * Never null. applySessionList swaps in an empty array when the response has no sessions array,
   * so renderSessions can call length() without a check.
   */
  private JSONArray sessions = new JSONArray();
  /**
   * Id of the workspace's main session, or "" when none is known. isMain in sessionRow treats ""
   * as no main session, and openOrSwitch compares against it to skip a switch request.
   */
  private String mainId = "";
  /**
   * Set while a create request is in flight so that repeated taps on the add button send only one
   * request. Both callbacks clear it.
   */
  private boolean creating;
  private boolean expanded;   // 默认只显示几条，其余折叠到「展开」
  private boolean showHidden; // 隐身会话默认不在主列表显示

  private LinearLayout list;
  private TextView status;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Ui.setupStatusBar(this);
    setContentView(R.layout.activity_sessions);
    // Bridge.I must be initialised before load() runs below, because load() reads the cache and
    // the connection state through it.
    Bridge.I.init(this);
    workspaceId = getIntent().getStringExtra("workspaceId");
    workspaceTitle = getIntent().getStringExtra("title");
    if (TextUtils.isEmpty(workspaceId)) {
      finish();
      return;
    }
    status = findViewById(R.id.status);
    list = findViewById(R.id.list);
    ((TextView) findViewById(R.id.title))
        .setText(TextUtils.isEmpty(workspaceTitle) ? "会话列表" : workspaceTitle + " · 会话");
    findViewById(R.id.back).setOnClickListener(v -> finish());
    findViewById(R.id.refresh).setOnClickListener(v -> load());
    findViewById(R.id.add).setOnClickListener(v -> createSession());
    // This is the first load. The polling loop started in onResume waits 6 seconds before its
    // first run, so the two don't fire together at startup.
    load();
  }

  /**
   * Two-stage refresh. Cached data is rendered immediately, then a network fetch replaces it. When
   * the device is offline, the method stops after the cache step. A failed fetch falls back to the
   * cache again, or shows an error if there is no cache.
   */
  private void load() {
    JSONObject cached = Bridge.I.cachedWorkspaceSessions(workspaceId);
    if (cached != null) {
      applySessionList(cached);
      // syncNote becomes the prefix of the status line that renderSessions writes, so it is set
      // before rendering.
      syncNote = "离线缓存 " + Ui.time(Bridge.I.cachedWorkspaceSessionsAt(workspaceId));
      renderSessions();
    }
    // Offline with a cache: the cached list stays on screen and nothing else happens. Offline
    // without a cache: only the error text and toast are shown.
    if (!Bridge.I.isConnected()) {
      if (cached == null) {
        status.setText("无法连接电脑端，且本机还没有这个工作区的会话缓存");
        Ui.toast(this, "网络不可用，请先联网进入一次");
      }
      return;
    }
    syncNote = "正在同步…";
    // With a cache already drawn, re-rendering is enough to put the syncing note into the summary
    // line. Without one, renderSessions would show the empty-list text, so only the status is set.
    if (cached != null) renderSessions(); else status.setText("正在同步…");
    Bridge.I.background(() -> Bridge.I.workspaceSessions(workspaceId),
        new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject p) {
            // The fresh response is written to the cache before it is applied, so the next offline
            // load or failed fetch shows this list.
            Bridge.I.cacheWorkspaceSessions(workspaceId, p);
            applySessionList(p);
            syncNote = "已同步 " + Ui.fullTime(System.currentTimeMillis());
            renderSessions();
          }

          @Override public void fail(Exception e) {
            // The cache is re-read here rather than reusing the earlier value, so it picks up
            // anything a previous successful fetch stored in the meantime.
            JSONObject c = Bridge.I.cachedWorkspaceSessions(workspaceId);
            if (c != null) {
              applySessionList(c);
              syncNote = "离线 · 最后同步 " + Ui.time(Bridge.I.cachedWorkspaceSessionsAt(workspaceId));
              renderSessions();
              Ui.toast(SessionsActivity.this, "网络不可用，显示离线缓存");
            } else {
              status.setText("读取失败");
              Ui.toast(SessionsActivity.this, e.getMessage() == null ? "读取会话失败" : e.getMessage());
            }
          }
        });
  }

  /**
   * Status prefix describing where the shown list came from (offline cache, syncing, synced at a
   * time). An empty value drops the prefix and its separator.
   */
  private String syncNote = "";

  /**
   * Replaces the list state wholesale from a response or cache object. The collapse and
   * show-hidden toggles are reset only when the previous list was empty, such as on the first
   * load. Polling refreshes therefore keep the user's expanded or hidden view.
   */
  private void applySessionList(JSONObject p) {
    boolean first = sessions.length() == 0;
    sessions = p.optJSONArray("sessions");
    if (sessions == null) sessions = new JSONArray();
    mainId = p.optString("mainSessionId", "");
    if (first) {
      expanded = false;
      showHidden = false;
    }
  }

  /**
   * Runs on the main looper, so each polled load() touches the views on the UI thread.
   */
  private final Handler statusPoller = new Handler(Looper.getMainLooper());
  private boolean statusPolling;

  @Override protected void onResume() { super.onResume(); startStatusPolling(); }
  @Override protected void onPause()  { stopStatusPolling(); super.onPause(); }
  @Override protected void onDestroy() { stopStatusPolling(); super.onDestroy(); }

  /** 列表页定时轮询 workspaceSessions，运行/隐身状态变化能及时反映。 */
  private void startStatusPolling() {
    // removeCallbacksAndMessages(null) drops any loop still queued from an earlier resume. Without
    // it, each resume would add another parallel 6-second loop.
    statusPolling = true;
    statusPoller.removeCallbacksAndMessages(null);
    statusPoller.postDelayed(new Runnable() {
      @Override public void run() {
        // The runnable re-posts itself after each run. It exits without re-posting once polling is
        // stopped or the activity is finishing or destroyed, which ends the loop.
        if (!statusPolling || isFinishing() || isDestroyed()) return;
        load();
        if (statusPolling) statusPoller.postDelayed(this, 6000);
      }
    }, 6000);
  }

  private void stopStatusPolling() {
    // Clearing the flag also covers a runnable that has already been dequeued, because the
    // runnable checks the flag before re-posting.
    statusPolling = false;
    statusPoller.removeCallbacksAndMessages(null);
  }


  /**
   * Rebuilds every view in the list from sessions, mainId, syncNote, expanded and showHidden. Any
   * change to one of these needs another call to show up. The toggle rows call it directly after
   * flipping their flag.
   */
  private void renderSessions() {
    list.removeAllViews();
    int total = sessions.length();
    if (total == 0) {
      status.setText("这个工作区还没有会话");
      TextView empty = Ui.text(this, "这个工作区还没有会话", 13, Ui.TEXT_SECONDARY);
      empty.setGravity(Gravity.CENTER);
      empty.setPadding(0, Ui.dp(this, 40), 0, 0);
      list.addView(empty);
      return;
    }
    // hiddenCount counts only hidden sessions that are not pinned, because pinned hidden ones stay
    // visible. Example: 8 sessions, 2 hidden and unpinned, 1 hidden and pinned, showHidden false.
    // That gives 6 visible, hiddenCount 2, and a summary of "8 个会话 · 已隐身 2 个".
    int hiddenCount = 0; int runningCount = 0;
    List<JSONObject> visible = new ArrayList<>();
    for (int i = 0; i < sessions.length(); i++) {
      JSONObject item = sessions.optJSONObject(i);
      if (item == null) continue;
      boolean hidden = item.optBoolean("hidden");
      boolean pinned = item.optBoolean("pinned");
      if (item.optBoolean("running")) runningCount++;
      if (hidden && !pinned) hiddenCount++;
      if (showHidden || !hidden || pinned) visible.add(item); // 隐身默认隐藏；置顶隐身仍可见
    }
    String summary = (syncNote.isEmpty() ? "" : syncNote + " · ") + total + " 个会话"
        + (hiddenCount > 0 ? " · 已隐身 " + hiddenCount + " 个" : "")
        + (runningCount > 0 ? " · 执行中 " + runningCount + " 个" : "");
    status.setText(summary);
    // When every session is hidden, nothing else would be drawn above the toggle row. This hint
    // explains the empty list and points to the toggle below.
    if (visible.isEmpty() && hiddenCount > 0) {
      TextView hint = Ui.text(this, "隐藏的会话不会删除，可在下方恢复显示", 12, Ui.TEXT_SECONDARY);
      hint.setGravity(Gravity.CENTER);
      hint.setPadding(0, Ui.dp(this, 24), 0, Ui.dp(this, 12));
      list.addView(hint);
    }
    // 默认只展示几条，其余折叠进「展开」
    final int COLLAPSED = 5;
    // Collapsed mode shows the first 5 visible sessions. With the 6 visible sessions from the
    // example, 5 rows are drawn, followed by an expand row labelled with all 6.
    int n = expanded ? visible.size() : Math.min(visible.size(), COLLAPSED);
    for (int i = 0; i < n; i++) list.addView(sessionRow(visible.get(i)));
    if (visible.size() > COLLAPSED) {
      TextView more = Ui.text(this, expanded ? "收起，只显示 " + COLLAPSED + " 个"
          : "展开全部 " + visible.size() + " 个会话", 12.5f, Ui.PRIMARY_DARK);
      more.setGravity(Gravity.CENTER);
      more.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
      more.setBackgroundResource(R.drawable.bg_list_item);
      LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      mlp.topMargin = Ui.dp(this, 3); mlp.bottomMargin = Ui.dp(this, 3);
      more.setLayoutParams(mlp);
      // Flips between the first 5 rows and all rows. The row itself is drawn only when more than 5
      // sessions are visible.
      more.setOnClickListener(v -> { expanded = !expanded; renderSessions(); });
      list.addView(more);
    }
    if (hiddenCount > 0) {
      TextView toggle = Ui.text(this, showHidden ? "隐藏隐身会话（" + hiddenCount + "）" : "显示隐身会话（" + hiddenCount + "）",
          12.5f, Ui.PRIMARY_DARK);
      toggle.setGravity(Gravity.CENTER);
      toggle.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
      toggle.setBackgroundResource(R.drawable.bg_list_item);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.topMargin = Ui.dp(this, 3); lp.bottomMargin = Ui.dp(this, 3);
      toggle.setLayoutParams(lp);
      // expanded is reset whenever hidden sessions are shown or hidden, so the list returns to its
      // first 5 rows after the visible set changes size.
      toggle.setOnClickListener(v -> { showHidden = !showHidden; expanded = false; renderSessions(); });
      list.addView(toggle);
    }
  }

  /**
   * Branch sessions and the current main session open directly. Any other session is first made
   * the workspace's main session through setWorkspaceMain, and opened only after that request
   * succeeds.
   */
  private void openOrSwitch(JSONObject s) {
    final String sessionId = s.optString("id", "");
    if (TextUtils.isEmpty(sessionId)) return;
    if (s.optBoolean("branch")) {
      openSession(s);
      return;
    }
    if (sessionId.equals(mainId)) {
      openSession(s);
      return;
    }
    Ui.toast(this, "正在切换到这条会话…");
    Bridge.I.background(() -> Bridge.I.setWorkspaceMain(workspaceId, sessionId),
        new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject p) {
            // Falls back to the tapped id when the response carries no mainSessionId. Marking the
            // JSON object as main changes the same object held in sessions, so the re-render
            // reflects it before the next load.
            mainId = p.optString("mainSessionId", sessionId);
            try { s.put("main", true); } catch (Exception ignored) {}
            renderSessions();
            openSession(s);
          }

          @Override public void fail(Exception e) {
            Ui.toast(SessionsActivity.this, e.getMessage() == null ? "切换会话失败" : e.getMessage());
          }
        });
  }

  private View switchMainRow(JSONArray arr, String current) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    row.setBackgroundResource(R.drawable.bg_list_item);
    row.setElevation(Ui.dp(this, 1));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Ui.dp(this, 3); lp.bottomMargin = Ui.dp(this, 3);
    row.setLayoutParams(lp);
    TextView title = Ui.text(this, "切换主会话", 13.5f, Ui.PRIMARY_DARK);
    TextView hint = Ui.text(this, "  从历史根会话中选择", 10.5f, Ui.TEXT_SECONDARY);
    row.addView(title); row.addView(hint);
    row.setOnClickListener(v -> {
      List<String> labels = new ArrayList<>();
      List<JSONObject> candidates = new ArrayList<>();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        if (o == null || !o.optBoolean("root", true) || o.optString("id").equals(current)) continue;
        candidates.add(o);
        labels.add(o.optString("title", "会话")
            + (o.optLong("updatedAt",0)>0 ? "\n"+Ui.time(o.optLong("updatedAt",0)) : "")
            + (o.optBoolean("running") ? " · 运行中" : ""));
      }
      if (candidates.isEmpty()) { Ui.toast(this, "没有其他主会话可选"); return; }
      new AlertDialog.Builder(this).setTitle("切换主会话")
          .setItems(labels.toArray(new String[0]),
              (d, which) -> setMain(candidates.get(which).optString("id")))
          .setNegativeButton("取消", null).show();
    });
    return row;
  }

  private void setMain(String id) {
    Ui.toast(this, "正在切换主会话…");
    Bridge.I.background(() -> Bridge.I.setWorkspaceMain(workspaceId, id), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject p) { Ui.toast(SessionsActivity.this, "已切换主会话"); load(); }
      @Override public void fail(Exception e) {
        Ui.toast(SessionsActivity.this, e.getMessage() == null ? "切换失败" : e.getMessage());
      }
    });
  }

  /**
   * Builds one row: avatar, title, a subtitle of status tags, a running/idle chip, a pin star and
   * an action label. Tapping the row opens or switches the session, and a long press opens the
   * management sheet.
   */
  private View sessionRow(JSONObject s) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
    row.setBackgroundResource(R.drawable.bg_list_item);
    row.setElevation(Ui.dp(this, 1));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Ui.dp(this, 3); lp.bottomMargin = Ui.dp(this, 3);
    row.setLayoutParams(lp);

    LinearLayout text = new LinearLayout(this);
    text.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    text.setLayoutParams(textParams);
    String title = s.optString("title", "电脑端会话");
    View avatar = Ui.avatar(this, title, s.optString("id"), 40);
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
    ap.rightMargin = Ui.dp(this, 12);
    row.addView(avatar, ap);
    TextView name = Ui.text(this, title, 14.5f, Ui.TEXT);
    name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(name);
    StringBuilder subText = new StringBuilder();
    // Requires a non-empty mainId, so a session without an id is never marked main just because
    // both values are empty.
    boolean isMain = !TextUtils.isEmpty(mainId) && mainId.equals(s.optString("id"));
    boolean isBranch = s.optBoolean("branch");
    boolean pinned = s.optBoolean("pinned");
    boolean hidden = s.optBoolean("hidden");
    // Tags are joined with " · " in a fixed order. Example: a pinned main session with an update
    // time reads "置顶 · 主会话 · <time>". A running session adds its activity, and an active non-main
    // session adds "默认".
    if (pinned) subText.append("置顶");
    if (isMain) { if (subText.length()>0) subText.append(" · "); subText.append("主会话"); }
    if (hidden) { if (subText.length()>0) subText.append(" · "); subText.append("已隐身"); }
    if (s.optBoolean("branch")) { if (subText.length()>0) subText.append(" · "); subText.append("分支"); }
    if (s.optLong("updatedAt", 0) > 0) { if (subText.length()>0) subText.append(" · "); subText.append(Ui.time(s.optLong("updatedAt",0))); }
    if (s.optBoolean("running")) {
      String activity = s.optString("activity", "");
      if (!activity.isEmpty()) { if (subText.length() > 0) subText.append(" · "); subText.append("使用 ").append(activity); }
    }
    if (s.optBoolean("active") && !isMain) { if (subText.length() > 0) subText.append(" · "); subText.append("默认"); }
    TextView sub = Ui.text(this, subText.toString(), 10.5f,
        isMain ? Ui.PRIMARY_DARK : Ui.TEXT_SECONDARY);
    sub.setPadding(0, Ui.dp(this, 3), 0, 0);
    text.addView(sub);
    row.addView(text);

    // 状态 chip：执行中 / 空闲
    boolean running = s.optBoolean("running");
    TextView chip = Ui.text(this, running ? "执行中" : "空闲", 9.5f,
        running ? android.graphics.Color.parseColor("#0A7A46") : Ui.TEXT_SECONDARY);
    chip.setBackgroundResource(R.drawable.bg_chip);
    chip.setPadding(Ui.dp(this, 7), Ui.dp(this, 2), Ui.dp(this, 7), Ui.dp(this, 2));
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cp.rightMargin = Ui.dp(this, 2);
    row.addView(chip, cp);
    // 星标：点击切换置顶
    TextView star = Ui.text(this, pinned ? "★" : "☆", 17,
        pinned ? Ui.PRIMARY : Ui.TEXT_SECONDARY);
    star.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
    // Passes the opposite of the current pinned flag and null for hidden, so only pinned is given
    // a value in this request.
    star.setOnClickListener(v -> setPrefs(s, !pinned, null));
    row.addView(star);
    // The label matches what a tap does in openOrSwitch: main sessions open, branches are viewed,
    // and others are switched to first.
    row.addView(Ui.text(this, isMain ? "进入" : (isBranch ? "查看" : "切换"), 12, Ui.PRIMARY_DARK));
    row.setOnClickListener(v -> openOrSwitch(s));
    row.setOnLongClickListener(v -> {
      showSessionOptions(s);
      return true;
    });
    return row;
  }

  /** 长按打开会话管理菜单：置顶、隐身、终止任务、删除。 */
  private void showSessionOptions(JSONObject s) {
    // The flags are captured when the sheet is built, so each toggle action sends the opposite of
    // the state shown when the sheet opened.
    boolean pinned = s.optBoolean("pinned");
    boolean hidden = s.optBoolean("hidden");
    boolean running = s.optBoolean("running");
    String groupId = s.optString("groupId", "");
    List<String> items = new ArrayList<>();
    List<String> details = new ArrayList<>();
    List<Integer> icons = new ArrayList<>();
    items.add(pinned ? "取消置顶" : "置顶会话");
    details.add("置顶后排在会话列表最前");
    icons.add(R.drawable.ic_message);
    items.add(hidden ? "取消隐身" : "隐身（不删除）");
    details.add("从列表隐藏，历史与电脑端 Session 保留");
    icons.add(R.drawable.ic_message);
    // The stop option is offered only for a running session that has a chat group id. The literal
    // text "null" is excluded along with the empty string, because it also means no id.
    if (running && !TextUtils.isEmpty(groupId) && !"null".equals(groupId)) {
      items.add("终止任务");
      details.add("停止这条会话里正在运行的 Agent");
      icons.add(R.drawable.ic_stop);
    }
    items.add("删除会话");
    details.add("永久删除会话文件、消息和手机端入口");
    icons.add(R.drawable.ic_stop);
    String[] titles = items.toArray(new String[0]);
    String[] subtitles = details.toArray(new String[0]);
    int[] iconArray = new int[icons.size()];
    for (int i = 0; i < iconArray.length; i++) iconArray[i] = icons.get(i);
    Ui.showSheet(this, s.optString("title", "会话"), "会话管理", titles, subtitles, iconArray, i -> {
      // Actions are matched by label text, so these strings must stay identical to the ones added
      // to items. The items, details and icons lists must stay the same length and order.
      String action = titles[i];
      if ("取消置顶".equals(action) || "置顶会话".equals(action)) {
        setPrefs(s, !pinned, null);
      } else if ("取消隐身".equals(action) || "隐身（不删除）".equals(action)) {
        setPrefs(s, null, !hidden);
      } else if ("终止任务".equals(action)) {
        terminateSessionTask(groupId, s.optString("title", "会话"));
      } else if ("删除会话".equals(action)) {
        confirmDelete(s);
      }
    });
  }

  /**
   * The running warning is added to the message, but the delete button still stays enabled for a
   * running session.
   */
  private void confirmDelete(JSONObject s) {
    String title = s.optString("title", "会话");
    boolean running = s.optBoolean("running");
    new AlertDialog.Builder(this)
        .setTitle("删除会话")
        .setMessage("确定删除「" + title + "」？\n"
            + "会话文件、消息历史和手机端入口都会删除，无法恢复。"
            + (running ? "\n该会话正在执行任务，请先终止。" : ""))
        .setNegativeButton("取消", null)
        .setPositiveButton("删除", (dialog, which) -> deleteSession(s))
        .show();
  }

  private void deleteSession(JSONObject s) {
    String id = s.optString("id", "");
    // Without an id there is nothing to send, so the status line is left untouched.
    if (id.isEmpty()) return;
    status.setText("正在删除会话…");
    Bridge.I.background(() -> Bridge.I.deleteSession(id),
        new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject p) {
            Ui.toast(SessionsActivity.this, "会话已删除");
            load();
          }

          @Override public void fail(Exception e) {
            String msg = e.getMessage() == null ? "删除失败" : e.getMessage();
            status.setText(msg);
            Ui.toast(SessionsActivity.this, msg);
          }
        });
  }

  private void createSession() {
    if (creating) return;
    creating = true;
    status.setText("正在创建新会话…");
    Bridge.I.background(() -> Bridge.I.createWorkspaceSession(workspaceId),
        new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject p) {
            creating = false;
            JSONObject group = p.optJSONObject("group");
            String groupId = group == null ? "" : group.optString("id", "");
            Ui.toast(SessionsActivity.this, "新会话已创建");
            load();
            // The list reload and the chat launch start together. The new chat opens only when the
            // response includes a group with a non-empty id.
            if (!TextUtils.isEmpty(groupId)) openChat(groupId);
          }

          @Override public void fail(Exception e) {
            creating = false;
            String msg = e.getMessage() == null ? "创建会话失败" : e.getMessage();
            status.setText(msg);
            Ui.toast(SessionsActivity.this, msg);
          }
        });
  }

  private void terminateSessionTask(String groupId, String title) {
    new AlertDialog.Builder(this)
        .setTitle("终止任务")
        .setMessage("将终止「" + title + "」当前正在运行的任务。\n"
            + "已产生的消息和文件改动会保留。")
        .setNegativeButton("取消", null)
        .setPositiveButton("终止", (dialog, which) -> {
          Ui.toast(this, "正在终止任务…");
          // Stops the session's task by its chat group id; the second argument is passed as null.
          Bridge.I.background(() -> Bridge.I.stop(groupId, null),
              new Bridge.Callback<JSONObject>() {
                @Override public void ok(JSONObject p) {
                  Ui.toast(SessionsActivity.this, "已终止任务");
                  load();
                }

                @Override public void fail(Exception e) {
                  Ui.toast(SessionsActivity.this,
                      e.getMessage() == null ? "终止失败" : e.getMessage());
                }
              });
        })
        .show();
  }

  /** 更新会话偏好：pinned（置顶）/ hidden（隐身），不删除会话。 */
  private void setPrefs(JSONObject s, Boolean pinned, Boolean hidden) {
    final String sessionId = s.optString("id", "");
    if (sessionId.isEmpty()) return;
    Ui.toast(this, "正在更新会话…");
    Bridge.I.background(() -> Bridge.I.setSessionPrefs(sessionId, pinned, hidden),
        new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject p) {
            // Only a request that sets hidden to true gets the wording that the session was
            // hidden, not deleted. Pin changes and unhiding get the plain updated message.
            Ui.toast(SessionsActivity.this, (hidden != null && hidden)
                ? "已隐身，不会删除会话" : "已更新");
            load();
          }

          @Override public void fail(Exception e) {
            Ui.toast(SessionsActivity.this, e.getMessage() == null ? "更新失败" : e.getMessage());
          }
        });
  }

  /**
   * Sessions already bound to a chat group open it at once. Otherwise openSessionChat is asked to
   * create a chat, and the returned group's id is opened.
   */
  private void openSession(JSONObject session) {
    String groupId = session.optString("groupId", "");
    if (!TextUtils.isEmpty(groupId) && !"null".equals(groupId)) {
      openChat(groupId);
      return;
    }
    // 会话还没有绑定聊天时，先建立独立聊天再进入。
    Ui.toast(this, "正在建立独立聊天…");
    Bridge.I.background(
        () -> Bridge.I.openSessionChat(workspaceId, session.optString("id")),
        new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject p) {
            JSONObject g = p.optJSONObject("group");
            // A success response without a group id is treated as a failure, so openChat is never
            // called with an empty id.
            if (g == null || TextUtils.isEmpty(g.optString("id"))) {
              Ui.toast(SessionsActivity.this, "建立会话失败");
              return;
            }
            openChat(g.optString("id"));
          }

          @Override public void fail(Exception e) {
            Ui.toast(SessionsActivity.this, e.getMessage() == null ? "建立会话失败" : e.getMessage());
          }
        });
  }

  /**
   * Hands the group id over by three routes: the static ChatActivity.nextGroupId, the
   * pendingGroupId entry in the dsh_mobile preferences, and the intent's extra and data URI.
   */
  private void openChat(String nextGroupId) {
    android.util.Log.d("DSHSession", "openChat groupId=" + nextGroupId);
    ChatActivity.nextGroupId = nextGroupId;
    // 同时把待打开的群 id 持久化
    getSharedPreferences("dsh_mobile", MODE_PRIVATE).edit()
        .putString("pendingGroupId", nextGroupId).apply();
    Intent it = new Intent(this, ChatActivity.class);
    it.putExtra("groupId", nextGroupId);
    // Building the data URI from the group id makes intents for different groups differ in their
    // data, not only in their extras.
    it.setData(Uri.parse("dshchat://" + nextGroupId));
    startActivity(it);
  }

}
