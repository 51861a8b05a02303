/*
 * Connects the "cx.paopao/vpn" method channel and a state event channel to PaoVpnService and the
 * Ppcore core. Every call goes through dispatch, which answers most methods at once on the calling
 * thread. The blocking select, mode and urlTest calls run on the io pool and post their replies
 * back through the main-looper handler. The prepare reply is parked in pendingPrepare until
 * onActivityResult receives the VPN consent result. State changes reach the event stream through
 * the listener that StateStreamHandler installs.
 */
package cx.paopao.paopao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import cx.paopao.ppcore.Ppcore;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.Objects;

public final class MainActivity extends FlutterActivity {

    /**
     * Request code for the VPN consent screen; onActivityResult compares against it to know that a
     * result belongs to the waiting prepare call.
     */
    private final int reqVpn = 20560;
    /**
     * Only one reply is held at a time, so a prepare that starts while another is waiting replaces
     * the earlier reply.
     */
    private Result pendingPrepare;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        MethodChannel ctl = new MethodChannel(messenger, "cx.paopao/vpn");
        // Calls are routed through dispatch together with this activity, so the handlers can reach
        // the io pool, the main handler and pendingPrepare.
        ctl.setMethodCallHandler((call, reply) -> dispatch(this, call, reply));

        EventChannel ev = new EventChannel(messenger);
        // Stream requests on the event channel go to StateStreamHandler, which installs or clears
        // the service's state listener on listen and cancel.
        ev.setStreamHandler(new StateStreamHandler());
    }

    /** Asks for the notification permission on Android 13+ when it is not granted yet. */
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request does not block; prepare goes on to ask for VPN consent without
                // waiting for the user's answer.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 20561);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the VPN consent result is consumed here; every other request code is passed to the
        // superclass.
        if (requestCode == reqVpn) {
            Result pending = pendingPrepare;
            // The prepare call resolves to true only when the user accepted the consent dialog
            // (RESULT_OK); a cancel gives false.
            if (pending != null) pending.success(resultCode == Activity.RESULT_OK);
            // Cleared so that a later result with the same code finds no reply to answer.
            pendingPrepare = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Worker pool for the blocking core calls, so they stay off the main thread. */
    private final java.util.concurrent.ExecutorService io =
            java.util.concurrent.Executors.newFixedThreadPool(8);

    @Override
    protected void onDestroy() {
        // Tasks already handed to the pool still run; its threads end once they are done.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Handler on the main looper; the worker tasks post every reply through it, so replies are
     * sent from the main thread.
     */
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());

    private static void replySelectError(Result r, Exception e) {
        // The error code "select" marks a failed selection; the exception message becomes the
        // error message.
        r.error("select", e.getMessage(), null);
    }

    /** Selects a proxy in a group off the main thread and replies on the main thread. */
    private static void runSelect(MethodCall call, MainActivity self, Result r) {
        try {
            // A missing group or name throws here and, like a failure inside Ppcore.select, is
            // turned into a "select" error reply.
            String group = (String) Objects.requireNonNull(call.argument("group"));
            String name = (String) Objects.requireNonNull(call.argument("name"));
            Ppcore.select(group, name);
            self.main.post(() -> replyNull(r));
        } catch (Exception e) {
            self.main.post(() -> replySelectError(r, e));
        }
    }

    private static void replyNull(Result r) { r.success(null); }

    private static void replyModeError(Result r, Exception e) {
        r.error("mode", e.getMessage(), null);
    }

    /** Sets the core mode; replies null on success, or a "mode" error. */
    private static void runSetMode(MethodCall call, MainActivity self, Result r) {
        try {
            // A missing mode argument throws NullPointerException, which the catch turns into a
            // "mode" error reply.
            String m = (String) Objects.requireNonNull(call.argument("mode"));
            Ppcore.setMode(m);
            self.main.post(() -> replyModeDone(r));
        } catch (Exception e) {
            self.main.post(() -> replyModeError(r, e));
        }
    }

    private static void replyModeDone(Result r) { r.success(null); }

    /** The urlTest round trip: a bounded probe, run off the platform thread. */
    private static void runUrlTest(MethodCall call, MainActivity self, Result r) {
        try {
            // A missing name or url and a failure inside the probe become a "urlTest" error reply.
            String name = (String) Objects.requireNonNull(call.argument("name"));
            String url = (String) Objects.requireNonNull(call.argument("url"));
            Integer timeoutArgument = (Integer) call.argument("timeout");
            // Without a timeout argument the probe uses 5000, so a call with only name and url runs
            // Ppcore.urlTest(name, url, 5000).
            int timeout = timeoutArgument != null ? timeoutArgument : 5000;
            long delay = Ppcore.urlTest(name, url, timeout);
            // The delay is narrowed to int and held in an effectively final local, so the posted
            // lambda can capture it.
            int replyDelay = (int) delay;
            self.main.post(() -> r.success(replyDelay));
        } catch (Exception e) {
            self.main.post(() -> r.error("urlTest", e.getMessage(), null));
        }
    }

    /** Handles a call on the vpn method channel. */
    private static void dispatch(MainActivity self, MethodCall call, Result r) {
        // Methods that read state or start activities reply right away; select, mode and urlTest
        // are handed to the io pool and reply later from the main thread.
        switch (call.method) {
            case "start": {
                // The config argument is required and a missing title becomes an empty string; the
                // reply is sent as soon as start returns.
                PaoVpnService.Companion.start(
                        self,
                        (String) Objects.requireNonNull(call.argument("config")),
                        call.argument("title") != null ? (String) call.argument("title") : "");
                r.success(null);
                break;
            }
            case "stop":
                PaoVpnService.Companion.stop(self);
                r.success(null);
                break;
            case "prepare": {
                // The notification permission is asked for together with VPN consent.
                self.requestNotificationPermission();
                Intent intent = VpnService.prepare(self);
                if (intent == null) {
                    r.success(true); // already consented
                } else {
                    self.pendingPrepare = r; // reply comes from onActivityResult
                    self.startActivityForResult(intent, self.reqVpn);
                }
                break;
            }
            case "state":
                // Replies with the enum constant name of the service state, the same strings the
                // event stream sends.
                r.success(PaoVpnService.Companion.getState().name());
                break;
            case "lastError": {
                // The service's own error takes precedence; the core is asked only when it is
                // null, and a core failure gives an empty string rather than an error reply.
                String err = PaoVpnService.Companion.getLastError();
                if (err == null) {
                    try {
                        err = Ppcore.lastError();
                    } catch (Throwable ignored) {
                        err = "";
                    }
                }
                r.success(err);
                break;
            }
            case "log": {
                // the service's log text plus the core-side last error
                String svcLog = PaoVpnService.Companion.logText();
                String core;
                try {
                    // Any Throwable from the core is caught, so the log request always returns
                    // text, with the failure written into it.
                    core = Ppcore.lastError();
                } catch (Throwable t) {
                    core = "unavailable (" + t + ")";
                }
                // For example, service log "x" and core error "y" give "x\ncore: y".
                r.success(svcLog + "\ncore: " + core);
                break;
            }
            case "version": {
                String v;
                try {
                    // A failure is reported inside the returned string instead of as a channel
                    // error.
                    v = Ppcore.version();
                } catch (Throwable t) {
                    v = "unavailable: " + t;
                }
                r.success(v);
                break;
            }
            case "now": {
                String chosen;
                try {
                    // A missing group and a core failure both reply with an empty string.
                    String group = (String) Objects.requireNonNull(call.argument("group"));
                    chosen = Ppcore.now(group);
                } catch (Throwable t) {
                    chosen = "";
                }
                r.success(chosen);
                break;
            }
            case "select": {
                self.io.execute(() -> runSelect(call, self, r));
                break;
            }
            case "mode": {
                self.io.execute(() -> runSetMode(call, self, r));
                break;
            }
            case "abi": {
                String[] abis = android.os.Build.SUPPORTED_ABIS;
                // Only the device's first, preferred ABI is returned; an empty array gives an
                // empty string.
                r.success(abis != null && abis.length > 0 ? abis[0] : "");
                break;
            }
            case "homeDir": {
                r.success(PaoVpnService.Companion.homeDir(self).getAbsolutePath());
                break;
            }
            case "urlTest": {
                self.io.execute(() -> runUrlTest(call, self, r));
                break;
            }
            case "traffic": {
                String t;
                try {
                    t = Ppcore.traffic();
                } catch (Throwable ignored) {
                    // A failure is reported as "0,0" instead of as an error.
                    t = "0,0";
                }
                r.success(t);
                break;
            }
            case "batteryExempt": {
                PowerManager pm = (PowerManager) self.getSystemService(POWER_SERVICE);
                // True when the app is already exempt from battery optimizations.
                r.success(pm.isIgnoringBatteryOptimizations(self.getPackageName()));
                break;
            }
            case "requestBatteryExempt": {
                try {
                    // The per-package request is tried first; if it throws, the general battery
                    // optimization settings screen opens instead, and a failure there is ignored.
                    // The reply is null either way, so the outcome is learned through
                    // batteryExempt.
                    Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + self.getPackageName()));
                    self.startActivity(i);
                } catch (Exception e) {
                    try {
                        self.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Exception ignored) {}
                }
                r.success(null);
                break;
            }
            case "updateDir": {
                File dir = new File(self.getCacheDir(), "updates");
                // mkdirs does nothing when the directory exists, so repeated calls return the same
                // path.
                dir.mkdirs();
                r.success(dir.getAbsolutePath());
                break;
            }
            case "installApk": {
                // Check install permission
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                        && !self.getPackageManager().canRequestPackageInstalls()) {
                    // Open settings to grant permission
                    try {
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + self.getPackageName()));
                        self.startActivity(i);
                    } catch (Exception ignored) {}
                    // A success value, not an error, signals the missing permission, after the
                    // settings screen has been opened.
                    r.success("need_permission");
                    break;
                }

                try {
                    String path = (String) Objects.requireNonNull(call.argument("path"));
                    File file = new File(path);
                    // The APK is shared through the FileProvider authority "<package>.files"; a
                    // path outside the directories that provider exposes makes getUriForFile
                    // throw, which ends in an "install" error.
                    Uri uri = FileProvider.getUriForFile(
                            self,
                            self.getPackageName() + ".files",
                            file);
                    // The read grant lets the installer open the content URI, and NEW_TASK starts
                    // it in its own task.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    self.startActivity(intent);
                    // "ok" only means the installer screen was launched, not that the installation
                    // finished.
                    r.success("ok");
                } catch (Throwable t) {
                    r.error("install", t.toString(), null);
                }
                break;
            }
            default:
                // Unknown method names get notImplemented rather than an error.
                r.notImplemented();
        }
    }
}
