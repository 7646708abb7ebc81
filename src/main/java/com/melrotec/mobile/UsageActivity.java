/*
 * Fetches a usage snapshot through Bridge in the background and fills the account header, avatar,
 * balance and usage counters from its JSON. Refresh repeats the fetch, and the platform button
 * opens the usage URL from the last snapshot's links object. links is the only state passed from
 * render to openPlatform, so the button can only open a page after a load has succeeded.
 */
package com.melrotec.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows the DeepSeek profile and usage mirrored from the PC side. */
public class UsageActivity extends AppCompatActivity {
    private TextView nameView;
    private TextView contactView;
    private TextView stateView;
    private TextView balanceView;
    private TextView sessionsView;
    private TextView messagesView;
    private TextView todayView;
    private TextView runningView;
    private FrameLayout avatarBox;
    /**
     * Null until the first successful render; every render replaces it, with null when the
     * snapshot has no links object.
     */
    private JSONObject links;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupStatusBar(this);
        setContentView(R.layout.activity_usage);
        nameView = findViewById(R.id.account_name);
        contactView = findViewById(R.id.account_contact);
        stateView = findViewById(R.id.account_state);
        balanceView = findViewById(R.id.balance);
        sessionsView = findViewById(R.id.usage_sessions);
        messagesView = findViewById(R.id.usage_messages);
        todayView = findViewById(R.id.usage_today);
        runningView = findViewById(R.id.usage_running);
        avatarBox = findViewById(R.id.avatar);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.refresh).setOnClickListener(v -> load());
        findViewById(R.id.platform_button).setOnClickListener(v -> openPlatform());
        load();
    }

    private void load() {
        stateView.setText("读取中…");
        Bridge.I.background(() -> Bridge.I.usage(), new Bridge.Callback<JSONObject>() {
            @Override public void ok(JSONObject data) { render(data); }
            @Override public void fail(Exception error) {
                // Values from an earlier successful load stay on screen; the contact line is
                // reused to show the error message, or is cleared when there is none.
                stateView.setText("读取失败");
                contactView.setText(error.getMessage() == null ? "" : error.getMessage());
            }
        });
    }

    private void render(JSONObject data) {
        links = data.optJSONObject("links");
        boolean signedIn = data.optBoolean("signedIn");
        JSONObject profile = data.optJSONObject("profile");
        // A wrapper whose status is "ready" is unwrapped to its value; otherwise name, contact and
        // id are read from the wrapper itself, and a missing value leaves profile null.
        if (profile != null && "ready".equals(profile.optString("status"))) profile = profile.optJSONObject("value");
        String name = profile == null ? "" : profile.optString("name", "");
        String contact = profile == null ? "" : profile.optString("contact", "");
        String id = profile == null ? "" : profile.optString("id", "");
        // The fallback label depends only on signedIn when the profile has no name.
        if (TextUtils.isEmpty(name)) name = signedIn ? "DeepSeek 账号" : "未绑定账号";
        nameView.setText(name);
        contactView.setText(TextUtils.isEmpty(contact) ? "电脑端绑定的 DeepSeek 账号" : contact);
        stateView.setText(signedIn ? "已自动读取" : "未绑定");
        // Cleared first so repeated refreshes replace the avatar instead of stacking views.
        avatarBox.removeAllViews();
        // Passes the id, or the contact when the id is empty, and sizes the box to 58 dp on both
        // sides.
        avatarBox.addView(Ui.avatar(this, name, TextUtils.isEmpty(id) ? contact : id, 58),
                new FrameLayout.LayoutParams(Ui.dp(this, 58f), Ui.dp(this, 58f)));
        JSONObject balances = data.optJSONObject("balance");
        balanceView.setText(formatBalance(balances));
        JSONObject usage = data.optJSONObject("usage");
        // Without a usage object the counters keep their previous text.
        if (usage != null) {
            sessionsView.setText(String.valueOf(usage.optInt("sessions", 0)));
            messagesView.setText(String.valueOf(usage.optInt("messages", 0)));
            todayView.setText(String.valueOf(usage.optInt("todayMessages", 0)));
            runningView.setText(String.valueOf(usage.optInt("running", 0)));
        }
    }

    private String formatBalance(JSONObject balances) {
        if (balances == null || !"ready".equals(balances.optString("status"))) return "—";
        JSONArray wallets = balances.optJSONArray("value");
        if (wallets == null || wallets.length() == 0) return "—";
        // Only the first wallet in the array is shown.
        return formatWallet(wallets.optJSONObject(0));
    }

    private String formatWallet(JSONObject wallet) {
        if (wallet == null) return "—";
        String currency = wallet.optString("currency", "CNY");
        String amount = wallet.optString("balance", "0");
        // "12.345" becomes "12.35" and "1e3" becomes "1000.00"; a value that is not a number stays
        // as the raw string.
        try { amount = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString(); }
        catch (NumberFormatException ignored) {}
        // Only "USD" gets the dollar sign; every other currency, including the default CNY, gets
        // the yuan sign.
        return ("USD".equals(currency) ? "$ " : "¥ ") + amount;
    }

    private void openPlatform() {
        // Before the first successful render links is null, so the toast below is shown.
        String url = links == null ? "" : links.optString("usageUrl", "");
        if (TextUtils.isEmpty(url)) { Ui.toast(this, "电脑端没有返回平台用量地址"); return; }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            Ui.toast(this, "无法打开浏览器");
        }
    }
}
