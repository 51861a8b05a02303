/*
 * The host's part for the app under Robolectric: Android launches MainActivity, and this plays the
 * UI engine's side of its channels and Android's side of the service, the screens and the network.
 * Each line is a call on "cx.paopao/vpn" (a method name, then its arguments as a JSON object) or,
 * after "!", a host event; everything the app shows or asks for is printed as it happens.
 */
package cx.paopao.paopao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.PowerManager;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class Host {
    /** Steps of 10 ms that a call may take to be answered. */
    private static final int REPLY_STEPS = 1000;
    /** Steps of 10 ms without output after which the app is taken as settled. */
    private static final int QUIET_STEPS = 15;
    private static final Set<String> LOG_TAGS = Set.of("PaoVpn", "Ppcore");

    private final PrintStream out;
    private final MainActivity activity;
    private final Application app;
    private final BinaryMessenger bus;
    /** The system's VPN consent screen, which prepare returns until the user accepts it. */
    private final Intent consentScreen =
            new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    private boolean consentOpen;
    private ServiceController<PaoVpnService> service;
    private int startId;
    /** A stop was handed to the service, which has not stopped itself yet. */
    private boolean stopping;
    private String notificationText;
    private ShadowActivity.PermissionsRequest permissionsSeen;
    private int logsSeen;
    private int printed;

    public Host(PrintStream out) throws InterruptedException {
        this.out = out;
        ShadowVpnService.setPrepareResult(null); // consent given, until "!consent"
        logsSeen = ShadowLog.getLogs().size();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        bus = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        bus.setReceiver(EventChannel.EVENTS, state -> print("state: " + state));
        bus.send(EventChannel.EVENTS, new MethodCall("listen", null), new Reply());
        settle();
    }

    /** Runs one line of a calls file and waits until the app has settled; $CACHE is the app's cache folder. */
    public void handle(String line) throws Exception {
        line = line.trim().replace("$CACHE", app.getCacheDir().getPath());
        if (line.isEmpty() || line.startsWith("#")) return;
        print("> " + line);
        if (line.startsWith("!")) hostEvent(line.substring(1).trim());
        else call(line);
        settle();
    }

    private void call(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        Map<String, Object> arguments = null;
        if (parts.length > 1) {
            JSONObject json = new JSONObject(parts[1]);
            arguments = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, json.isNull(key) ? null : json.get(key));
            }
        }
        Reply reply = new Reply();
        bus.send("cx.paopao/vpn", new MethodCall(parts[0], arguments), reply);
        for (int step = 0; reply.answer == null && !consentOpen && step < REPLY_STEPS; step++) {
            pump();
            Thread.sleep(10);
        }
        // A reply that waits for the consent screen is printed once the screen is answered.
        if (reply.answer != null) print(reply.answer);
        else if (consentOpen) reply.late = true;
        else print("no reply within " + REPLY_STEPS / 100 + " s");
    }

    private void hostEvent(String event) throws Exception {
        String[] parts = event.split("\\s+", 2);
        switch (parts[0]) {
            case "consent": // the next prepare needs the user's consent
                ShadowVpnService.setPrepareResult(consentScreen);
                break;
            case "accept":
            case "cancel":
                if (!consentOpen) {
                    print("no consent screen is open");
                    break;
                }
                consentOpen = false;
                boolean accepted = parts[0].equals("accept");
                if (accepted) ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(consentScreen,
                        accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "allow-install":
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                break;
            case "battery-exempt":
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
                break;
            case "disconnect": { // the user taps the notification's 断开 action
                Notification notification = notification();
                if (notification == null) print("no notification");
                else notification.actions[0].actionIntent.send();
                break;
            }
            case "unlisten": // the UI stops listening to the state events
                bus.send(EventChannel.EVENTS, new MethodCall("cancel", null), new Reply());
                break;
            case "revoke": // the system takes the VPN away
                if (service == null) print("no service");
                else service.get().onRevoke();
                stopping = service != null;
                break;
            case "dns": { // the uplink's DNS servers change
                LinkProperties link = new LinkProperties();
                for (String server : parts[1].split(",")) link.addDnsServer(InetAddress.getByName(server.trim()));
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                ShadowConnectivityManager network = shadowOf(cm);
                network.setLinkProperties(cm.getActiveNetwork(), link);
                for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
                    callback.onLinkPropertiesChanged(cm.getActiveNetwork(), link);
                }
                break;
            }
            default:
                print("unknown host event: " + event);
        }
    }

    /** Runs the main looper until the app is neither starting nor stopping and prints nothing more. */
    private void settle() throws InterruptedException {
        for (int step = 0, quiet = 0; quiet < QUIET_STEPS && step < REPLY_STEPS; step++) {
            int before = printed;
            pump();
            PaoVpnService.State state = PaoVpnService.Companion.getState();
            boolean busy = state == PaoVpnService.State.STARTING || state == PaoVpnService.State.STOPPING
                    || service != null && (stopping || state == PaoVpnService.State.STOPPED);
            quiet = busy || printed != before ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** Android's part: the main looper, the service's intents and lifecycle, and what the app shows. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(PaoVpnService.class, intent).create();
                startId = 0;
            }
            service.withIntent(intent).startCommand(0, ++startId);
            stopping |= "cx.paopao.vpn.STOP".equals(intent.getAction());
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            stopping = false;
        }
        Notification notification = notification();
        String text = notification == null ? null
                : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (!Objects.equals(text, notificationText)) {
            notificationText = text;
            print("notification: " + (text == null ? "(none)" : text));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.filterEquals(consentScreen)) consentOpen = true;
            String what = intent.getAction() != null ? intent.getAction() : intent.getComponent().flattenToShortString();
            print("activity: " + what + (intent.getData() != null ? " " + intent.getData() : ""));
        }
        ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        if (permissions != null && permissions != permissionsSeen) {
            permissionsSeen = permissions;
            print("permission asked: " + String.join(", ", permissions.requestedPermissions));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (LOG_TAGS.contains(item.tag)) print("log " + item.tag + ": " + item.msg);
        }
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void print(String line) {
        out.println(line);
        printed++;
    }

    /** The UI side's answer to one call, as it is printed. */
    private final class Reply implements MethodChannel.Result {
        volatile String answer;
        boolean late;

        private void answer(String text) {
            answer = text;
            if (late) print(text);
        }

        @Override
        public void success(Object result) { answer("= " + result); }

        @Override
        public void error(String code, String message, Object details) { answer("! " + code + ": " + message); }

        @Override
        public void notImplemented() { answer("not implemented"); }
    }
}
