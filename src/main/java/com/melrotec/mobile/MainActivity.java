/*
 * Main screen of the paired client, with three tabs (conversations, agents and desktop workspaces)
 * drawn from a single state snapshot that comes through the Bridge singleton. On start it sends an
 * unpaired device to the pairing screen. Otherwise it registers as a Bridge listener, starts the
 * event stream and paints the cached snapshot before the first network fetch. Every fetch goes
 * through refresh, which caches the snapshot and hands it to applyState; applyState rebuilds the
 * three model lists and redraws every tab. Push events cause debounced refreshes and local
 * notifications, while the busy, refreshScheduled and workspaceSyncInFlight flags keep background
 * calls from overlapping. Menu actions each run one Bridge call off the main thread and report the
 * outcome through toasts.
 */
package com.melrotec.mobile;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives Bridge callbacks through onEvent for pushed events and onLink for changes in connection
 * state.
 */
public class MainActivity extends AppCompatActivity implements Bridge.Listener {
  /**
   * These three lists are cleared and refilled by applyState for each snapshot, and every render
   * method reads only from them.
   */
  private final List<Models.Group> groups = new ArrayList<>();
  private final List<Models.Agent> agents = new ArrayList<>();
  private final List<Models.Workspace> workspaces = new ArrayList<>();
  /**
   * These view fields stay null when onCreate sends an unpaired device away before looking them
   * up, which is why renderLink checks dot first.
   */
  private View dot, indicatorMessages, indicatorContacts, indicatorWorkspaces;
  private TextView title, subtitle, empty, tabMessages, tabContacts, tabWorkspaces;
  private ScrollView messagesScroll, contactsScroll, workspacesScroll;
  private LinearLayout messagesList, contactsList, workspacesList;
  /**
   * Holds 0 for messages, 1 for contacts and 2 for workspaces. It starts at 0, and selectTab is
   * its only writer.
   */
  private int tabIndex;
  /**
   * busy allows one state fetch at a time, and refreshScheduled allows one pending debounced
   * refresh at a time.
   */
  private boolean busy, refreshScheduled;
  /**
   * The only task this handler carries is the workspace poll, so removeCallbacksAndMessages(null)
   * cancels just that poll; refreshQuietly posts on its own Handler, so its delay is not cancelled
   * here.
   */
  private final Handler poller = new Handler(Looper.getMainLooper());
  /**
   * Holds the wall-clock time of the last default-workspace sync attempt and is used for the
   * 8-second throttle.
   */
  private long lastWorkspaceSyncAt;
  /**
   * Shared by syncWorkspace and syncDefaultWorkspace, so only one workspace sync request of either
   * kind runs at a time.
   */
  private boolean workspaceSyncInFlight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    ThemeManager.applyStored(this);
    super.onCreate(savedInstanceState);
    Ui.setupStatusBar(this);
    setContentView(R.layout.activity_main);
    // Bridge must be initialised before the paired(), cachedState() and other Bridge calls below.
    Bridge.I.init(this);
    // The notification permission exists only at API level 33 and above. The request is not
    // awaited, and the rest of setup goes ahead whatever the answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Notifications.allowed(this)) {
      requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 9);
    }
    // The background service is started only for a paired device. Any exception from starting it
    // is swallowed so the main screen still opens; API 26 and above need the foreground variant.
    if (Bridge.I.paired()) {
      try {
        Intent svc = new Intent(this, BridgeService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc);
      } catch (Exception ignored) {}
    }
    // An unpaired device goes to pairing, and this activity finishes before any view lookup, which
    // leaves the view fields null.
    if (!Bridge.I.paired()) {
      startActivity(new Intent(this, ConnectActivity.class));
      finish();
      return;
    }
    title = findViewById(R.id.title);
    subtitle = findViewById(R.id.subtitle);
    dot = findViewById(R.id.dot);
    messagesScroll = findViewById(R.id.messagesScroll);
    contactsScroll = findViewById(R.id.contactsScroll);
    workspacesScroll = findViewById(R.id.workspacesScroll);
    messagesList = findViewById(R.id.messagesList);
    contactsList = findViewById(R.id.contactsList);
    workspacesList = findViewById(R.id.workspacesList);
    empty = findViewById(R.id.empty);
    tabMessages = findViewById(R.id.tabMessages);
    tabContacts = findViewById(R.id.tabContacts);
    tabWorkspaces = findViewById(R.id.tabWorkspaces);
    indicatorMessages = findViewById(R.id.indicatorMessages);
    indicatorContacts = findViewById(R.id.indicatorContacts);
    indicatorWorkspaces = findViewById(R.id.indicatorWorkspaces);

    findViewById(R.id.add).setOnClickListener(v -> startActivity(new Intent(this, CreateGroupActivity.class)));
    findViewById(R.id.more).setOnClickListener(v -> showMore());
    tabMessages.setOnClickListener(v -> selectTab(0));
    tabContacts.setOnClickListener(v -> selectTab(1));
    tabWorkspaces.setOnClickListener(v -> selectTab(2));
    ((View) tabMessages.getParent()).setOnClickListener(v -> selectTab(0));
    ((View) tabContacts.getParent()).setOnClickListener(v -> selectTab(1));
    ((View) tabWorkspaces.getParent()).setOnClickListener(v -> selectTab(2));
    // The listener is added before the event stream starts, so events that arrive right after the
    // start still reach this activity.
    Bridge.I.addListener(this);
    Bridge.I.startEvents();
    // Any cached snapshot is painted at once, so the lists show the last known data even offline.
    // After that the subtitle is set for the current link and then replaced with a syncing notice
    // while the fresh fetch runs.
    JSONObject cached = Bridge.I.cachedState();
    if (cached != null) applyState(cached);
    renderLink(Bridge.I.isConnected());
    if (cached != null && Bridge.I.isConnected()) {
      subtitle.setText("正在同步最新数据…");
    }
    UpdateManager.check(this);
  }

  @Override
  protected void onResume() {
    // Refreshes each time the screen comes back into view; the busy flag makes this a no-op while
    // a fetch is still running.
    super.onResume();
    if (Bridge.I.paired()) refresh();
  }

  @Override
  protected void onDestroy() {
    // Cancels the workspace poll and removes the listener so Bridge stops calling into a destroyed
    // activity.
    poller.removeCallbacksAndMessages(null);
    Bridge.I.removeListener(this);
    super.onDestroy();
  }

  @Override
  public void onEvent(JSONObject event) {
    // Only event types that change the lists trigger a refresh. Approval events only raise a
    // notification.
    String type = event.optString("type");
    if ("message".equals(type) || "message-update".equals(type)
      || "group".equals(type) || "group-removed".equals(type) || "agent".equals(type)) refreshQuietly();
    if ("message".equals(type)) {
      JSONObject message = event.optJSONObject("message");
      String groupId = event.optString("groupId");
      // A notification is raised only for agent messages whose group is not the one ChatActivity
      // reports as visible. Its id is groupId.hashCode(), so new replies in the same group replace
      // that group's notification instead of stacking.
      if (message != null && "agent".equals(message.optString("role"))
        && !groupId.equals(ChatActivity.visibleGroupId)) {
        String text = message.optString("text", "");
        // Long replies are cut for the notification body. For example, a 200-character reply
        // becomes its first 120 characters followed by an ellipsis.
        if (text.length() > 120) text = text.substring(0, 120) + "…";
        Notifications.show(this, groupId.hashCode(), groupName(groupId) + " · Agent", text);
      }
    } else if ("approval".equals(type)) {
      JSONObject approval = event.optJSONObject("approval");
      String groupId = event.optString("groupId");
      if (approval != null && !groupId.equals(ChatActivity.visibleGroupId)) {
        // The id comes from the approval id, so each distinct approval gets its own notification,
        // while a repeated event for the same approval replaces it.
        Notifications.show(this, ("approval:" + approval.optString("id")).hashCode(),
          groupName(groupId) + " · 需要审批", approval.optString("title", "有新的审批请求"));
      }
    }
  }

  /**
   * Linear search of the loaded groups. It falls back to a fixed label when the group is not in
   * the current snapshot, for example when an event arrives before the first fetch.
   */
  private String groupName(String groupId) {
    for (Models.Group g : groups) if (g.id.equals(groupId)) return g.name;
    return "DSH";
  }

  @Override
  public void onLink(boolean connected) {
    // After a reconnect it fetches state and runs the automatic default-workspace sync, whose
    // failures stay silent because automatic is true.
    renderLink(connected);
    if (connected) {
      refresh();
      syncDefaultWorkspace(true);
    }
  }

  private void renderLink(boolean connected) {
    // dot is null when onCreate left early for an unpaired device.
    if (dot == null) return;
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setColor(connected ? Ui.SUCCESS : Color.parseColor("#C3CCD8"));
    dot.setBackground(gd);
    // When connected over the public route the subtitle shows the computer name; on the LAN route
    // it also shows the host. When offline it adds the last sync time only if a cached snapshot
    // time has been recorded, meaning cachedStateAt() > 0.
    subtitle.setText(connected
      ? (Bridge.I.usingPublic() ? "已连接 · 外网 · " + Bridge.I.computerName()
        : "已连接 " + Bridge.I.computerName() + " · " + Bridge.I.baseHost())
      : "离线缓存" + (Bridge.I.cachedStateAt() > 0 ? " · 最后同步 " + Ui.time(Bridge.I.cachedStateAt()) : ""));
  }

  private void selectTab(int index) {
    // Visibility, title, label colour, weight and underline all derive from the single index, so
    // every tab must appear in each ternary chain.
    tabIndex = index;
    messagesScroll.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
    contactsScroll.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
    workspacesScroll.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    title.setText(index == 0 ? getString(R.string.tab_messages) : index == 1
      ? getString(R.string.tab_contacts) : "工作区");
    tabMessages.setTextColor(index == 0 ? Ui.TEXT : Ui.TEXT_SECONDARY);
    tabContacts.setTextColor(index == 1 ? Ui.TEXT : Ui.TEXT_SECONDARY);
    tabWorkspaces.setTextColor(index == 2 ? Ui.TEXT : Ui.TEXT_SECONDARY);
    tabMessages.setTypeface(null, index == 0 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    tabContacts.setTypeface(null, index == 1 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    tabWorkspaces.setTypeface(null, index == 2 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    indicatorMessages.setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
    indicatorContacts.setVisibility(index == 1 ? View.VISIBLE : View.INVISIBLE);
    indicatorWorkspaces.setVisibility(index == 2 ? View.VISIBLE : View.INVISIBLE);
    // The workspace tab starts a 10-second poll plus a manual default sync, and any other tab
    // cancels the poll. The refresh at the end runs for every tab.
    if (index == 2) {
      scheduleWorkspacePoll();
      syncDefaultWorkspace(false);
    } else {
      poller.removeCallbacksAndMessages(null);
    }
    refresh();
  }

  private void scheduleWorkspacePoll() {
    // The pending poll is cleared first, so selecting the workspace tab again restarts the chain
    // instead of adding a second one.
    poller.removeCallbacksAndMessages(null);
    poller.postDelayed(new Runnable() {
      @Override public void run() {
        // The runnable posts itself again every 10 seconds while the workspace tab is selected and
        // the activity is not finishing. Once either test fails it stops posting, so the chain
        // ends by itself.
        if (tabIndex == 2 && !isFinishing()) {
          refresh();
          poller.postDelayed(this, 10000);
        }
      }
    }, 10000);
  }

  private void refresh() {
    // Calls that arrive during a fetch are dropped instead of queued. Both callbacks reset busy so
    // that later refreshes can run.
    if (busy) return;
    busy = true;
    Bridge.I.background(Bridge.I::state, new Bridge.Callback<JSONObject>() {
    @Override public void ok(JSONObject state) {
      busy = false;
      // The snapshot is cached before it is applied, so the next cold start or network failure
      // shows this latest copy.
      Bridge.I.cacheState(state);
      applyState(state);
      renderLink(true);
      // 在后台缓存离线历史，避免阻塞界面刷新。
      if (System.currentTimeMillis() - Bridge.I.offlineCacheAt() > 10 * 60 * 1000) {
        Bridge.I.background(() -> {
          try {
            // Tries a full snapshot first. On any exception it caches each group from the state
            // one at a time, skipping entries without an id and ignoring failures for a single
            // group so the rest still get cached.
            Bridge.I.cacheOfflineSnapshot(Bridge.I.offlineSnapshot());
          } catch (Exception e) {
            JSONArray gs = state.optJSONArray("groups");
            if (gs == null) return null;
            for (int i = 0; i < gs.length(); i++) {
              JSONObject g = gs.optJSONObject(i);
              String id = g == null ? "" : g.optString("id", "");
              if (!id.isEmpty()) try {
                Bridge.I.cacheGroup(id, Bridge.I.group(id));
              } catch (Exception ignored) {}
            }
          }
          return null;
        }, new Bridge.Callback<Object>() {
          // This background caching gives no feedback, so both result callbacks are empty.
          @Override public void ok(Object value) {}
          @Override public void fail(Exception e) {}
        });
      }
    }
    @Override public void fail(Exception e) {
      busy = false;
      // On failure the cached snapshot is shown with the offline indicator when one exists. Only
      // without a cache does it redraw the current tab from the lists as they are and show the
      // error text, or a generic one when the message is null.
      JSONObject cached = Bridge.I.cachedState();
      if (cached != null) {
        applyState(cached);
        renderLink(false);
        Ui.toast(MainActivity.this, "网络不可用，显示离线缓存");
        return;
      }
      renderLink(false);
      renderCurrent();
      Ui.toast(MainActivity.this, e.getMessage() == null ? "加载失败" : e.getMessage());
    }
  });
  }

  private void applyState(JSONObject state) {
    // A non-empty publicUrl from the server is saved every time, so the public route becomes known
    // after one successful connection; an empty or missing value leaves the saved address as it
    // was.
    JSONObject server = state.optJSONObject("server");
    if (server != null) {
      String publicUrl = server.optString("publicUrl", "");
      if (!TextUtils.isEmpty(publicUrl)) Bridge.I.savePublicBase(publicUrl);
    }
    // All lists are cleared before filling, so entries absent from the new snapshot disappear. A
    // missing array leaves its list empty, and null array items are skipped.
    groups.clear();
    agents.clear();
    workspaces.clear();
    JSONArray gs = state.optJSONArray("groups");
    if (gs != null) for (int i = 0; i < gs.length(); i++) {
      JSONObject o = gs.optJSONObject(i);
      if (o != null) groups.add(Models.Group.from(o));
    }
    JSONArray as = state.optJSONArray("agents");
    if (as != null) for (int i = 0; i < as.length(); i++) {
      JSONObject o = as.optJSONObject(i);
      if (o != null) agents.add(Models.Agent.from(o));
    }
    JSONArray ws = state.optJSONArray("workspaces");
    if (ws != null) for (int i = 0; i < ws.length(); i++) {
      JSONObject o = ws.optJSONObject(i);
      if (o != null) workspaces.add(Models.Workspace.from(o));
    }
    render();
  }

  /**
   * Redraws only the selected tab. It is used when there is no fresh snapshot to apply.
   */
  private void renderCurrent() {
    if (tabIndex == 1) renderContacts();
    else if (tabIndex == 2) renderWorkspaces();
    else renderMessages();
  }

  private void refreshQuietly() {
    // Debounce: the first event schedules one refresh 700 ms later, and events inside that window
    // are ignored, so a burst of message updates costs a single fetch.
    if (refreshScheduled) return;
    refreshScheduled = true;
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      refreshScheduled = false;
      refresh();
    }, 700);
  }

  /**
   * Every snapshot rebuilds all three tabs. The empty label shows only on the messages tab and
   * only when there are no groups at all.
   */
  private void render() {
    renderMessages();
    renderContacts();
    renderWorkspaces();
    boolean showEmpty = groups.isEmpty() && tabIndex == 0;
    empty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
    empty.setText("还没有会话\n去「联系人」找一位 Agent 开始");
  }

  private void renderMessages() {
    messagesList.removeAllViews();
    List<Models.Group> sorted = new ArrayList<>(groups);
    // Sorts by updatedAt with the newest first, because b is compared against a. Long.compare
    // avoids the overflow that subtracting timestamps could cause.
    Collections.sort(sorted, (a, b) -> Long.compare(b.updatedAt, a.updatedAt));
    for (Models.Group g : sorted) {
      // 绑定工作区的普通群在 SessionsActivity 中展示，首页跳过。
      if (g.hidden) continue;
      // A DM or a session chat stays on this list even when it carries a workspaceId.
      if (!g.sessionChat && !g.isDm() && !TextUtils.isEmpty(g.workspaceId)) continue;
      messagesList.addView(conversationRow(g));
    }
    // The hint depends on the unfiltered list, so it appears only when there are no groups at all,
    // not when every group was filtered out.
    if (sorted.isEmpty() && tabIndex == 0) {
      messagesList.addView(emptyHint("还没有会话\n点右上角 + 创建项目群，或去联系人里找 Agent"));
    }
  }

  /**
   * Builds the row as avatar, then a column with weight 1 that takes the remaining width, then the
   * time on the right. A tap opens the chat and a long press opens the management sheet.
   */
  private View conversationRow(Models.Group g) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
    row.setBackgroundResource(R.drawable.bg_list_item);
    row.setElevation(Ui.dp(this, 1));
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rp.topMargin = Ui.dp(this, 3);
    rp.bottomMargin = Ui.dp(this, 3);
    row.setLayoutParams(rp);

    row.addView(Ui.avatar(this, g.name, g.id, 48));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    cp.leftMargin = Ui.dp(this, 12);
    col.setLayoutParams(cp);

    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView name = Ui.text(this, g.name, 16, Ui.TEXT);
    name.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(name);
    // At most one status label is shown, checked in this order: DM, running, auto-created.
    if (g.isDm()) top.addView(Ui.text(this, "  单聊", 10, Ui.TEXT_SECONDARY));
    else if (g.anyRunning()) top.addView(Ui.text(this, "  运行中", 10, Ui.SUCCESS));
    else if (g.autoCreated) top.addView(Ui.text(this, "  默认群", 10, Ui.PRIMARY_DARK));
    col.addView(top);
    // The red count badge is added only when unread is above zero, and it follows the status label
    // in the title line.
    if (g.unread > 0) {
      TextView badge = Ui.text(this, String.valueOf(g.unread), 10, Color.WHITE);
      badge.setBackgroundColor(0xFFE5484D);
      badge.setGravity(Gravity.CENTER);
      badge.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bp.leftMargin = Ui.dp(this, 8);
      top.addView(badge, bp);
    }

    String preview;
    // The prefix depends first on the source: a desktop source wins over the role, and then the
    // user, agent and bare-text cases follow in that order.
    if ("desktop".equals(g.lastSource)) preview = "电脑端：" + Ui.plain(g.lastText);
    else if ("user".equals(g.lastRole)) preview = "你：" + Ui.plain(g.lastText);
    else if ("agent".equals(g.lastRole)) preview = g.lastName + "：" + Ui.plain(g.lastText);
    else preview = Ui.plain(g.lastText);
    TextView sub = Ui.text(this, preview, 12.5f, Ui.TEXT_SECONDARY);
    sub.setSingleLine(true);
    sub.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp.topMargin = Ui.dp(this, 4);
    sub.setLayoutParams(sp);
    col.addView(sub);
    row.addView(col);

    TextView time = Ui.text(this, Ui.time(g.updatedAt), 11, Ui.TEXT_SECONDARY);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.leftMargin = Ui.dp(this, 8);
    time.setLayoutParams(tp);
    row.addView(time);

    row.setOnClickListener(v -> openGroup(g.id));
    row.setOnLongClickListener(v -> { showGroupOptions(g); return true; });
    return row;
  }

  private void openGroup(String groupId) {
    Intent i = new Intent(this, ChatActivity.class);
    i.putExtra("groupId", groupId);
    startActivity(i);
  }

  /**
   * Sheet positions follow the order of the arrays: 0 opens the chat, 1 opens settings, and
   * anything else asks to delete.
   */
  private void showGroupOptions(Models.Group g) {
    Ui.showSheet(this, g.name, "项目群管理", new String[] { "打开群聊", "项目设置", "删除项目群" },
      new String[] { "进入这个项目的会话", "成员、模型、工作目录与通知", "只删除手机端项目群，电脑端会话历史保留" },
      new int[] { R.drawable.ic_message, R.drawable.ic_settings, R.drawable.ic_stop },
      position -> {
        if (position == 0) openGroup(g.id);
        else if (position == 1) {
          Intent i = new Intent(this, GroupSettingsActivity.class);
          i.putExtra("groupId", g.id);
          startActivity(i);
        } else confirmDelete(g);
      });
  }

  private void confirmDelete(Models.Group g) {
    new AlertDialog.Builder(this)
      .setTitle("删除项目群")
      .setMessage("确定删除「" + g.name + "」？电脑上的会话历史仍会保留。")
      .setNegativeButton(R.string.cancel, null)
      .setPositiveButton(R.string.delete, (d, w) -> Bridge.I.background(() -> Bridge.I.deleteGroup(g.id),
        new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject value) { refresh(); }
          @Override public void fail(Exception e) { Ui.toast(MainActivity.this, e.getMessage()); }
        }))
      .show();
  }

  private void renderWorkspaces() {
    workspacesList.removeAllViews();
    // The header repeats the workspace count, so it is rebuilt on every render together with the
    // rows.
    TextView hint = Ui.text(this, "桌面端工作区 · " + workspaces.size(), 11, Ui.TEXT_SECONDARY);
    hint.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 2));
    workspacesList.addView(hint);
    TextView tip = Ui.text(this, "工作区 → 会话列表 → 每个会话独立聊天，不再自动改绑", 11, Ui.TEXT_SECONDARY);
    tip.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, 8));
    tip.setLineSpacing(0, 1.2f);
    workspacesList.addView(tip);
    for (Models.Workspace w : workspaces) workspacesList.addView(workspaceRow(w));
    if (workspaces.isEmpty()) workspacesList.addView(emptyHint("桌面端还没有工作区\n在电脑上打开一个项目目录后，这里会自动同步显示"));
  }

  /**
   * Builds the workspace row in the same layout as a conversation row, with an avatar of size 46,
   * the title with an optional default chip, the path and a stats line.
   */
  private View workspaceRow(Models.Workspace w) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
    row.setBackgroundResource(R.drawable.bg_list_item);
    row.setElevation(Ui.dp(this, 1));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = Ui.dp(this, 3);
    p.bottomMargin = Ui.dp(this, 3);
    row.setLayoutParams(p);

    row.addView(Ui.avatar(this, w.title, w.id, 46));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    cp.leftMargin = Ui.dp(this, 12);
    col.setLayoutParams(cp);
    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.HORIZONTAL);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = Ui.text(this, w.title, 15.5f, Ui.TEXT);
    title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    title.setSingleLine(true);
    title.setEllipsize(TextUtils.TruncateAt.END);
    top.addView(title);
    if (w.isDefault) {
      TextView chip = Ui.text(this, "  默认", 10, Ui.PRIMARY_DARK);
      chip.setBackgroundResource(R.drawable.bg_chip);
      chip.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
      top.addView(chip);
    }
    col.addView(top);

    TextView path = Ui.text(this, w.path, 11.5f, Ui.TEXT_SECONDARY);
    path.setSingleLine(true);
    // Middle ellipsis keeps both the start and the end of a long path visible.
    path.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    path.setPadding(0, Ui.dp(this, 3), 0, 0);
    col.addView(path);

    // For example, sessionCount 3, synced 12 and running give "3 个会话 · 已同步 12 条 · 运行中". The synced
    // part is skipped when the count is 0.
    StringBuilder stat = new StringBuilder().append(w.sessionCount).append(" 个会话");
    if (w.synced > 0) stat.append(" · 已同步 ").append(w.synced).append(" 条");
    if (w.running) stat.append(" · 运行中");
    TextView counts = Ui.text(this, stat.toString(), 10.5f, Ui.TEXT_SECONDARY);
    counts.setPadding(0, Ui.dp(this, 3), 0, 0);
    col.addView(counts);
    row.addView(col);

    TextUtils.isEmpty(w.groupId);
    row.addView(Ui.text(this, "会话列表", 12, Ui.TEXT_SECONDARY));

    row.setOnClickListener(v -> openWorkspace(w));
    row.setOnLongClickListener(v -> { showWorkspaceOptions(w); return true; });
    return row;
  }

  /**
   * Position 2 opens group creation prefilled with the workspace title as name and its path as
   * cwd.
   */
  private void showWorkspaceOptions(Models.Workspace w) {
    Ui.showSheet(this, w.title, w.path,
      new String[] { "会话列表", "新建会话", "自定义建群" },
      new String[] { "查看这个工作区的全部会话", "在相同路径下创建一个新 Session", "以自定义成员和路径创建项目群" },
      new int[] { R.drawable.ic_message, R.drawable.ic_plus, R.drawable.ic_robot },
      position -> {
        if (position == 0) openWorkspace(w);
        else if (position == 1) createWorkspaceSession(w);
        else {
          Intent i = new Intent(this, CreateGroupActivity.class);
          i.putExtra("name", w.title);
          i.putExtra("cwd", w.path);
          startActivity(i);
        }
      });
  }

  /**
   * Opens the group returned by the request when it has an id, and otherwise the workspace's
   * session list. It refreshes in both cases so the new session shows up.
   */
  private void createWorkspaceSession(Models.Workspace w) {
    Ui.toast(this, "正在创建新会话…");
    Bridge.I.background(() -> Bridge.I.createWorkspaceSession(w.id), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject result) {
        JSONObject group = result.optJSONObject("group");
        String id = group == null ? "" : group.optString("id", "");
        if (!TextUtils.isEmpty(id)) openGroup(id);
        else openWorkspace(w);
        refresh();
      }
      @Override public void fail(Exception e) {
        Ui.toast(MainActivity.this, e.getMessage() == null ? "创建会话失败" : e.getMessage());
      }
    });
  }

  /**
   * Returns the first non-DM group whose normalized cwd equals the normalized path, or null when
   * none matches.
   */
  private Models.Group groupForPath(String path) {
    String wanted = normalizePath(path);
    for (Models.Group group : groups) {
      if (!group.isDm() && normalizePath(group.cwd).equals(wanted)) return group;
    }
    return null;
  }

  /**
   * Makes paths comparable by trimming, lower-casing, turning forward slashes into backslashes and
   * removing trailing backslashes, keeping a lone one. For example, " C:/Repo/App/ " becomes
   * "c:\repo\app", "/" becomes "\", and null becomes an empty string.
   */
  private static String normalizePath(String path) {
    String result = path == null ? "" : path.trim().toLowerCase().replace('/', '\\');
    while (result.endsWith("\\") && result.length() > 1) result = result.substring(0, result.length() - 1);
    return result;
  }

  private void openWorkspace(Models.Workspace w) {
    Intent intent = new Intent(this, SessionsActivity.class);
    intent.putExtra("workspaceId", w.id);
    intent.putExtra("title", w.title);
    startActivity(intent);
  }

  /**
   * Uses the shared in-flight flag, so a tap during any workspace sync does nothing. Success opens
   * the returned group. Failure shows a toast and, if the workspace tab is still selected, opens
   * group creation prefilled with this workspace.
   */
  private void syncWorkspace(Models.Workspace w) {
    if (workspaceSyncInFlight) return;
    workspaceSyncInFlight = true;
    Ui.toast(this, "正在同步「" + w.title + "」…");
    Bridge.I.background(() -> Bridge.I.syncWorkspace(w.id, w.path), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject result) {
        workspaceSyncInFlight = false;
        JSONObject group = result.optJSONObject("group");
        if (group == null) {
          Ui.toast(MainActivity.this, "未能建立群聊");
          refresh();
          return;
        }
        openGroup(group.optString("id"));
        refresh();
      }
      @Override public void fail(Exception e) {
        workspaceSyncInFlight = false;
        String message = e.getMessage() == null ? "同步失败" : e.getMessage();
        Ui.toast(MainActivity.this, message);
        if (tabIndex == 2) {
          Intent i = new Intent(MainActivity.this, CreateGroupActivity.class);
          i.putExtra("name", w.title);
          i.putExtra("cwd", w.path);
          startActivity(i);
        }
      }
    });
  }

  /**
   * Throttled to one attempt every 8000 ms. For example, a reconnect sync followed 3 seconds later
   * by selecting the workspace tab skips the second call. The timestamp is set before the request,
   * so failed attempts also count toward the throttle.
   */
  private void syncDefaultWorkspace(boolean automatic) {
    if (!Bridge.I.paired() || workspaceSyncInFlight) return;
    long now = System.currentTimeMillis();
    if (now - lastWorkspaceSyncAt < 8000) return;
    lastWorkspaceSyncAt = now;
    workspaceSyncInFlight = true;
    // Null id and path ask the bridge for the default workspace.
    Bridge.I.background(() -> Bridge.I.syncWorkspace(null, null), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject result) {
        workspaceSyncInFlight = false;
        boolean created = result.optBoolean("created", false);
        JSONObject group = result.optJSONObject("group");
        // A toast appears only when the response reports that a group was newly created; a refresh
        // follows in every success case.
        if (created && group != null) {
          Ui.toast(MainActivity.this, "已自动建立默认群「" + group.optString("name") + "」");
        }
        refresh();
      }
      @Override public void fail(Exception e) {
        workspaceSyncInFlight = false;
        // Errors show only for manual syncs made while the workspace tab is selected. The
        // automatic reconnect sync fails silently.
        if (!automatic && tabIndex == 2) {
          Ui.toast(MainActivity.this, e.getMessage() == null ? "同步工作区失败" : e.getMessage());
        }
      }
    });
  }

  /**
   * The create-group row always comes first, then a header with the agent count, then one row per
   * agent, or a hint when there are none.
   */
  private void renderContacts() {
    contactsList.removeAllViews();
    contactsList.addView(createGroupRow());
    TextView header = Ui.text(this, "AGENTS · " + agents.size(), 11, Ui.TEXT_SECONDARY);
    header.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 6));
    contactsList.addView(header);
    for (Models.Agent a : agents) contactsList.addView(agentRow(a));
    if (agents.isEmpty()) contactsList.addView(emptyHint("没有可用的 Agent 预设\n请先在电脑端的 DeepSeek Harness 里确认模型与预设"));
  }

  private View createGroupRow() {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
    row.setBackgroundResource(R.drawable.bg_list_item);
    TextView plus = new TextView(this);
    plus.setText("+");
    plus.setTextSize(22);
    plus.setTextColor(Color.WHITE);
    plus.setGravity(Gravity.CENTER);
    plus.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setColor(Ui.PRIMARY);
    // The plus sign sits in a 44dp circle filled with the primary colour.
    int size = Ui.dp(this, 44);
    plus.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    plus.setBackground(gd);
    row.addView(plus);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    cp.leftMargin = Ui.dp(this, 12);
    col.setLayoutParams(cp);
    TextView t = Ui.text(this, "创建项目群", 15.5f, Ui.TEXT);
    t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    col.addView(t);
    TextView d = Ui.text(this, "拉多个 Agent 进群，共享一个工作目录", 12, Ui.TEXT_SECONDARY);
    d.setPadding(0, Ui.dp(this, 3), 0, 0);
    col.addView(d);
    row.addView(col);
    row.setOnClickListener(v -> startActivity(new Intent(this, CreateGroupActivity.class)));
    return row;
  }

  /**
   * An agent row shows the avatar, name, optional default chip and a single-line description, and
   * a tap starts or opens the direct chat.
   */
  private View agentRow(Models.Agent a) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(Ui.dp(this, 16), Ui.dp(this, 13), Ui.dp(this, 16), Ui.dp(this, 13));
    row.setBackgroundResource(R.drawable.bg_list_item);
    row.setElevation(Ui.dp(this, 1));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = Ui.dp(this, 3);
    p.bottomMargin = Ui.dp(this, 3);
    row.setLayoutParams(p);
    row.addView(Ui.avatar(this, a.name, a.id, 46));
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    cp.leftMargin = Ui.dp(this, 12);
    col.setLayoutParams(cp);
    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TextView name = Ui.text(this, a.name, 15.5f, Ui.TEXT);
    name.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    top.addView(name);
    if (a.isDefault) {
      TextView chip = Ui.text(this, "  默认", 10, Ui.PRIMARY_DARK);
      chip.setBackgroundResource(R.drawable.bg_chip);
      chip.setPadding(Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2));
      top.addView(chip);
    }
    col.addView(top);
    // For an unusable agent the description line becomes a warning that keeps the description.
    TextView desc = Ui.text(this, a.broken ? "不可用：" + a.description : a.description, 12, Ui.TEXT_SECONDARY);
    desc.setSingleLine(true);
    desc.setEllipsize(TextUtils.TruncateAt.END);
    desc.setPadding(0, Ui.dp(this, 3), 0, 0);
    col.addView(desc);
    row.addView(col);
    row.addView(Ui.text(this, "发消息", 12, Ui.PRIMARY));
    row.setOnClickListener(v -> openDm(a));
    return row;
  }

  /**
   * Unusable agents are refused locally before any request is sent. Success opens the group from
   * the response, and a response without a group counts as a failure.
   */
  private void openDm(Models.Agent a) {
    if (a.broken) {
      Ui.toast(this, "该预设当前不可用");
      return;
    }
    Ui.toast(this, "正在打开与 " + a.name + " 的会话…");
    Bridge.I.background(() -> Bridge.I.openDm(a.id), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject value) {
        JSONObject group = value.optJSONObject("group");
        if (group == null) {
          Ui.toast(MainActivity.this, "创建会话失败");
          return;
        }
        openGroup(group.optString("id"));
      }
      @Override public void fail(Exception e) {
        Ui.toast(MainActivity.this, e.getMessage() == null ? "创建会话失败" : e.getMessage());
      }
    });
  }

  /**
   * Each index in the handler must match the same position in the three parallel arrays. Index 3
   * reconnects by stopping and restarting the event stream and then fetching state.
   */
  private void showMore() {
    Ui.showSheet(this, Bridge.I.computerName().isEmpty() ? "DeepSeek Harness" : Bridge.I.computerName(), "连接、同步与账号",
      new String[] { "网络设置", "配对设备", "推送通道", "重新连接", "切换电脑", "同步全部数据", "账号与用量", "外观主题", "插件管理", "关于" },
      new String[] { "局域网、USB、自备域名与当前地址", "查看已配对的手机，必要时重置", "Webhook 远程通知地址", "重新建立 SSE 与状态连接", "在多台已配对电脑之间切换", "立即拉取全部会话的桌面历史", "绑定账号、余额、用量与充值", "浅色 / 深色 / 跟随系统", "查看并启停电脑端第三方插件", "版本、协议与连接信息" },
      new int[] { R.drawable.ic_wifi, R.drawable.ic_robot, R.drawable.ic_message, R.drawable.ic_refresh, R.drawable.ic_message, R.drawable.ic_refresh, R.drawable.ic_robot, R.drawable.ic_settings, R.drawable.ic_settings, R.drawable.ic_settings }, i -> {
        if (i == 0) showNetwork();
        else if (i == 1) showDevices();
        else if (i == 2) showPushConfig();
        else if (i == 3) { Bridge.I.stopEvents(); Bridge.I.startEvents(); refresh(); }
        else if (i == 4) showComputers();
        else if (i == 5) syncAll();
        else if (i == 6) startActivity(new Intent(this, UsageActivity.class));
        else if (i == 7) showThemePicker();
        else if (i == 8) startActivity(new Intent(this, PluginsActivity.class));
        else if (i == 9) showAbout();
      });
  }

  private void showAbout() {
    String version = UpdateManager.currentVersion(this);
    int code = UpdateManager.currentVersionCode(this);
    // The protocol number in the message is a fixed text, and only the app version and code come
    // from UpdateManager.
    new AlertDialog.Builder(this)
      .setIcon(R.drawable.brand_anywhere)
      .setTitle("关于 DSH 手机")
      .setMessage("APK 版本：v" + version + " (" + code + ")\n"
        + "协议版本：1\n"
        + "电脑端：" + (Bridge.I.computerName().isEmpty() ? "未连接" : Bridge.I.computerName()))
      .setNegativeButton("关闭", null)
      .setNeutralButton("检查更新", (d, w) -> UpdateManager.checkNow(this))
      .show();
  }

  /**
   * items, values and hints are parallel arrays, so the index picked in the sheet selects the
   * stored mode. The current mode gets a check mark.
   */
  private void showThemePicker() {
    String current = ThemeManager.mode(this);
    String[] items = { "跟随系统", "浅色", "深色" };
    String[] values = { "system", "light", "dark" };
    String[] hints = { "随手机深色模式自动切换", "始终使用 anywhere 浅色主题", "始终使用 anywhere 深色主题" };
    for (int i = 0; i < items.length; i++) {
      if (values[i].equals(current)) items[i] = "✓ " + items[i];
    }
    Ui.showSheet(this, "外观主题", "当前：" + ThemeManager.label(current),
      items, hints, new int[] { R.drawable.ic_settings, R.drawable.ic_settings, R.drawable.ic_settings },
      i -> {
        ThemeManager.setMode(this, values[i]);
        // The activity is recreated so the newly stored theme mode is applied.
        recreate();
      });
  }

  private void syncAll() {
    Ui.toast(this, "正在同步全部会话…");
    Bridge.I.background(() -> Bridge.I.syncAll(), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject value) {
        // The number of imported entries defaults to 0 when the response omits it.
        int imported = value.optInt("imported", 0);
        Ui.toast(MainActivity.this, "同步完成，新增 " + imported + " 条");
        refresh();
      }
      @Override public void fail(Exception e) {
        Ui.toast(MainActivity.this, e.getMessage() == null ? "同步失败" : e.getMessage());
      }
    });
  }

  /**
   * The current URL is loaded first so the dialog opens showing it. The saved value is trimmed,
   * and an empty value gets the turned-off message.
   */
  private void showPushConfig() {
    Bridge.I.background(() -> Bridge.I.pushConfig(), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject value) {
        EditText input = new EditText(MainActivity.this);
        input.setHint("https://example.com/push（留空关闭）");
        input.setText(value.optString("url", ""));
        input.setSingleLine(true);
        int p = Ui.dp(MainActivity.this, 16);
        input.setPadding(p, p, p, p);
        new AlertDialog.Builder(MainActivity.this)
          .setTitle("远程推送通道")
          .setMessage("App 不在线时，插件向该 URL POST JSON {title,body}。可接自建 ntfy/Bark 转发服务。")
          .setView(input)
          .setNegativeButton("取消", null)
          .setPositiveButton("保存", (d, w) -> {
            String url = input.getText().toString().trim();
            Bridge.I.background(() -> Bridge.I.setPushUrl(url), new Bridge.Callback<JSONObject>() {
              @Override public void ok(JSONObject r) {
                Ui.toast(MainActivity.this, url.isEmpty() ? "已关闭推送" : "推送通道已保存");
              }
              @Override public void fail(Exception e) {
                Ui.toast(MainActivity.this, e.getMessage() == null ? "保存失败" : e.getMessage());
              }
            });
          })
          .show();
      }
      @Override public void fail(Exception e) {
        Ui.toast(MainActivity.this, e.getMessage() == null ? "读取推送配置失败" : e.getMessage());
      }
    });
  }

  private void showComputers() {
    JSONArray saved = Bridge.I.savedComputers();
    List<String> bases = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    // bases and labels stay index-aligned. The add entry is appended last, and it is checked
    // before bases.get so its index never reaches the shorter bases list.
    for (int i = 0; i < saved.length(); i++) {
      JSONObject o = saved.optJSONObject(i);
      if (o == null) continue;
      String b = o.optString("base");
      String n = o.optString("name", "电脑");
      bases.add(b);
      labels.add((b.equals(Bridge.I.lanBase()) ? "✓ " : "") + n + "\n" + b);
    }
    labels.add("＋ 添加电脑");
    new AlertDialog.Builder(this)
      .setTitle("切换电脑")
      .setItems(labels.toArray(new String[0]), (d, which) -> {
        if (which == labels.size() - 1) {
          Intent i = new Intent(this, ConnectActivity.class);
          i.putExtra("addMode", true);
          startActivity(i);
          return;
        }
        String b = bases.get(which);
        // Picking the computer already in use only shows a toast. A switch refreshes only when
        // switchComputer reports success.
        if (b.equals(Bridge.I.lanBase())) {
          Ui.toast(this, "已经是当前电脑");
          return;
        }
        if (Bridge.I.switchComputer(b)) {
          Ui.toast(this, "已切换到 " + Bridge.I.computerName());
          refresh();
        } else {
          Ui.toast(this, "切换失败");
        }
      })
      .setNegativeButton("关闭", null)
      .show();
  }

  private void showDevices() {
    Bridge.I.background(() -> Bridge.I.devices(), new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject value) {
        JSONArray devices = value.optJSONArray("devices");
        StringBuilder body = new StringBuilder();
        // Each non-null device becomes one line with its name, defaulting to "Android", and its
        // last-seen time. The title count uses the raw array length.
        if (devices != null) for (int i = 0; i < devices.length(); i++) {
          JSONObject d = devices.optJSONObject(i);
          if (d == null) continue;
          body.append("• ").append(d.optString("name", "Android")).append("  ·  ")
            .append(Ui.time(d.optLong("lastSeen"))).append("\n");
        }
        if (body.length() == 0) body.append("暂无已配对设备");
        new AlertDialog.Builder(MainActivity.this)
          .setTitle("已配对设备（" + (devices == null ? 0 : devices.length()) + "）")
          .setMessage(body.toString() + "\n重置会立即吊销所有设备（包括这台手机），并生成新令牌。")
          .setPositiveButton("重置所有配对", (d, w) -> confirmRevokeAll())
          .setNegativeButton("关闭", null)
          .show();
      }
      @Override public void fail(Exception e) {
        Ui.toast(MainActivity.this, e.getMessage() == null ? "读取设备失败" : e.getMessage());
      }
    });
  }

  private void confirmRevokeAll() {
    new AlertDialog.Builder(this)
      .setTitle("重置所有配对？")
      .setMessage("所有手机将立刻失去访问权限，需要重新扫码配对。这台手机也会自动换成新令牌。")
      .setNegativeButton("取消", null)
      .setPositiveButton("重置", (d, w) -> {
        // The device name sent with the reset falls back to "Android" when Build.MODEL is null.
        String name = Build.MODEL == null ? "Android" : Build.MODEL;
        Bridge.I.background(() -> Bridge.I.revokeAllDevices(name), new Bridge.Callback<JSONObject>() {
          @Override public void ok(JSONObject value) {
            // The response carries a new token for this phone. Saving it with the current base and
            // computer name keeps this device paired after every other device is revoked, and an
            // empty token leaves the session unchanged.
            String token = value.optString("token");
            String deviceId = value.optString("deviceId");
            if (!TextUtils.isEmpty(token))
              Bridge.I.saveSession(Bridge.I.base(), token, deviceId, Bridge.I.computerName());
            Ui.toast(MainActivity.this, "已重置，所有设备需重新配对");
            refresh();
          }
          @Override public void fail(Exception e) {
            Ui.toast(MainActivity.this, e.getMessage() == null ? "重置失败" : e.getMessage());
          }
        });
      })
      .show();
  }

  private void showNetwork() {
    String lan = Bridge.I.lanBase();
    String pub = Bridge.I.publicBase();
    String message = "当前：" + Bridge.I.base() + (Bridge.I.usingPublic() ? "（外网）" : "（局域网）")
      + "\n\n局域网：" + (TextUtils.isEmpty(lan) ? "未记录" : lan)
      + "\n\n外网：" + (TextUtils.isEmpty(pub) ? "未获取，先连一次局域网即可自动获取" : pub)
      + "\n\n外网地址由电脑上的隧道自动生成；电脑重启后可能变化。";
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(Ui.dp(this, 20), Ui.dp(this, 4), Ui.dp(this, 20), Ui.dp(this, 4));
    TextView info = Ui.text(this, message, 13, Ui.TEXT_SECONDARY);
    info.setLineSpacing(Ui.dp(this, 3), 1.1f);
    box.addView(info);
    String[] buttons = { "使用局域网地址", "使用外网地址", "手动填写外网地址" };
    // The one-element array lets the button lambdas reach the dialog, which is only created after
    // the buttons are built. Each tap closes the dialog before acting.
    AlertDialog[] holder = new AlertDialog[1];
    for (int i = 0; i < buttons.length; i++) {
      TextView button = Ui.text(this, buttons[i], 15, Ui.PRIMARY_DARK);
      button.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
      button.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
      button.setBackgroundResource(R.drawable.bg_list_item);
      // A copy of the loop index that the click lambda can capture.
      int choice = i;
      button.setOnClickListener(v -> {
        if (holder[0] != null) holder[0].dismiss();
        if (choice == 0) setRoute(Bridge.I.lanBase());
        else if (choice == 1) {
          // The public route needs an address that is already known; otherwise the user is told to
          // refresh over the LAN first.
          if (TextUtils.isEmpty(Bridge.I.publicBase()))
            Ui.toast(this, "还没有获取到外网地址，请先在局域网下刷新一次");
          else setRoute(Bridge.I.publicBase());
        } else promptPublicAddress();
      });
      box.addView(button);
    }
    holder[0] = new AlertDialog.Builder(this)
      .setTitle("网络设置")
      .setView(box)
      .setNegativeButton("关闭", null)
      .show();
  }

  private void promptPublicAddress() {
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setHint("https://xxx.serveousercontent.com");
    input.setText(Bridge.I.publicBase());
    input.setBackgroundResource(R.drawable.bg_field);
    input.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
    LinearLayout box = new LinearLayout(this);
    box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
    box.addView(input, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    new AlertDialog.Builder(this)
      .setTitle("外网地址")
      .setView(box)
      .setNegativeButton(R.string.cancel, null)
      .setPositiveButton("使用", (d, w) -> {
        // Blank input is ignored. The address is saved before the route test, so it stays stored
        // even if the test fails.
        String address = input.getText().toString().trim();
        if (TextUtils.isEmpty(address)) return;
        Bridge.I.savePublicBase(address);
        setRoute(address);
      })
      .show();
  }

  private void setRoute(String base) {
    if (TextUtils.isEmpty(base)) return;
    Ui.toast(this, "正在测试连接…");
    // switchTo runs on the background thread, and an empty JSONObject is returned only to satisfy
    // the JSONObject callback type.
    Bridge.I.background(() -> {
      Bridge.I.switchTo(base);
      return new JSONObject();
    }, new Bridge.Callback<JSONObject>() {
      @Override public void ok(JSONObject ignored) {
        Ui.toast(MainActivity.this, "已切换：" + Bridge.I.base());
        renderLink(Bridge.I.isConnected());
        refresh();
      }
      // On failure, if the bridge ended up on the public route, it quietly switches back to the
      // LAN base, and the indicator then shows whatever link state remains.
      @Override public void fail(Exception e) {
        Ui.toast(MainActivity.this, "连接失败：" + (e.getMessage() == null ? "不可达" : e.getMessage()));
        if (Bridge.I.usingPublic()) Bridge.I.switchToQuiet(Bridge.I.lanBase());
        renderLink(Bridge.I.isConnected());
      }
    });
  }

  /**
   * Shared centred placeholder text with large vertical padding, used by each tab's empty state.
   */
  private View emptyHint(String text) {
    TextView view = Ui.text(this, text, 12.5f, Ui.TEXT_SECONDARY);
    view.setGravity(Gravity.CENTER);
    view.setLineSpacing(0, 1.35f);
    view.setPadding(Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24), Ui.dp(this, 48));
    return view;
  }
}
