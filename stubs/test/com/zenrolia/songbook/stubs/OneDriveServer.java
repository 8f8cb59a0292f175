/*
 * Replacement for the Microsoft Graph v1.0 service (OneDrive), for runs and tests: a small
 * HTTP server on 127.0.0.1 whose drive is a local folder. It serves the drive requests the
 * OneDrive stand-in sends: the drive and its owner, items by id or by path, children listing in
 * pages (@odata.nextLink), folder creation, delete, content download, rename by PATCH, and upload
 * sessions with chunked PUTs (Content-Range). Point the app at it with the system property
 * songbook.graph.url = url(). Start it alone with main(folder, port).
 */
package com.zenrolia.songbook.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class OneDriveServer {
    private static final String ROOT_ID = "root";

    private final File drive;
    private final int pageSize;
    private final HttpServer server;
    /** Each request received, as "METHOD path", in order. */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    /** Item ids by path relative to the drive folder ("" is the root), and back. */
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, String> paths = new HashMap<>();
    private final Map<String, UploadTarget> uploads = new HashMap<>();

    private static class UploadTarget {
        String path;
        Long modified;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private static class NotFound extends Exception {
        NotFound(String path) {
            super("Item not found: " + path);
        }
    }

    public OneDriveServer(File drive, int port, int pageSize) throws IOException {
        this.drive = drive;
        this.pageSize = pageSize;
        drive.mkdirs();
        ids.put("", ROOT_ID);
        paths.put(ROOT_ID, "");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service root, e.g. http://127.0.0.1:PORT/v1.0. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        OneDriveServer s = new OneDriveServer(new File(args[0]), Integer.parseInt(args[1]), 200);
        System.out.println("OneDrive replacement on " + s.url() + " serving " + s.drive.getAbsolutePath());
    }

    /**
     * Requests are served without reading any Authorization header, so any token or none is
     * accepted, unlike Graph, which answers a request without a valid token with 401.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/upload/")) {
                upload(exchange, path.substring("/upload/".length()), body);
                return;
            }
            if (!path.startsWith("/v1.0/")) throw new NotFound(path);
            String rest;
            if (path.equals("/v1.0/me/drive") || path.startsWith("/v1.0/drives/") && path.indexOf('/', 13) < 0) {
                JSONObject owner = new JSONObject().put("user", new JSONObject().put("displayName", "OneDrive User"));
                // The drive always reports the fixed id drive1 and owner name OneDrive User,
                // whatever drive or account is asked for, and the /drives/{id} forms accept any
                // id.
                send(exchange, 200, new JSONObject().put("id", "drive1").put("owner", owner));
                return;
            } else if (path.startsWith("/v1.0/me/drive/")) {
                rest = path.substring("/v1.0/me/drive".length());
            } else if (path.startsWith("/v1.0/drives/")) {
                rest = path.substring(path.indexOf('/', "/v1.0/drives/".length()));
            } else {
                throw new NotFound(path);
            }
            // rest: /root or /items/{id}, then :/{path}: , then /children, /content or an action
            String base;
            if (rest.startsWith("/root")) {
                base = "";
                rest = rest.substring("/root".length());
            } else if (rest.startsWith("/items/")) {
                int end = rest.indexOf('/', "/items/".length());
                int colon = rest.indexOf(':', "/items/".length());
                if (colon >= 0 && (end < 0 || colon < end)) end = colon;
                String id = rest.substring("/items/".length(), end < 0 ? rest.length() : end);
                base = paths.get(id);
                if (base == null) throw new NotFound("item " + id);
                rest = end < 0 ? "" : rest.substring(end);
            } else {
                throw new NotFound(path);
            }
            String itemPath = base;
            if (rest.startsWith(":/")) {
                int end = rest.indexOf(':', 2);
                String relative = rest.substring(2, end < 0 ? rest.length() : end);
                itemPath = base.isEmpty() ? relative : base + "/" + relative;
                rest = end < 0 ? "" : rest.substring(end + 1);
            }
            File file = file(itemPath);
            if (rest.equals("/children") && method.equals("GET")) {
                children(exchange, itemPath, file);
            } else if (rest.equals("/children") && method.equals("POST")) {
                createFolder(exchange, itemPath, file, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (rest.equals("/content") && method.equals("GET")) {
                if (!file.isFile()) throw new NotFound(itemPath);
                // The bytes come back at once with 200, unlike Graph, which answers a content
                // request with a 302 redirect to a download URL.
                sendBytes(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
            } else if (rest.equals("/microsoft.graph.createUploadSession") && method.equals("POST")) {
                createUploadSession(exchange, itemPath, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (rest.isEmpty() && method.equals("GET")) {
                if (!file.exists()) throw new NotFound(itemPath);
                send(exchange, 200, item(itemPath, file));
            } else if (rest.isEmpty() && method.equals("DELETE")) {
                if (!file.exists() || itemPath.isEmpty()) throw new NotFound(itemPath);
                delete(file);
                forget(itemPath);
                sendBytes(exchange, 204, null, null);
            } else if (rest.isEmpty() && method.equals("PATCH")) {
                rename(exchange, itemPath, file, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else {
                error(exchange, 400, "invalidRequest", method + " " + path);
            }
        } catch (NotFound e) {
            error(exchange, 404, "itemNotFound", e.getMessage());
        } catch (JSONException e) {
            error(exchange, 400, "invalidRequest", e.getMessage());
        } catch (RuntimeException e) {
            error(exchange, 500, "generalException", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void children(HttpExchange exchange, String itemPath, File folder) throws IOException, NotFound, JSONException {
        if (!folder.isDirectory()) throw new NotFound(itemPath);
        File[] files = folder.listFiles();
        Arrays.sort(files, Comparator.comparing(File::getName));
        int skip = 0;
        // Only $skiptoken is read, so $top, $select, $orderby and other query options are ignored
        // and every page holds pageSize items.
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("$skiptoken="))
            skip = Integer.parseInt(query.substring("$skiptoken=".length()));
        JSONArray value = new JSONArray();
        for (int i = skip; i < files.length && i < skip + pageSize; i++)
            value.put(item(child(itemPath, files[i].getName()), files[i]));
        JSONObject page = new JSONObject().put("value", value);
        if (skip + pageSize < files.length) {
            URI uri = exchange.getRequestURI();
            page.put("@odata.nextLink", "http://127.0.0.1:" + server.getAddress().getPort() + uri.getRawPath()
                    + "?$skiptoken=" + (skip + pageSize));
        }
        send(exchange, 200, page);
    }

    private void createFolder(HttpExchange exchange, String parentPath, File parent, JSONObject request) throws IOException, NotFound, JSONException {
        if (!parent.isDirectory()) throw new NotFound(parentPath);
        // Only name is read: @microsoft.graph.conflictBehavior is ignored and an existing name
        // always gives 409, where Graph can also rename or replace.
        String name = request.getString("name");
        File folder = new File(parent, name);
        if (folder.exists()) {
            error(exchange, 409, "nameAlreadyExists", "An item named " + name + " exists");
            return;
        }
        if (!folder.mkdir()) throw new IllegalStateException("Cannot create " + folder);
        send(exchange, 201, item(child(parentPath, name), folder));
    }

    private void rename(HttpExchange exchange, String itemPath, File file, JSONObject request) throws IOException, NotFound, JSONException {
        if (!file.exists() || itemPath.isEmpty()) throw new NotFound(itemPath);
        // Only name is read, so a parentReference in the body never moves the item, unlike Graph,
        // where PATCH with parentReference moves it.
        String name = request.optString("name", null);
        if (name == null || name.equals(file.getName())) {
            send(exchange, 200, item(itemPath, file));
            return;
        }
        File target = new File(file.getParentFile(), name);
        if (target.exists()) {
            error(exchange, 409, "nameAlreadyExists", "An item named " + name + " exists");
            return;
        }
        if (!file.renameTo(target)) throw new IllegalStateException("Cannot rename " + file);
        String parentPath = itemPath.contains("/") ? itemPath.substring(0, itemPath.lastIndexOf('/')) : "";
        String newPath = child(parentPath, name);
        // The item and everything below it keep their ids under the new path.
        Map<String, String> moved = new HashMap<>();
        for (Map.Entry<String, String> e : ids.entrySet()) {
            if (e.getKey().equals(itemPath) || e.getKey().startsWith(itemPath + "/"))
                moved.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : moved.entrySet()) {
            String p = newPath + e.getKey().substring(itemPath.length());
            ids.remove(e.getKey());
            ids.put(p, e.getValue());
            paths.put(e.getValue(), p);
        }
        send(exchange, 200, item(newPath, target));
    }

    private void createUploadSession(HttpExchange exchange, String itemPath, JSONObject request) throws IOException, NotFound, JSONException {
        String parentPath = itemPath.contains("/") ? itemPath.substring(0, itemPath.lastIndexOf('/')) : "";
        if (!file(parentPath).isDirectory()) throw new NotFound(parentPath);
        UploadTarget target = new UploadTarget();
        target.path = itemPath;
        JSONObject item = request.optJSONObject("item");
        JSONObject fsi = item == null ? null : item.optJSONObject("fileSystemInfo");
        if (fsi != null && fsi.has("lastModifiedDateTime")) target.modified = parse(fsi.getString("lastModifiedDateTime"));
        String session = UUID.randomUUID().toString();
        uploads.put(session, target);
        // The session carries no expirationDateTime and never expires, while Graph upload sessions
        // do expire.
        send(exchange, 200, new JSONObject()
                .put("uploadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload/" + session)
                .put("nextExpectedRanges", new JSONArray().put("0-")));
    }

    private void upload(HttpExchange exchange, String session, byte[] body) throws IOException, NotFound, JSONException {
        UploadTarget target = uploads.get(session);
        if (target == null || !exchange.getRequestMethod().equals("PUT")) {
            error(exchange, 404, "itemNotFound", "No upload session " + session);
            return;
        }
        // Content-Range: bytes FIRST-LAST/TOTAL, or bytes */TOTAL for an empty file
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
        if (!range.startsWith("bytes */")) {
            long first = Long.parseLong(range.substring("bytes ".length(), range.indexOf('-')));
            if (first != target.received.size()) {
                error(exchange, 416, "invalidRange", "Expected " + target.received.size() + "-");
                return;
            }
        }
        target.received.write(body);
        if (target.received.size() < total) {
            send(exchange, 202, new JSONObject().put("nextExpectedRanges",
                    new JSONArray().put(target.received.size() + "-")));
            return;
        }
        uploads.remove(session);
        File file = file(target.path);
        File tmp = new File(file.getParentFile(), "." + file.getName() + ".upload");
        Files.write(tmp.toPath(), target.received.toByteArray());
        // Any existing file is replaced, and conflictBehavior in the session request is ignored.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (target.modified != null) file.setLastModified(target.modified);
        send(exchange, 201, item(target.path, file));
    }

    /**
     * Items carry only id, name, times, size and a folder or file facet, without the
     * parentReference, eTag, cTag or file hashes that Graph items have.
     */
    private JSONObject item(String itemPath, File file) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id(itemPath))
                .put("name", itemPath.isEmpty() ? "root" : file.getName())
                .put("lastModifiedDateTime", format(file.lastModified()));
        if (file.isDirectory()) {
            String[] children = file.list();
            json.put("folder", new JSONObject().put("childCount", children == null ? 0 : children.length));
            json.put("size", 0);
        } else {
            json.put("file", new JSONObject());
            json.put("size", file.length());
            json.put("fileSystemInfo", new JSONObject().put("lastModifiedDateTime", format(file.lastModified())));
        }
        return json;
    }

    private String id(String itemPath) {
        String id = ids.get(itemPath);
        if (id == null) {
            // Ids are random and held only in memory, so they change when the server restarts,
            // unlike Graph item ids.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
            ids.put(itemPath, id);
            paths.put(id, itemPath);
        }
        return id;
    }

    private void forget(String itemPath) {
        ids.entrySet().removeIf(e -> {
            boolean gone = e.getKey().equals(itemPath) || e.getKey().startsWith(itemPath + "/");
            if (gone) paths.remove(e.getValue());
            return gone;
        });
    }

    private static String child(String parentPath, String name) {
        return parentPath.isEmpty() ? name : parentPath + "/" + name;
    }

    private File file(String itemPath) throws NotFound {
        File file = itemPath.isEmpty() ? drive : new File(drive, itemPath);
        try {
            if (!file.getCanonicalPath().startsWith(drive.getCanonicalPath())) throw new NotFound(itemPath);
        } catch (IOException e) {
            throw new NotFound(itemPath);
        }
        return file;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File c : children) delete(c);
        file.delete();
    }

    private static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    private static Long parse(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Only the exact millisecond form is read; another ISO 8601 form, such as one without
            // fractional seconds, gives null and the file keeps the upload time, though Graph
            // accepts those forms.
            return f.parse(date).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        sendBytes(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null || status == 204) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
