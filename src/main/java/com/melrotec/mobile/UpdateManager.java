/*
 * Compares the client version reported in the server's health response with the installed
 * versionName and, when the remote one is newer, downloads that APK through the system
 * DownloadManager and hands it to the package installer. Control runs from check or checkNow to a
 * background health call, then back to the main thread for prompt, then download, the completion
 * broadcast and finally install, which first verifies the archive's package name and signing
 * certificates. The only shared state is lastCheckAt, a static timestamp that throttles automatic
 * checks. Manual checks bypass the throttle and report every outcome by toast, while automatic
 * ones stay silent unless an update is found.
 */
package com.melrotec.mobile;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/** Checks the PC server for a new APK after the user has chosen a server address. */
public final class UpdateManager {
    /**
     * Toasts and the prompt are posted through this handler so they run on the main thread,
     * whatever thread the Bridge callback arrives on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Start time in milliseconds of the last check, manual or automatic; it is zero when the
     * process starts, so the first automatic check always runs.
     */
    private static long lastCheckAt;

    public static void check(Activity activity) {
        // The window is 6 * 60 * 60 * 1000 = 21,600,000 ms, so after a check at 10:00 every
        // automatic call before 16:00 returns here.
        if (System.currentTimeMillis() - lastCheckAt < 6 * 60 * 60 * 1000L) return;
        checkNow(activity, false);
    }

    public static void checkNow(Activity activity) {
        checkNow(activity, true);
    }

    private static void checkNow(Activity activity, boolean manual) {
        // Stamped before the network call, so a failed or still-pending check also counts, and a
        // manual check pushes back the next automatic one.
        lastCheckAt = System.currentTimeMillis();
        if (manual) Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
        String base = Bridge.I.base();
        if (base == null || base.isEmpty()) {
            if (manual) Toast.makeText(activity, "尚未连接电脑，无法检查更新", Toast.LENGTH_SHORT).show();
            return;
        }
        Bridge.I.background(() -> Bridge.I.health(base), new Bridge.Callback<JSONObject>() {
            @Override public void ok(JSONObject health) {
                // A missing clientVersion becomes "", which isNewer parses as a single 0
                // component, so no update is offered.
                String remote = health.optString("clientVersion", "");
                String local = versionName(activity);
                if (!isNewer(remote, local)) {
                    if (manual) MAIN.post(() -> Toast.makeText(activity, "当前已是最新版本 v" + local
                            + (remote.isEmpty() ? "" : "（电脑端提供 v" + remote + "）"), Toast.LENGTH_LONG).show());
                    return;
                }
                String path = health.optString("clientDownload", "/download/app.apk");
                // A path without a leading slash gets one, so "download/app.apk" and
                // "/download/app.apk" both become base + "/download/app.apk".
                String url = base + (path.startsWith("/") ? path : "/" + path);
                MAIN.post(() -> prompt(activity, local, remote, url));
            }
            @Override public void fail(Exception error) {
                if (manual) MAIN.post(() -> Toast.makeText(activity, "检查更新失败："
                        + (error.getMessage() == null ? "网络错误" : error.getMessage()), Toast.LENGTH_LONG).show());
            }
        });
    }

    private static void prompt(Activity activity, String local, String remote, String url) {
        // The activity may have been finished while the health request was in flight; nothing is
        // shown or downloaded then.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Toast.makeText(activity, "发现新版本 v" + remote + "，开始自动下载…", Toast.LENGTH_SHORT).show();
        download(activity, url, remote);
    }

    /** Downloads the APK into the app-specific download dir and launches the system installer once it completes. */
    private static void download(Activity activity, String url, String version) {
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(activity, "无法创建更新目录", Toast.LENGTH_SHORT).show();
            return;
        }
        File apk = new File(dir, "DSH-Mobile-" + version + ".apk");
        // Removes a leftover file from an earlier attempt at the same version, so the file that
        // install later checks is the one this download writes.
        if (apk.exists()) apk.delete();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) { Toast.makeText(activity, "系统下载服务不可用", Toast.LENGTH_SHORT).show(); return; }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("DSH 手机更新 " + version)
                .setDescription("正在下载安装包…")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationUri(Uri.fromFile(apk));
        // The returned id is what the completion receiver matches against, since the completion
        // broadcast is sent for every download.
        long downloadId = manager.enqueue(request);
        // The receiver and the installer go through the application context, which outlives the
        // activity, so leaving the screen during the download still opens the installer.
        Context app = activity.getApplicationContext();
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("正在下载 " + version + " …");
        // Cancelling only hides the dialog; the download continues and the receiver stays
        // registered, so the installer still opens when it finishes.
        progress.setCancelable(true);
        progress.show();
        // The dialog belongs to the activity's window, so it goes when the activity is destroyed.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override public void onDestroy(LifecycleOwner owner) { progress.dismiss(); }
            });
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent broadcast) {
                if (broadcast.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                // Unregistering here makes the receiver one-shot; the catch covers the case where
                // it is already gone.
                try { app.unregisterReceiver(this); } catch (Exception ignored) {}
                if (progress.isShowing()) progress.dismiss();
                install(app, apk);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 registration goes through ContextCompat with an explicit export flag; older
        // levels use the plain two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.registerReceiver(
                app, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        else app.registerReceiver(receiver, filter);
    }

    private static void install(Context context, File apk) {
        // The completion broadcast can arrive without a usable file, so absence is reported as a
        // failed download.
        if (!apk.exists()) { Toast.makeText(context, "更新包下载失败", Toast.LENGTH_SHORT).show(); return; }
        if (!matchesInstalledPackage(context, apk)) {
            // A mismatched archive is deleted so it is never offered to the installer again.
            apk.delete();
            Toast.makeText(context, "更新包签名与当前应用不一致", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The authority must match a provider declared as "<package>.fileprovider"; a content
            // URI plus FLAG_GRANT_READ_URI_PERMISSION lets the installer read a file in this app's
            // private directory.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception error) {
            Toast.makeText(context, "无法启动安装器：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** The downloaded archive must carry this app's package name and the same signing certificates. */
    @SuppressWarnings("deprecation")
    private static boolean matchesInstalledPackage(Context context, File apk) {
        // Any exception, a null archive, a different package name or an empty signature array all
        // give false, so install refuses the file.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] incoming = archive.signatures;
            Signature[] current = installed.signatures;
            if (incoming == null || current == null || incoming.length == 0 || current.length == 0) return false;
            // Comparison ignores order, so {A, B} against {B, A} matches, while {A} against {A, B}
            // does not.
            return new HashSet<>(Arrays.asList(incoming)).equals(new HashSet<>(Arrays.asList(current)));
        } catch (Exception error) {
            return false;
        }
    }

    private static String versionName(Context context) {
        // Failure yields "", which isNewer treats like version 0.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (Exception error) { return ""; }
    }

    public static String currentVersion(Context context) {
        return versionName(context);
    }

    public static int currentVersionCode(Context context) {
        // Uses the int versionCode and falls back to 0 when the lookup fails.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; }
        catch (Exception error) { return 0; }
    }

    public static boolean isNewer(String remote, String local) {
        // Components are compared numerically left to right, and the shorter version is padded
        // with zeros: "1.10" beats "1.9" because 10 > 9, while "1.2" against "1.2.0" is equal and
        // returns false.
        if (remote == null || local == null) return false;
        String[] candidate = remote.trim().split("\\.");
        String[] current = local.trim().split("\\.");
        int count = Math.max(candidate.length, current.length);
        for (int index = 0; index < count; index++) {
            int left = index < candidate.length ? numeric(candidate[index]) : 0;
            int right = index < current.length ? numeric(current[index]) : 0;
            if (left != right) return left > right;
        }
        return false;
    }

    private static int numeric(String value) {
        // Everything from the first non-digit on is dropped: "3-beta" becomes 3, while "rc1"
        // becomes "" and the parse failure yields 0.
        try { return Integer.parseInt(value.replaceAll("[^0-9].*$", "")); }
        catch (Exception error) { return 0; }
    }

    private UpdateManager() {}
}
