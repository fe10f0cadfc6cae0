// Stand-in for the school portal server (the app's back end), for tests and the start example.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the app's rpc, push and file requests on 127.0.0.1, with the accounts and groups of
 * portal-data.json. Replies are {"errcode":"0","errmsg":"","data":...}, or errcode "1" on failure.
 */
public class Portal {
    static final String DATA_FILE = "stubs/portal/portal/portal-data.json";
    static final String APP = "com.evmelin.android.edu.tj25ms";
    static final String JSON = "application/json; charset=utf-8";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File filesDir;
    private final JSONArray accounts;
    private final JSONArray groups;
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> boundUsers = new ConcurrentHashMap<String, String>();
    private final Map<String, String> records = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> queues = new HashMap<String, List<String>>();
    private final AtomicInteger mids = new AtomicInteger();
    private final AtomicInteger storedFiles = new AtomicInteger();
    private volatile boolean answerConfig = true;
    private volatile CountDownLatch configGate = new CountDownLatch(0);

    /** A request the portal refuses: errcode "1" with this message. */
    private static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private Portal() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8"));
        accounts = data.getJSONArray("accounts");
        groups = data.getJSONArray("groups");
        filesDir = Files.createTempDirectory("portal-files").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
    }

    /** Reads the data file, binds a free port on 127.0.0.1 and starts serving. */
    public static Portal start() {
        try {
            Portal portal = new Portal();
            portal.server.start();
            return portal;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the portal from " + DATA_FILE, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        File[] files = filesDir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        filesDir.delete();
    }

    /** When false, config requests get an empty 500 reply. */
    public void answerConfig(boolean yes) {
        answerConfig = yes;
    }

    /** Config requests wait from holdConfig() until releaseConfig(). */
    public void holdConfig() {
        configGate = new CountDownLatch(1);
    }

    public void releaseConfig() {
        configGate.countDown();
    }

    public String tokenOf(String name) {
        return tokens.get(key(name));
    }

    public String boundUser(String uid) {
        return boundUsers.get(uid);
    }

    /** Stores a file the app can fetch from the returned url. */
    public String putFile(String name, byte[] data) {
        try {
            Files.write(new File(filesDir, name).toPath(), data);
            return url() + "files/" + name;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            if (ex.getResponseCode() < 0) {
                ex.sendResponseHeaders(500, -1);
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (!post && path.startsWith("/push/message/")) {
            String record = records.get(path.substring("/push/message/".length()).split("/")[0]);
            send(ex, JSON, record == null ? null : record.getBytes("UTF-8"));
        } else if (!post && path.startsWith("/files/")) {
            File file = new File(filesDir, path.substring("/files/".length()));
            boolean found = file.getParentFile().equals(filesDir) && file.isFile();
            send(ex, "application/octet-stream", found ? Files.readAllBytes(file.toPath()) : null);
        } else if (post && path.equals("/rpc/system/config/") && !answerConfig) {
            ex.sendResponseHeaders(500, -1);
        } else {
            JSONObject reply = new JSONObject();
            try {
                Object data = post ? rpc(ex, path) : null;
                if (data == null) {
                    send(ex, null, null);
                    return;
                }
                reply.put("errcode", "0").put("errmsg", "").put("data", data);
            } catch (Failure f) {
                reply.put("errcode", "1").put("errmsg", f.getMessage());
            }
            send(ex, JSON, reply.toString().getBytes("UTF-8"));
        }
    }

    /** Answers a POST: the reply's data, or null for an unknown path. */
    private Object rpc(HttpExchange ex, String path) throws Exception {
        if (path.equals("/rpc/data/upload/")) {
            return upload(ex);
        } else if (path.equals("/rpc/system/config/")) {
            configGate.await();
            return config();
        }
        Map<String, String> p = parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"));
        String name = param(p, "name");
        if (path.startsWith("/push/user/UID")) {
            String uid = p.containsKey("uid") ? p.get("uid") : path.substring("/push/user/UID".length());
            boundUsers.put(uid, param(p, "usr"));
            return "";
        } else if (path.equals("/rpc/system/auth/logon/")) {
            JSONObject account = account(name);
            if (account == null || !account.getString("password").equals(param(p, "pwd"))) {
                throw new Failure("bad password");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(key(name), token);
            return new JSONObject().put("token", token).put("nickname", account.getString("nickname"));
        } else if (!Arrays.asList("/rpc/system/auth/verify/", "/rpc/data/group/all/", "/rpc/data/contact/all/",
                "/rpc/system/message/send/", "/rpc/system/message/missed/").contains(path)) {
            return null;
        }
        String token = tokens.get(key(name));
        if (token == null || !token.equals(param(p, "token"))) {
            throw new Failure("bad token");
        }
        if (path.equals("/rpc/system/auth/verify/")) {
            return "";
        } else if (path.equals("/rpc/data/group/all/")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < groups.length(); i++) {
                if (isMember(groups.getJSONObject(i), name)) {
                    list.put(groups.getJSONObject(i));
                }
            }
            return list;
        } else if (path.equals("/rpc/data/contact/all/")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                String other = accounts.getJSONObject(i).getString("name");
                if (!other.equalsIgnoreCase(name) && shareGroup(name, other)) {
                    list.put(new JSONObject().put("name", other)
                            .put("nickname", accounts.getJSONObject(i).getString("nickname")));
                }
            }
            return new JSONObject().put("ver", String.valueOf(list.length())).put("list", list);
        } else if (path.equals("/rpc/system/message/send/")) {
            return sendMessage(name, p);
        } else {
            List<String> queued;
            synchronized (queues) {
                queued = queues.remove(key(param(p, "usr")));
            }
            JSONArray list = new JSONArray();
            for (String record : queued == null ? new ArrayList<String>() : queued) {
                list.put(new JSONObject(record));
            }
            return list;
        }
    }

    private JSONObject config() throws Exception {
        return new JSONObject().put("map", new JSONObject().put("home", "homepage")).put("oss", "")
                .put("dns", "").put("portal", "").put("plugins", "").put("message", "notice")
                .put("push", url() + "push/").put("keys", new JSONObject()).put("ids", new JSONObject())
                .put("time", System.currentTimeMillis());
    }

    /** Queues one record of a group message for every member of the group, the sender too. */
    private JSONObject sendMessage(String name, Map<String, String> p) throws Exception {
        String id = param(p, "id");
        JSONObject group = null;
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("_id").equals(id)) {
                group = groups.getJSONObject(i);
            }
        }
        if (group == null || !isMember(group, name)) {
            throw new Failure("no such group");
        }
        long now = System.currentTimeMillis();
        String mid = String.format("MID-TJ25MS-%08d", mids.incrementAndGet());
        String groupname = group.getString("groupname");
        JSONObject body = new JSONObject().put("type", "group").put("name", groupname).put("id", id)
                .put("sender", name).put("content", param(p, "content")).put("ctd", now);
        String record = new JSONObject().put("mid", mid).put("target", APP).put("title", groupname)
                .put("body", body.toString()).put("sender", param(p, "did")).put("receiver", "")
                .put("launcher", APP + ":" + APP + ".WelcomeActivity").toString();
        records.put(mid, record);
        synchronized (queues) {
            for (String member : group.getString("members").split(",")) {
                if (!queues.containsKey(key(member))) {
                    queues.put(key(member), new ArrayList<String>());
                }
                queues.get(key(member)).add(record);
            }
        }
        return new JSONObject().put("mid", mid).put("ctd", now);
    }

    /** Stores the "Filedata" part of a multipart/form-data upload as "counter.ext". */
    private JSONObject upload(HttpExchange ex) throws Exception {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new Failure("not multipart");
        }
        byte[] body = readAll(ex.getRequestBody());
        String text = new String(body, "ISO-8859-1"); // one char per byte: indexes in text are indexes in body
        String separator = "\r\n--" + boundary.group(1);
        Map<String, String> fields = new HashMap<String, String>();
        byte[] file = null;
        String filename = "";
        int pos = text.indexOf(separator.substring(2));
        pos = pos < 0 ? -1 : pos + separator.length() - 2;
        while (pos >= 0 && !text.startsWith("--", pos)) {
            int headersEnd = text.indexOf("\r\n\r\n", pos);
            int next = headersEnd < 0 ? -1 : text.indexOf(separator, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, pos, headersEnd - pos, "UTF-8");
            if ("Filedata".equals(attribute(headers, "name"))) {
                file = Arrays.copyOfRange(body, headersEnd + 4, next);
                filename = attribute(headers, "filename");
            } else {
                fields.put(attribute(headers, "name"), new String(body, headersEnd + 4, next - headersEnd - 4, "UTF-8"));
            }
            pos = next + separator.length();
        }
        if (file == null) {
            throw new Failure("no file");
        }
        String ext = fields.containsKey("ext") ? fields.get("ext")
                : filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1) : "";
        ext = ext.replaceAll("[^A-Za-z0-9]", "");
        String stored = storedFiles.incrementAndGet() + (ext.isEmpty() ? "" : "." + ext);
        return new JSONObject().put("url", putFile(stored, file));
    }

    private JSONObject account(String name) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean shareGroup(String one, String other) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            if (isMember(groups.getJSONObject(i), one) && isMember(groups.getJSONObject(i), other)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMember(JSONObject group, String name) throws Exception {
        for (String member : group.getString("members").split(",")) {
            if (member.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private static String param(Map<String, String> p, String name) {
        return p.containsKey(name) ? p.get(name) : "";
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : "";
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Sends body with a 200, or an empty 404 when body is null. */
    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        if (body != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
