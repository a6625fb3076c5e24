// Stand-in for the capture back-end server, which can't be had here. It serves, on 127.0.0.1, the
// endpoints the app's ClientConnector calls: POST /login and /login/configuration (sign-in),
// GET /configuration, POST /fields and /validate (document types and their fields), POST /upload,
// /upload/page and /upload/finish (a document and its pages), GET /messages and POST /messages/read;
// also GET /forgot (the password page) and, for whoever plays the back office, POST /backoffice/message
// and GET /documents. State is kept in memory, seeded from data.json.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureServer implements HttpHandler {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final List<String> AUTHENTICATED = Arrays.asList("GET /configuration", "POST /fields", "POST /validate",
            "POST /upload", "POST /upload/page", "POST /upload/finish", "GET /messages", "POST /messages/read");

    private final JSONObject data;
    private final JSONObject configurations;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private final Map<String, JSONObject> documents = new HashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private static class Failure extends RuntimeException {
        final int status;
        final JSONObject body;

        Failure(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8642, new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
    }

    public static CaptureServer start(int port, File dataFile) throws Exception {
        CaptureServer s = new CaptureServer(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s);
        s.server.start();
        System.out.println("Capture server on http://127.0.0.1:" + s.server.getAddress().getPort() + "/");
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private CaptureServer(JSONObject data) throws JSONException {
        this.data = data;
        configurations = data.getJSONObject("configurations");
        // Fill in the keys every definition must carry, so the data file can stay short.
        for (Iterator<String> c = configurations.keys(); c.hasNext(); ) {
            JSONArray types = configurations.getJSONObject(c.next()).getJSONArray("DocumentTypes");
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                type.put("GetFieldMetadataFromServer", type.optBoolean("GetFieldMetadataFromServer"));
                if (!type.has("Fields")) type.put("Fields", new JSONArray());
                JSONArray fields = type.getJSONArray("Fields");
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject f = fields.getJSONObject(j);
                    for (String k : new String[] {"Required", "ReadOnly", "Password"}) f.put(k, f.optBoolean(k));
                    if (!f.has("DefaultValue")) f.put("DefaultValue", JSONObject.NULL);
                }
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        int status = 200;
        Object out;
        try (InputStream in = ex.getRequestBody()) {
            // Page bodies are only counted, so parallel uploads don't wait for each other.
            long bytes = route.equals("POST /upload/page") ? in.transferTo(OutputStream.nullOutputStream()) : 0;
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                out = route(route, ex, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), bytes);
            }
        } catch (Failure f) {
            status = f.status;
            out = f.body;
        } catch (JSONException | RuntimeException e) {
            status = 400;
            out = error("Bad request: " + e.getMessage());
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (out instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
    }

    private Object route(String route, HttpExchange ex, JSONObject in, long bytes) throws JSONException {
        Map<String, String> query = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String p : q == null ? new String[0] : q.split("&")) {
            String[] kv = p.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        switch (route) {
            case "POST /login":
                return login(in);
            case "POST /login/configuration": {
                String cfg = in.getString("configurationUniqueId");
                if (!configurations.has(cfg)) throw fail(404, "Unknown configuration");
                return openSession(in.optString("sessionId"), in.optString("userIdentifier"), cfg, in.optString("deviceToken"));
            }
            case "POST /backoffice/message": {
                String user = in.getString("email");
                JSONObject u = findUser(user);
                if (u != null) {
                    user = u.getString("email");
                } else if (!messages.containsKey(user)) {
                    throw fail(404, "Unknown user");
                }
                return new JSONObject().put("messageUniqueId", post(user, in.getString("type"), in.getString("title"),
                        in.getString("description"), in.opt("documentUniqueId")));
            }
            case "GET /documents": {
                JSONObject d = documents.get(query.get("uniqueId"));
                if (d == null) throw fail(404, "Unknown document");
                return d;
            }
            case "GET /forgot":
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Reset your password</title></head><body>"
                        + "<h1>Reset your password</h1><p>Ask your administrator to set a new password for your account.</p></body></html>";
        }
        if (!AUTHENTICATED.contains(route)) throw fail(404, "Not found");
        JSONObject session = sessions.get(ex.getRequestHeaders().getFirst("X-Session-Id"));
        if (session == null) throw fail(401, "Session expired, please log in again");
        String user = session.getString("userIdentifier");
        JSONObject cfg = configurations.getJSONObject(session.getString("configurationUniqueId"));
        switch (route) {
            case "GET /configuration":
                return new JSONObject().put("configuration", cfg);
            case "POST /fields":
                return new JSONObject().put("fields", fields(cfg, in));
            case "POST /validate":
                return validate(cfg, in);
            case "POST /upload": {
                String id = in.getString("uniqueId");
                JSONObject type = type(cfg, in.getString("documentType"));
                int count = in.getInt("pageCount");
                if (count < 1) throw fail(400, "A document needs at least one page");
                uploads.put(id, new JSONObject().put("uniqueId", id).put("documentType", type.getString("Name"))
                        .put("values", in.optJSONObject("values") == null ? new JSONObject() : in.getJSONObject("values"))
                        .put("customData", orNull(in.opt("customData"))).put("pageCount", count)
                        .put("pageBytes", new JSONArray()).put("user", user).put("typeDisplayName", type.getString("DisplayName")));
                return new JSONObject().put("ok", true);
            }
            case "POST /upload/page": {
                JSONObject up = uploads.get(query.get("uniqueId"));
                if (up == null) throw fail(404, "Unknown upload");
                int index = Integer.parseInt(query.get("index"));
                if (index < 0 || index >= up.getInt("pageCount")) throw fail(400, "Page index out of range");
                if (bytes == 0) throw fail(400, "Empty page");
                up.getJSONArray("pageBytes").put(index, bytes);
                return new JSONObject().put("ok", true).put("bytes", bytes);
            }
            case "POST /upload/finish": {
                String id = in.getString("uniqueId");
                JSONObject up = uploads.get(id);
                if (up == null) throw fail(404, "Unknown upload");
                JSONArray pages = up.getJSONArray("pageBytes");
                int count = up.getInt("pageCount");
                for (int i = 0; i < count; i++) {
                    if (pages.optLong(i) <= 0) throw fail(400, "Page " + (i + 1) + " of " + count + " is missing");
                }
                uploads.remove(id);
                String typeName = (String) up.remove("typeDisplayName");
                documents.put(id, up.put("pages", count));
                post((String) up.remove("user"), "Received", "Document received", typeName + ", " + count + (count == 1 ? " page" : " pages"), id);
                return new JSONObject().put("ok", true);
            }
            case "GET /messages":
                return new JSONObject().put("messages", new JSONArray(messagesOf(user)));
            default: {
                String id = in.getString("messageUniqueId");
                for (JSONObject m : messagesOf(user)) {
                    if (m.getString("messageUniqueId").equals(id)) {
                        m.put("read", true);
                        return new JSONObject().put("ok", true);
                    }
                }
                throw fail(404, "Unknown message");
            }
        }
    }

    private JSONObject login(JSONObject in) throws JSONException {
        JSONObject u = findUser(in.optString("email"));
        if (u == null || !u.getString("password").equals(in.optString("password"))) {
            throw new Failure(401, error("Invalid e-mail or password").put("deactivated", false));
        }
        if (u.optBoolean("deactivated")) throw new Failure(401, error("This account has been deactivated").put("deactivated", true));
        return openSession("", u.getString("email"), u.getString("configuration"), in.optString("deviceToken"));
    }

    private JSONObject openSession(String id, String user, String cfg, String deviceToken) throws JSONException {
        if (id.isEmpty()) id = UUID.randomUUID().toString();
        if (user.isEmpty()) user = UUID.randomUUID().toString();
        sessions.put(id, new JSONObject().put("userIdentifier", user).put("configurationUniqueId", cfg).put("deviceToken", deviceToken));
        messagesOf(user);
        return new JSONObject().put("sessionId", id).put("userIdentifier", user).put("configurationUniqueId", cfg)
                .put("configuration", configurations.getJSONObject(cfg));
    }

    private JSONObject findUser(String email) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim())) return users.getJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> messagesOf(String user) {
        if (!messages.containsKey(user)) messages.put(user, new ArrayList<JSONObject>());
        return messages.get(user);
    }

    private String post(String user, String type, String title, String description, Object documentId) throws JSONException {
        String id = UUID.randomUUID().toString();
        messagesOf(user).add(0, new JSONObject().put("messageUniqueId", id).put("type", type).put("title", title)
                .put("description", description).put("datetime", new SimpleDateFormat("yyyyMMddHHmm").format(new Date()))
                .put("documentUniqueId", orNull(documentId)).put("read", false));
        return id;
    }

    private JSONObject type(JSONObject cfg, String name) throws JSONException {
        JSONArray types = cfg.getJSONArray("DocumentTypes");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("Name").equals(name)) return types.getJSONObject(i);
        }
        throw fail(400, "Unknown document type " + name);
    }

    // The type's definitions; a Lookup value with a "Fill" sets the filled fields' defaults and locks them.
    private JSONArray fields(JSONObject cfg, JSONObject in) throws JSONException {
        JSONArray defs = new JSONArray(type(cfg, in.getString("documentType")).getJSONArray("Fields").toString());
        JSONObject values = in.optJSONObject("values") == null ? new JSONObject() : in.getJSONObject("values");
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < defs.length(); i++) byName.put(defs.getJSONObject(i).getString("Name"), defs.getJSONObject(i));
        for (JSONObject f : byName.values()) {
            JSONArray lookup = f.optJSONArray("LookupValues");
            for (int i = 0; lookup != null && i < lookup.length(); i++) {
                JSONObject fill = lookup.getJSONObject(i).optJSONObject("Fill");
                if (fill == null || !lookup.getJSONObject(i).getString("Value").equals(values.optString(f.getString("Name")))) continue;
                for (Iterator<String> k = fill.keys(); k.hasNext(); ) {
                    String name = k.next();
                    if (byName.containsKey(name)) byName.get(name).put("DefaultValue", fill.get(name)).put("ReadOnly", true);
                }
            }
        }
        return defs;
    }

    private JSONObject validate(JSONObject cfg, JSONObject in) throws JSONException {
        JSONArray defs = fields(cfg, in);
        JSONObject values = in.optJSONObject("values") == null ? new JSONObject() : in.getJSONObject("values");
        JSONObject errors = new JSONObject();
        for (int i = 0; i < defs.length(); i++) {
            JSONObject f = defs.getJSONObject(i);
            String name = f.getString("Name");
            String type = f.getString("Type");
            String v = values.isNull(name) ? "" : values.getString(name).trim();
            if (v.equals("null")) v = "";
            String e = null;
            if (v.isEmpty()) {
                if (f.getBoolean("Required")) e = "This field is required";
            } else if (f.has("MaximumLength") && !f.isNull("MaximumLength") && v.length() > f.getInt("MaximumLength")) {
                e = "At most " + f.getInt("MaximumLength") + " characters";
            } else if (type.equals("Number") && !v.matches("[+-]?\\d+")) {
                e = "Enter a whole number";
            } else if (type.equals("Amount") && !v.matches("[+-]?(\\d+([.,]\\d*)?|[.,]\\d+)")) {
                e = "Enter an amount, e.g. -12.50";
            } else if (type.equals("Boolean") && !v.matches("true|false")) {
                e = "Must be true or false";
            } else if ((type.equals("Date") || type.equals("DateTime")) && !isDate(v)) {
                e = "Not a valid date";
            } else if (type.equals("Lookup") && !hasValue(f.getJSONArray("LookupValues"), v)) {
                e = "Pick a value from the list";
            }
            if (e != null) errors.put(name, e);
        }
        return new JSONObject().put("valid", errors.length() == 0).put("errors", errors);
    }

    private static boolean hasValue(JSONArray lookup, String v) throws JSONException {
        for (int i = 0; i < lookup.length(); i++) {
            if (lookup.getJSONObject(i).getString("Value").equals(v)) return true;
        }
        return false;
    }

    private static boolean isDate(String v) {
        try {
            OffsetDateTime.parse(v, DATE);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Object orNull(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Failure fail(int status, String message) {
        return new Failure(status, error(message));
    }
}
