/*
 * Drives the app through Host one calls-file line at a time and checks the printed transcript:
 * replies as "= value" or "! code: message", state events, notification text, started activities,
 * permission requests and log lines tagged PaoVpn or Ppcore. Each test gets its own Host on its
 * first run, so that run's output also holds the state event sent when the stream is first
 * listened to. Later runs return only their own lines. Tests that connect use CONFIG, and the
 * After method stops anything still running.
 */
package cx.paopao.paopao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job of the app, run from MainActivity through the host example, then its error paths. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * A start call whose config names proxies Tokyo and Osaka in group Proxy. The core in use
     * accepts only a number for file-descriptor, so the quoted placeholder must be turned into a
     * number before the core sees it, or connectStartsTheCore could not reach STARTED. The title
     * reappears in the notification as "已连接 · Tokyo".
     */
    private static final String CONFIG = "start {\"config\": \"tun:\\n  file-descriptor: \\\"__TUN_FD__\\\"\\n"
            + "proxies:\\n  - name: Tokyo\\n  - name: Osaka\\nproxy-groups:\\n  - name: Proxy\\n"
            + "    proxies: [Tokyo, Osaka]\\n\", \"title\": \"Tokyo\"}";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Host host;

    /** Runs the lines, the first time after starting the app; returns what the host printed. */
    private List<String> run(String... lines) throws Exception {
        // The host is built lazily so that the first run's result includes the startup line
        // "state: STOPPED". Later runs clear the buffer first, so each list covers only its own
        // lines.
        if (host == null) host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
        else output.reset();
        for (String line : lines) host.handle(line);
        return Arrays.asList(output.toString(StandardCharsets.UTF_8).split("\n"));
    }

    private static void assertHas(List<String> printed, String... lines) {
        // Matches whole printed lines exactly; on failure the message shows the full transcript.
        for (String line : lines) assertTrue(line + " in " + printed, printed.contains(line));
    }

    /** The value of the first reply after the call's line. */
    private static String reply(List<String> printed, String call) {
        // Searches from the call's echoed line, so an earlier identical call is ignored. If the
        // call itself failed, the first "= " found may belong to a later call, and orElseThrow
        // fails when there is none; substring(2) drops the "= " prefix.
        List<String> after = printed.subList(printed.indexOf("> " + call), printed.size());
        return after.stream().filter(line -> line.startsWith("= ")).findFirst().orElseThrow().substring(2);
    }

    @After
    public void disconnect() throws Exception {
        // Leaves every test disconnected; the state is read through the service's companion, not
        // through this test's host.
        if (PaoVpnService.Companion.getState() != PaoVpnService.State.STOPPED) run("stop");
    }

    @Test
    public void appStartWiresTheChannels() throws Exception {
        // The first line comes from the listen sent in Host's constructor, the second from the
        // state call.
        assertHas(run("state"), "state: STOPPED", "= STOPPED");
    }

    @Test
    public void prepareAsksForConsentOnlyWhenNeeded() throws Exception {
        assertHas(run("prepare"), "= true", "permission asked: android.permission.POST_NOTIFICATIONS");
        // After "!consent", prepare opens the consent screen and gets no reply until "!accept",
        // after which Host prints the late "= true".
        assertHas(run("!consent", "prepare", "!accept"), "activity: com.android.vpndialogs/.ConfirmDialog", "= true");
        assertHas(run("!consent", "prepare", "!cancel"), "= false");
    }

    @Test
    public void connectStartsTheCore() throws Exception {
        List<String> printed = run(CONFIG, "state", "homeDir");
        assertHas(printed, "notification: 正在连接…", "state: STARTING", "state: STARTED",
                "notification: 已连接 · Tokyo", "= STARTED");
        // The home directory reply is used to check that starting wrote the config to run.yaml
        // there.
        assertTrue(new File(reply(printed, "homeDir"), "run.yaml").isFile());
    }

    @Test
    public void connectFailuresEndStopped() throws Exception {
        // A start without config is refused with code "error" and a null message, and nothing
        // starts.
        assertHas(run("start {\"title\": \"Tokyo\"}", "state"), "! error: null", "= STOPPED");
        List<String> printed = run("start {\"config\": \"tun: {file-descriptor: \\\"__TUN_FD__\\\"}\\nmode: fast\"}",
                "lastError");
        assertHas(printed, "state: STOPPED", "= unknown mode: fast");
        printed = run("!consent", CONFIG, "lastError");
        assertHas(printed, "state: STOPPED", "= 未获得 VPN 权限");
    }

    @Test
    public void disconnectStopsTheCore() throws Exception {
        // Each way of ending the tunnel must reach the core's stop and clear the notification: the
        // stop call, the notification action, and the system revoking the VPN.
        for (String stop : new String[] {"stop", "!disconnect", "!revoke"}) {
            run(CONFIG);
            assertHas(run(stop), "state: STOPPING", "state: STOPPED", "notification: (none)", "log Ppcore: stop");
        }
        // Stopping when already stopped prints nothing but the echo and a null reply: no state
        // events, notification changes or logs.
        assertEquals(List.of("> stop", "= null"), run("stop"));
    }

    @Test
    public void cancelledListenerHearsNoMoreStates() throws Exception {
        List<String> printed = run("!unlisten", CONFIG, "state");
        assertHas(printed, "= STARTED");
        // With the listener cancelled, no state events are printed, although the state call still
        // answers.
        assertFalse(printed.contains("state: STARTED"));
    }

    @Test
    public void lastErrorFallsBackToTheCore() throws Exception {
        // A successful start leaves the error empty; the failed select then supplies the core's
        // message.
        assertEquals("", reply(run(CONFIG, "lastError"), "lastError"));
        List<String> printed = run("select {\"group\": \"Nope\", \"name\": \"Tokyo\"}", "lastError");
        assertEquals("unknown group: Nope", reply(printed, "lastError"));
    }

    @Test
    public void logKeepsTheLast80Lines() throws Exception {
        for (int i = 1; i <= 100; i++) PaoVpnService.Companion.log("line " + i);
        String log = String.join("\n", run("log"));
        // The reply spans several printed lines and is rejoined with "\n"; the kept lines lie
        // between "= " and the line starting "core: ".
        String kept = log.substring(log.indexOf("= ") + 2, log.indexOf("\ncore: "));
        String[] lines = kept.split("\n");
        assertEquals(80, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" line 21"));
    }

    @Test
    public void versionIsTheCores() throws Exception {
        assertHas(run("version"), "= " + cx.paopao.ppcore.Ppcore.version());
    }

    @Test
    public void selectChangesTheGroupsProxy() throws Exception {
        List<String> printed = run(CONFIG, "now {\"group\": \"Proxy\"}", "select {\"group\": \"Proxy\", \"name\": \"Osaka\"}");
        // Before any select, the group's first listed proxy, Tokyo, is current, and select replies
        // null.
        assertHas(printed, "= Tokyo", "= null");
        assertEquals("Osaka", reply(run("now {\"group\": \"Proxy\"}"), "now {\"group\": \"Proxy\"}"));
        printed = run("select {\"group\": \"Nope\", \"name\": \"Osaka\"}", "now {\"group\": \"Nope\"}");
        // Selecting in an unknown group is an error with code select, while asking for its current
        // proxy gives an empty value rather than an error.
        assertHas(printed, "! select: unknown group: Nope", "= ");
    }

    @Test
    public void modeIsSetOrRefused() throws Exception {
        assertHas(run("mode {\"mode\": \"global\"}", "mode {\"mode\": \"fast\"}"), "= null", "! mode: unknown mode: fast");
    }

    @Test
    public void urlTestMeasuresAndCountsTraffic() throws Exception {
        // Port 0 takes any free port. The handler waits 50 ms and answers 204 with no body, so the
        // measured delay must be at least 50.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String call = "urlTest {\"name\": \"Tokyo\", \"url\": \"http://localhost:" + server.getAddress().getPort() + "/\"}";
            List<String> printed = run(CONFIG, call, "traffic");
            assertHas(printed, "log Ppcore: urlTest Tokyo http://localhost:" + server.getAddress().getPort() + "/ timeout 5000");
            assertTrue(printed.toString(), Integer.parseInt(reply(printed, call)) >= 50);
            String[] counters = reply(printed, "traffic").split(",");
            // Both counters rise because the request is sent and the response headers are read by
            // the test fetch.
            assertTrue(Long.parseLong(counters[0]) > 0 && Long.parseLong(counters[1]) > 0);
            // Without a url the call is refused with a null message.
            assertHas(run("urlTest {\"name\": \"Tokyo\"}"), "! urlTest: null");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deviceFacts() throws Exception {
        List<String> printed = run("abi", "homeDir");
        assertEquals(Build.SUPPORTED_ABIS[0], reply(printed, "abi"));
        assertTrue(new File(reply(printed, "homeDir")).isDirectory());
    }

    @Test
    public void batteryExemption() throws Exception {
        // Not yet exempt; the request replies null and opens the settings screen for this package.
        assertHas(run("batteryExempt", "requestBatteryExempt"), "= false", "= null",
                "activity: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:cx.paopao.paopao");
        assertHas(run("!battery-exempt", "batteryExempt"), "= true");
    }

    @Test
    public void installApkNeedsPermissionAndAnExposedPath() throws Exception {
        // Without install permission the app answers need_permission and opens the unknown-sources
        // setting; "$CACHE" is replaced by Host with the cache folder.
        List<String> printed = run("updateDir", "installApk {\"path\": \"$CACHE/updates/app.apk\"}");
        assertTrue(reply(printed, "updateDir").endsWith("/cache/updates"));
        assertHas(printed, "= need_permission", "activity: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:cx.paopao.paopao");
        printed = run("!allow-install", "installApk {\"path\": \"$CACHE/updates/app.apk\"}", "installApk {\"path\": \"/elsewhere/app.apk\"}");
        assertHas(printed, "= ok", "activity: android.intent.action.VIEW content://cx.paopao.paopao.files/updates/app.apk");
        // A path outside the exposed updates folder fails with code install.
        assertTrue(printed.get(printed.size() - 1).startsWith("! install: "));
    }

    @Test
    public void dnsFollowsTheUplinkWhileConnected() throws Exception {
        // DNS servers set before connecting reach the core when the tunnel starts.
        assertHas(run("!dns 10.0.0.53", CONFIG), "log Ppcore: system DNS 10.0.0.53");
        assertHas(run("!dns 10.0.0.54,10.0.0.55"), "log Ppcore: system DNS 10.0.0.54,10.0.0.55");
        run("stop");
        // Once stopped, a DNS change prints only its echo: it no longer reaches the core.
        assertEquals(List.of("> !dns 10.0.0.56"), run("!dns 10.0.0.56"));
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // An unknown method name makes the app answer notImplemented.
        assertHas(run("foo"), "not implemented");
    }
}
