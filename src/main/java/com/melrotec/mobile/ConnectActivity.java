/*
 * A pairing screen that collects host, port and six-character code and pairs the phone with the
 * desktop bridge. Fields start from the saved draft, or blank defaults in add mode, and on first
 * creation are overridden by intent extras or URI query parameters; when both host and code
 * arrive, a confirmation dialog offers to connect. connect() validates the fields, builds a base
 * URL, saves the draft, runs the health check and pairing in the background, then saves the
 * session and opens MainActivity. busy blocks overlapping attempts, and onResume skips to
 * MainActivity once paired unless in add mode.
 */
package com.melrotec.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import org.json.JSONObject;

/** Pairing screen for the desktop bridge. */
public class ConnectActivity extends AppCompatActivity {
    private EditText hostField;
    private EditText portField;
    private EditText codeField;
    private Button connectButton;
    private TextView status;
    /**
     * True from the start of connect() until its callback; it blocks a second attempt and stops
     * onResume from overwriting the progress text.
     */
    private boolean busy;
    /**
     * Set from the "addMode" extra; in add mode the draft is ignored and an existing pairing does
     * not skip this screen.
     */
    private boolean addMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.setupStatusBar(this);
        setContentView(R.layout.activity_connect);
        Bridge.I.init(this);
        addMode = getIntent() != null && getIntent().getBooleanExtra("addMode", false);

        hostField = findViewById(R.id.host);
        portField = findViewById(R.id.port);
        codeField = findViewById(R.id.code);
        connectButton = findViewById(R.id.connect);
        status = findViewById(R.id.status);
        Button usbModeButton = findViewById(R.id.usb_mode);
        if (usbModeButton != null) usbModeButton.setOnClickListener(v -> showUsbHelp());

        // Adding an account starts from clean defaults; re-connecting fills
        // from the saved draft.
        String defaultHost = Bridge.I.draftHost();
        String defaultPort = Bridge.I.draftPort();
        if (addMode) {
            defaultHost = "";
            defaultPort = "8788";
        }
        if (!TextUtils.isEmpty(defaultHost)) hostField.setText(defaultHost);
        // An empty draft port falls back to 8788.
        portField.setText(TextUtils.isEmpty(defaultPort) ? "8788" : defaultPort);
        codeField.setText(addMode ? "" : Bridge.I.draftCode());
        Intent hostIntent = getIntent();
        // savedInstanceState is null only on first creation, so recreating the screen does not
        // reapply intent values or reopen the dialog.
        if (savedInstanceState == null && hostIntent != null) {
            Uri uri = hostIntent.getData();
            String h = hostIntent.getStringExtra("host");
            String p = hostIntent.getStringExtra("port");
            String c = hostIntent.getStringExtra("code");
            // Each URI query parameter, when present, overrides the matching extra on its own.
            if (uri != null) {
                if (uri.getQueryParameter("host") != null) h = uri.getQueryParameter("host");
                if (uri.getQueryParameter("port") != null) p = uri.getQueryParameter("port");
                if (uri.getQueryParameter("code") != null) c = uri.getQueryParameter("code");
            }
            if (!TextUtils.isEmpty(h)) hostField.setText(h);
            if (!TextUtils.isEmpty(p)) portField.setText(p);
            if (!TextUtils.isEmpty(c)) codeField.setText(c);
            // Host and code must both be present; the user still has to confirm before connect()
            // runs.
            if (!TextUtils.isEmpty(h) && !TextUtils.isEmpty(c)) confirmConnect();
        }
        connectButton.setOnClickListener(v -> connect());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Bridge.I.paired() && !addMode) {
            openMain();
            return;
        }
        if (!busy) {
            // Skipped while busy so the "connecting" text stays visible.
            status.setText("请先在电脑上打开桥接页面，确认地址与配对码");
        }
    }

    private void showUsbHelp() {
        new AlertDialog.Builder(this)
                .setTitle("USB 数据线连接")
                .setMessage(
                        "1. 手机开启「开发者选项 → USB 调试」\n" +
                        "2. 用数据线连接电脑，并在手机上允许 USB 调试\n" +
                        "3. 电脑执行：\nadb reverse tcp:8788 tcp:8788\n" +
                        "4. 回本页点「使用 USB 地址」，输入电脑页面上的 6 位配对码\n\n" +
                        "USB 模式使用反向端口，不需要 Wi-Fi，也不需要域名。")
                .setPositiveButton("使用 USB 地址", (dialog, which) -> {
                    // Fills the loopback address with port 8788, the port in the adb reverse
                    // command this dialog shows.
                    hostField.setText("127.0.0.1");
                    portField.setText("8788");
                    Ui.toast(this, "已填入 127.0.0.1:8788，请确认 adb reverse 已执行");
                })
                .setNeutralButton("复制命令", (dialog, which) -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("adb reverse", "adb reverse tcp:8788 tcp:8788"));
                    Ui.toast(this, "已复制 adb reverse 命令");
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmConnect() {
        String target = hostField.getText().toString().trim();
        String p = portField.getText().toString().trim();
        // The port is added to the dialog text only; it does not change the fields.
        if (!p.isEmpty()) target = target + "（端口 " + p + "）";
        new AlertDialog.Builder(this)
                .setTitle("连接到电脑")
                .setMessage("是否与 " + target + " 配对？")
                .setPositiveButton("连接", (dialog, which) -> connect())
                .setNegativeButton("取消", null)
                .show();
    }

    private void connect() {
        // A second tap while connecting is ignored.
        if (busy) return;
        String rawHost = hostField.getText().toString().trim();
        String port = portField.getText().toString().trim();
        String code = codeField.getText().toString().trim();
        if (rawHost.isEmpty()) {
            Ui.toast(this, "请填写电脑地址");
            return;
        }
        if (port.isEmpty()) port = "8788";
        // Only the length is checked, so any six characters pass here.
        if (code.length() != 6) {
            Ui.toast(this, "配对码是 6 位数字");
            return;
        }

        String url = rawHost;
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        String scheme = url.startsWith("https://") ? "https://" : "http://";
        String rest = url.substring(scheme.length());
        if (!rest.matches(".*:\\d+$")) rest = rest + ":" + port;
        String baseUrl = scheme + rest;
        if (baseUrl.startsWith("https://") && baseUrl.endsWith(":443")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 4);
        }

        final String finalUrl = baseUrl;
        // The draft keeps the raw host text and is saved before the request, so a failed attempt
        // still pre-fills the form next time.
        Bridge.I.saveDraft(rawHost, port, code);
        busy = true;
        connectButton.setEnabled(false);
        connectButton.setText("正在连接…");
        status.setText("正在连接 " + finalUrl + " …");

        Bridge.I.background(() -> {
            // Health check, then pairing with the device model; an empty token throws instead of
            // returning a result.
            Bridge.I.health(finalUrl);
            JSONObject r = Bridge.I.pair(finalUrl, code,
                    Build.MODEL == null ? "Android" : Build.MODEL);
            String token = r.optString("token");
            String deviceId = r.optString("deviceId");
            JSONObject server = r.optJSONObject("server");
            // The bridge host is "" when the reply has no server object.
            String bridgeHost = server == null ? "" : server.optString("host", "");
            if (TextUtils.isEmpty(token)) throw new IOException("配对失败：电脑没有返回令牌");
            return new Object[]{finalUrl, token, deviceId, bridgeHost};
        }, new Bridge.Callback<Object[]>() {
            @Override
            public void ok(Object[] result) {
                // Array slots are url, token, deviceId and bridge host, in the order the lambda
                // built them.
                Bridge.I.saveSession((String) result[0], (String) result[1],
                        (String) result[2], (String) result[3]);
                busy = false;
                connectButton.setEnabled(true);
                connectButton.setText(R.string.connect_action);
                status.setText("配对成功，正在进入…");
                openMain();
            }

            @Override
            public void fail(Exception e) {
                busy = false;
                connectButton.setEnabled(true);
                connectButton.setText(R.string.connect_action);
                // A null exception message shows as a generic failure text.
                String msg = e.getMessage() == null ? "连接失败" : e.getMessage();
                status.setText("连接失败：" + msg
                        + "\n请确认手机与电脑在同一 Wi-Fi，或已执行 adb reverse；地址/端口/配对码正确");
                Ui.toast(ConnectActivity.this, msg);
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() removes the pairing screen, so Back from MainActivity does not return here.
        finish();
    }
}
