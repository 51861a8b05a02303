/*
 * Replacement for the app's native tunnel core, which is built elsewhere and served by no registry.
 * It moves no packets. It parses and checks the YAML config that it is started with, keeps the
 * proxy groups, their choices and the mode, measures a URL's delay with a real HTTP fetch and counts
 * the bytes of those fetches. Each call logs one line under the tag "Ppcore".
 */
package cx.paopao.ppcore;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * Keeps one static state shared by all calls: start validates the whole YAML first and only then
 * replaces the mode, proxy names, groups and running flag and clears earlier choices, so a
 * rejected config leaves the previous state in place and only sets lastError. select needs a
 * successful start, while now, setMode and traffic do not; stop clears only the running flag, so
 * groups and choices stay readable afterwards. Errors reach the caller two ways: start, now,
 * select and setMode throw after recording the message, whereas urlTest returns -1 and leaves the
 * message for lastError(). traffic reports the bytes counted by urlTest as "up,down", for example
 * "40,512".
 */
public final class Ppcore {
    private static final String TAG = "Ppcore";
    private static final Set<String> MODES = Set.of("rule", "global", "direct");

    private static volatile boolean running;
    private static volatile String lastError = "";
    private static String mode = "rule";
    private static String systemDns = "";
    private static Set<String> proxies = new HashSet<>();
    private static Map<String, List<?>> groups = new LinkedHashMap<>();
    private static final Map<String, String> chosen = new HashMap<>();
    private static long up;
    private static long down;

    private Ppcore() {}

    public static synchronized void start(String homeDir, String config) {
        Log.i(TAG, "start in " + homeDir + ", " + config.length() + " bytes");
        try {
            Object parsed = new Yaml().load(config);
            if (!(parsed instanceof Map)) throw new IllegalArgumentException("config is not a YAML mapping");
            Map<?, ?> root = (Map<?, ?>) parsed;
            Object tun = root.get("tun");
            if (!(tun instanceof Map) || !(((Map<?, ?>) tun).get("file-descriptor") instanceof Integer)) {
                throw new IllegalArgumentException("tun: file-descriptor is not a number");
            }
            Object configMode = root.containsKey("mode") ? root.get("mode") : "rule";
            if (!MODES.contains(configMode)) throw new IllegalArgumentException("unknown mode: " + configMode);
            Set<String> names = new HashSet<>();
            for (Map<?, ?> proxy : entries(root, "proxies")) names.add(name(proxy, "proxies"));
            Map<String, List<?>> lists = new LinkedHashMap<>();
            for (Map<?, ?> group : entries(root, "proxy-groups")) {
                String name = name(group, "proxy-groups");
                Object listed = group.get("proxies");
                if (!(listed instanceof List) || ((List<?>) listed).isEmpty()) {
                    throw new IllegalArgumentException("proxy-groups: " + name + " lists no proxies");
                }
                lists.put(name, (List<?>) listed);
            }
            mode = (String) configMode;
            proxies = names;
            groups = lists;
            chosen.clear();
            running = true;
            lastError = "";
        } catch (RuntimeException e) {
            lastError = e.getMessage();
            throw e;
        }
    }

    private static List<Map<?, ?>> entries(Map<?, ?> root, String key) {
        Object value = root.get(key);
        if (value == null) return List.of();
        if (!(value instanceof List)) throw new IllegalArgumentException(key + " is not a list");
        for (Object entry : (List<?>) value) {
            if (!(entry instanceof Map)) throw new IllegalArgumentException(key + ": an entry is not a mapping");
        }
        @SuppressWarnings("unchecked") List<Map<?, ?>> list = (List<Map<?, ?>>) value;
        return list;
    }

    private static String name(Map<?, ?> entry, String key) {
        Object name = entry.get("name");
        if (!(name instanceof String)) throw new IllegalArgumentException(key + ": an entry has no name");
        return (String) name;
    }

    public static synchronized void stop() {
        Log.i(TAG, "stop");
        running = false;
    }

    public static boolean running() {
        Log.i(TAG, "running: " + running);
        return running;
    }

    public static synchronized String now(String group) {
        Log.i(TAG, "now " + group);
        List<?> listed = groups.get(group);
        if (listed == null) throw fail("unknown group: " + group);
        String name = chosen.get(group);
        return name != null ? name : String.valueOf(listed.get(0));
    }

    public static synchronized void select(String group, String name) {
        Log.i(TAG, "select " + group + " -> " + name);
        if (!running) throw fail("core is not running");
        List<?> listed = groups.get(group);
        if (listed == null) throw fail("unknown group: " + group);
        if (!listed.contains(name)) throw fail(group + " has no proxy " + name);
        chosen.put(group, name);
    }

    public static synchronized void setMode(String value) {
        Log.i(TAG, "mode " + value);
        if (!MODES.contains(value)) throw fail("unknown mode: " + value);
        mode = value;
    }

    /** The delay in ms of an HTTP GET of url, or -1 with lastError set. */
    public static long urlTest(String name, String url, int timeout) {
        Log.i(TAG, "urlTest " + name + " " + url + " timeout " + timeout);
        synchronized (Ppcore.class) {
            if (!proxies.contains(name) && !groups.containsKey(name)) {
                lastError = "unknown proxy: " + name;
                return -1;
            }
        }
        long t0 = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            URI uri = URI.create(url);
            if (!"http".equals(uri.getScheme())) throw new IllegalArgumentException("not an http URL: " + url);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), timeout);
            socket.setSoTimeout(timeout);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost()
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            count(request.length, 0);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            long received = 0;
            for (int n; (n = in.read(buffer)) > 0; ) received += n;
            count(0, received);
            if (received == 0) throw new IllegalStateException("no response from " + url);
            return System.currentTimeMillis() - t0;
        } catch (Exception e) {
            lastError = "urlTest " + name + ": " + e;
            return -1;
        }
    }

    private static synchronized void count(long sent, long received) {
        up += sent;
        down += received;
    }

    public static synchronized String traffic() {
        Log.i(TAG, "traffic");
        return up + "," + down;
    }

    public static String version() {
        Log.i(TAG, "version");
        return "ppcore-replacement 1.0";
    }

    public static String lastError() {
        Log.i(TAG, "lastError");
        return lastError;
    }

    public static synchronized void updateSystemDNS(String servers) {
        Log.i(TAG, "system DNS " + servers);
        systemDns = servers;
    }

    private static IllegalStateException fail(String message) {
        lastError = message;
        return new IllegalStateException(message);
    }
}
