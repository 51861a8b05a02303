/*
 * Runs the device-wide VPN: the static Companion writes the connection config to disk and sends
 * START or STOP intents, and onStartCommand hands that work to a single worker thread. launch
 * builds the TUN interface and gives its descriptor to Ppcore; shutdown and onDestroy stop it
 * again. State, last error, title, listener and a rolling log are static, so the UI can read them
 * through Companion without binding. Every state change goes through emit, which logs it, stores
 * it and posts it to the listener on the main thread.
 */
package cx.paopao.paopao;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import cx.paopao.ppcore.Ppcore;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;

public final class PaoVpnService extends VpnService {
    public static final String FD_PLACEHOLDER = "\"__TUN_FD__\"";
    private static final String CHANNEL = "vpn";
    private static final String ACTION_START = "cx.paopao.vpn.START";
    private static final String ACTION_STOP = "cx.paopao.vpn.STOP";

    /**
     * Set to a message when a launch fails or the foreground start is refused, and cleared at the
     * start of each launch attempt.
     */
    private static volatile String lastError;
    /**
     * Guards against overlapping launches. The worker runs its tasks one after another, so the
     * flag only needs to be visible across threads, not atomic.
     */
    private static volatile boolean launching;
    private static Function1<String, Unit> listener;
    public static final Companion Companion = new Companion();
    private static volatile State state = State.STOPPED;
    private static volatile String title = "PaoPao 加速器";
    /**
     * Holds the last 80 log lines shown by logText; access goes through the synchronized log and
     * logText methods.
     */
    private static final ArrayDeque<String> logLines = new ArrayDeque<>();
    /**
     * Taken when the class loads, so log offsets count from process start, not from the latest
     * connect.
     */
    private static final long startTime = System.currentTimeMillis();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * One thread per service instance, so launch and shutdown for this instance never run at the
     * same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public enum State { STOPPED, STARTING, STARTED, STOPPING }

    public static final class Companion {
        private Companion() {}

        public final State getState() { return state; }
        public final String getLastError() { return lastError; }
        public final String getTitle() { return title; }
        public final void setListener(Function1<String, Unit> listener) { PaoVpnService.listener = listener; }
        public final void setTitle(String title) { PaoVpnService.title = title; }
        public final void setLastError(String error) { lastError = error; }
        public final Function1<String, Unit> getListener() { return listener; }

        /**
         * Creates the directory on every call if it is missing; the result of mkdirs is ignored.
         */
        public final File homeDir(Context context) {
            File dir = new File(context.getFilesDir(), "mihomo");
            dir.mkdirs();
            return dir;
        }

        private File configFile(Context context) { return new File(homeDir(context), "run.yaml"); }

        /**
         * The config is written to run.yaml before the intent is sent, because launch reads it
         * back from disk and fails if the file is absent. Any exception, checked or not, is
         * rethrown unchanged through sneakyThrow.
         */
        public final void start(Context context, String configYaml, String title) {
            try {
                log("start requested, config " + configYaml.length() + " bytes, state=" + getState());
                File f = configFile(context);
                try (FileOutputStream stream = new FileOutputStream(f)) {
                    stream.write(configYaml.getBytes(StandardCharsets.UTF_8));
                }
                setTitle(title);
                Intent intent = new Intent(context, PaoVpnService.class).setAction(PaoVpnService.ACTION_START);
                // A service started as foreground on API 26+ must call startForeground soon after,
                // which onStartCommand does before any other work.
                if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
                else              context.startService(intent);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        public final void stop(Context context) {
            // Does nothing when already STOPPED, so no service instance is created just to stop
            // again.
            if (getState() == State.STOPPED) return;
            context.startService(
                new Intent(context, PaoVpnService.class).setAction(PaoVpnService.ACTION_STOP)
            );
        }

        /**
         * Lines read like "+1532ms state -> STARTING"; once the deque holds more than 80 entries,
         * the oldest are dropped from the front.
         */
        public final synchronized void log(String message) {
            String line = "+" + (System.currentTimeMillis() - startTime) + "ms " + message;
            Log.i("PaoVpn", line);
            logLines.addLast(line);
            while (logLines.size() > 80) logLines.removeFirst();
        }

        public final synchronized String logText() {
            return String.join("\n", logLines);
        }

        /**
         * The state field changes at once on the calling thread, but the listener always gets the
         * state name later, on the main looper.
         */
        private void emit(State value) {
            log("state -> " + value);
            state = value;
            main.post(() -> emitState(value));
        }

        private static final void emitState(State state) {
            Function1<String, Unit> l = Companion.getListener();
            if (l != null) l.invoke(state.name());
        }

        // Rethrows checked exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private void startForegroundCompat(Notification notification) {
        // On API 34 and up the foreground start names the service type that the manifest declares.
        // Both use notification id 1, the same id that launch later updates with the connected text.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Any other action, and a null intent after a restart, falls through to the start path.
        if (ACTION_STOP.equals(action)) {
            worker.execute(this::shutdown);
            return START_NOT_STICKY;
        }
        // Foreground status is set before the worker starts, so a refusal ends with STOPPED and an
        // error message and the core never starts.
        try {
            startForegroundCompat(notification("正在连接…"));
            Companion.log("foreground ok");
        } catch (Throwable e) {
            Companion.log("startForeground failed: " + e);
            String message = e.getMessage();
            if (message == null) message = e.toString();
            PaoVpnService.lastError = "无法启动前台服务：" + message;
            Companion.emit(State.STOPPED);
            stopSelf();
            return START_NOT_STICKY;
        }
        worker.execute(this::launch);
        return START_NOT_STICKY;
    }

    // ------------------------------------------------------------------ core

    private void launch() {
        // A repeated START while already connected sends STARTED again, so a newly attached
        // listener still learns the current state.
        if (launching || (state == State.STARTED && Ppcore.running())) {
            Companion.log("launch skipped: launching=" + launching + " state=" + state);
            if (state == State.STARTED) Companion.emit(State.STARTED);
            return;
        }
        launching = true;
        Companion.emit(State.STARTING);
        lastError = null;
        try {
            File config = Companion.configFile(this);
            if (!config.exists()) throw new IllegalStateException("没有可用的连接配置");

            Builder builder = new Builder()
                .setSession("PaoPao")
                .setMtu(9000)
                .addAddress("198.18.0.1", 16)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("198.18.0.2");
            // Excluding this package lets the app's own sockets, the core's included, bypass the
            // tunnel. Any failure here is ignored.
            try { builder.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}
            if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
            builder.setConfigureIntent(openAppIntent());

            // establish returns null when the user has not granted VPN permission, which is turned
            // into a launch error.
            ParcelFileDescriptor tun = builder.establish();
            if (tun == null) throw new IllegalStateException("未获得 VPN 权限");
            Companion.log("tun established");
            // After detachFd the ParcelFileDescriptor no longer owns the descriptor, and the core
            // takes it over through its number; for fd 57 the config text receives the string
            // "57".
            int fd = tun.detachFd();
            try {
                Ppcore.updateSystemDNS(systemDns());
                Companion.log("core starting (version " + Ppcore.version() + ")");
                long t0 = System.currentTimeMillis();
                Ppcore.start(Companion.homeDir(this).getAbsolutePath(), FilesKt.readText(config, StandardCharsets.UTF_8).replace(FD_PLACEHOLDER, String.valueOf(fd)));
                Companion.log("core started in " + (System.currentTimeMillis() - t0) + "ms");
            } catch (Throwable t) {
                // If the core fails to start, the raw descriptor is adopted again only so it can
                // be closed instead of leaking.
                try { ParcelFileDescriptor.adoptFd(fd).close(); } catch (Throwable ignored) {}
                throw t;
            }

            // The network callback is registered only after the core is running, because it pushes
            // DNS changes into it.
            watchNetwork();
            Companion.emit(State.STARTED);
            notifyManager().notify(1, notification("已连接 · " + Companion.getTitle()));
        } catch (Throwable e) {
            Companion.log("launch failed: " + e);
            String message = e.getMessage();
            if (message == null) message = e.toString();
            lastError = message;
            // Cleared before shutdown as well as in finally, so the flag is already down while
            // shutdown runs.
            launching = false;
            shutdown();
        } finally {
            launching = false;
        }
    }

    private final void shutdown() {
        // Skips emitting STOPPING and STOPPED when there is nothing to stop, but still removes the
        // foreground notification and stops the service.
        if (state == State.STOPPED && !safeRunning()) {
            stopSelfCompat();
            return;
        }
        Companion.emit(State.STOPPING);
        unwatchNetwork();
        try {
            // A failure to stop is only logged; STOPPED is emitted anyway so the UI does not stay
            // stuck in STOPPING.
            Ppcore.stop();
        } catch (Throwable e) {
            Companion.log("core stop failed: " + e);
        }
        Companion.emit(State.STOPPED);
        stopSelfCompat();
    }

    @Override
    public void onRevoke() { worker.execute(this::shutdown); }

    @Override
    public void onDestroy() {
        // Covers the case where the system destroys the service without shutdown running, so the
        // core is not left running.
        if (safeRunning()) {
            try { Ppcore.stop(); } catch (Throwable ignored) {}
        }
        if (state != State.STOPPED) Companion.emit(State.STOPPED);
        unwatchNetwork();
        // The executor accepts no new tasks from now on, while a task that is already queued may
        // still run.
        worker.shutdown();
        super.onDestroy();
    }

    private final void stopSelfCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    // ----------------------------------------------------------------- helpers

    private final boolean safeRunning() {
        // Any error from the core's running check is treated as not running.
        try { return Ppcore.running(); } catch (Throwable t) { return false; }
    }

    private final String systemDns() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        if (lp == null) return "";
        return CollectionsKt.joinToString(lp.getDnsServers(), ",", "", "", -1, "...", address -> hostAddressText(address));
    }

    private final Notification notification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = notifyManager();
            NotificationChannel channel =
                new NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // The Disconnect action sends ACTION_STOP back to onStartCommand. FLAG_IMMUTABLE is
        // required for PendingIntents on newer Android releases.
        PendingIntent stopIntent = PendingIntent.getService(
            this, 1, new Intent(this, PaoVpnService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE
        );
        return builder
            .setSmallIcon(R.drawable.ic_stat_bubble)
            .setContentTitle("PaoPao 加速器")
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "断开", stopIntent).build())
            .build();
    }

    private final NotificationManager notifyManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private final PendingIntent openAppIntent() {
        // SINGLE_TOP reuses a MainActivity that is already on top instead of stacking a new copy.
        return PendingIntent.getActivity(
            this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    // ---- network watcher: pushes the uplink's DNS servers to the core ----

    private ConnectivityManager.NetworkCallback netCallback;

    private final void watchNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            private CharSequence linkAddressText(InetAddress it) {
                String hostAddress = it.getHostAddress();
                return hostAddress != null ? hostAddress : "";
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                try {
                    List<InetAddress> dnsServers = linkProperties.getDnsServers();
                    Ppcore.updateSystemDNS(
                        CollectionsKt.joinToString(dnsServers, ",", "", "", -1, "...", address -> linkAddressText(address))
                    );
                } catch (Exception ignored) {}
            }
        };
        try {
            // netCallback is stored only after registration succeeds, so unwatchNetwork never
            // unregisters a callback that was never registered.
            cm.registerDefaultNetworkCallback(callback);
            netCallback = callback;
        } catch (Exception ignored) {}
    }

    private final void unwatchNetwork() {
        ConnectivityManager.NetworkCallback cb = netCallback;
        if (cb == null) return;
        // The field is cleared before unregistering, so a second call, for example from shutdown
        // and then onDestroy, does nothing.
        netCallback = null;
        try {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(cb);
        } catch (Exception ignored) {}
    }

    private static final CharSequence hostAddressText(InetAddress it) {
        String hostAddress = it.getHostAddress();
        return hostAddress != null ? hostAddress : "";
    }
}
