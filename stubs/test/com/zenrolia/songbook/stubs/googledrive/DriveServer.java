/*
 * Replacement for the Google Drive v3 API server (www.googleapis.com) for Google Drive sync (J48):
 * a local plain-HTTP server on 127.0.0.1 that does the real file work over a local folder (the
 * Drive's "root") for the calls the app makes: files.list with the q forms it builds ("'<id>' in
 * parents", "and name = '<name>'", "and trashed != true"), files.create (folders and resumable
 * media uploads), files.update (rename, trash, new content), files.get with alt=media and
 * about.get. Ids are handed out as items are seen and follow renames. start() points the app's
 * Drive client at it through the system property songbook.drive.server (read by
 * ShadowAndroidHttp); it takes the tokens that ShadowGoogleAuthUtil hands out.
 */
package com.zenrolia.songbook.stubs.googledrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    public static final String SERVER_PROPERTY = "songbook.drive.server";
    public static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Pages hold this many items whatever pageSize the request asks for, where Drive honours the
     * request's pageSize; with the fixed value, a folder of more than eight children is needed
     * before nextPageToken appears.
     */
    private static final int PAGE = 8;

    private final File root;
    private final int port;
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextId = 1;
    private HttpServer server;

    private static class Upload {
        String fileId;
        JsonObject metadata;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    public DriveServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(SERVER_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** Serves a folder until stopped: FOLDER [PORT]. */
    public static void main(String[] args) throws Exception {
        DriveServer s = new DriveServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        s.start();
        System.out.println("Drive replacement over " + args[0] + ": -D" + SERVER_PROPERTY + "=" + System.getProperty(SERVER_PROPERTY));
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any token with the prefix passes, and no account or expiry is checked, unlike Drive.
            if (auth == null || !auth.startsWith("Bearer " + ShadowGoogleAuthUtil.TOKEN_PREFIX))
                throw new ApiError(401, "Invalid Credentials");
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null)
                method = ex.getRequestMethod();
            InputStream in = ex.getRequestBody();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
                in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.equals("/drive/v3/files")) {
                send(ex, 200, list(query));
            } else if (method.equals("GET") && path.equals("/drive/v3/about")) {
                send(ex, 200, "{\"user\":{\"kind\":\"drive#user\",\"displayName\":\"Drive User\",\"emailAddress\":\"user@example.com\"}}");
            } else if (method.equals("GET") && path.startsWith("/drive/v3/files/")) {
                File f = file(path.substring("/drive/v3/files/".length()));
                if ("media".equals(query.get("alt"))) {
                    byte[] data = Files.readAllBytes(f.toPath());
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(data);
                    }
                } else {
                    send(ex, 200, json(f).toString());
                }
            } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
                send(ex, 200, json(create(parse(body), new byte[0])).toString());
            } else if (method.equals("PATCH") && path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                send(ex, 200, update(id, parse(body), null));
            } else if ((method.equals("POST") || method.equals("PATCH")) && path.startsWith("/upload/drive/v3/files")
                    && "resumable".equals(query.get("uploadType")) && query.get("upload_id") == null) {
                Upload upload = new Upload();
                upload.metadata = parse(body);
                if (path.startsWith("/upload/drive/v3/files/"))
                    upload.fileId = file(path.substring("/upload/drive/v3/files/".length())) != null ? path.substring("/upload/drive/v3/files/".length()) : null;
                String uploadId = "u" + (nextId++);
                uploads.put(uploadId, upload);
                ex.getResponseHeaders().set("Location", "http://" + ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort()
                        + path + "?uploadType=resumable&upload_id=" + uploadId);
                ex.sendResponseHeaders(200, -1);
                ex.close();
            } else if (method.equals("PUT") && path.startsWith("/upload/drive/v3/files") && query.get("upload_id") != null) {
                Upload upload = uploads.get(query.get("upload_id"));
                if (upload == null)
                    throw new ApiError(404, "Upload not found");
                upload.data.write(body);
                String range = ex.getRequestHeaders().getFirst("Content-Range");
                Matcher m = range == null ? null : Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(range);
                // The start of Content-Range is never read, so each chunk is simply appended; a
                // total of "*" ends the upload here, where in Drive's protocol it means the size
                // is not yet known and more chunks may follow.
                if (m != null && m.matches() && !m.group(1).equals("*") && Long.parseLong(m.group(1)) > upload.data.size()) {
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
                    ex.sendResponseHeaders(308, -1);
                    ex.close();
                    return;
                }
                uploads.remove(query.get("upload_id"));
                if (upload.fileId == null)
                    send(ex, 200, json(create(upload.metadata, upload.data.toByteArray())).toString());
                else
                    send(ex, 200, update(upload.fileId, upload.metadata, upload.data.toByteArray()));
            } else {
                throw new ApiError(404, "Not found: " + method + " " + path);
            }
        } catch (ApiError e) {
            send(ex, e.code, "{\"error\":{\"code\":" + e.code + ",\"message\":" + quote(e.getMessage())
                    + ",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + (e.code == 404 ? "notFound" : "error")
                    + "\",\"message\":" + quote(e.getMessage()) + "}]}}");
        } catch (Exception e) {
            send(ex, 500, "{\"error\":{\"code\":500,\"message\":" + quote(String.valueOf(e)) + "}}");
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0)
                    q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static JsonObject parse(byte[] body) {
        JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String quote(String s) {
        return new com.google.gson.JsonPrimitive(s).toString();
    }

    private String idOf(File f) {
        if (f.equals(root))
            return "root";
        return ids.computeIfAbsent(f.getPath(), p -> {
            String id = "d" + (nextId++);
            files.put(id, f);
            return id;
        });
    }

    private File file(String id) throws ApiError {
        File f = id.equals("root") ? root : files.get(id);
        if (f == null || !f.exists())
            throw new ApiError(404, "File not found: " + id + ".");
        return f;
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static long parseDate(String rfc3339) throws Exception {
        return com.google.api.client.util.DateTime.parseRfc3339(rfc3339).getValue();
    }

    /**
     * Every response carries this same field set whatever the request's fields parameter names,
     * and a file's mimeType is always application/octet-stream, not the type it was uploaded with,
     * unlike Drive.
     */
    private JsonObject json(File f) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", idOf(f));
        o.addProperty("name", f.getName());
        o.addProperty("mimeType", f.isDirectory() ? FOLDER : "application/octet-stream");
        o.addProperty("modifiedTime", date(f.lastModified()));
        if (f.isFile())
            o.addProperty("size", String.valueOf(f.length()));
        return o;
    }

    private static final Pattern PARENT = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents");
    private static final Pattern NAME = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'");

    private String list(Map<String, String> query) throws ApiError {
        String q = query.getOrDefault("q", "");
        Matcher parent = PARENT.matcher(q);
        if (!parent.find())
            throw new ApiError(400, "Unsupported query: " + q);
        File dir = file(unescape(parent.group(1)));
        Matcher name = NAME.matcher(q);
        String wanted = name.find() ? unescape(name.group(1)) : null;
        // The "trashed != true" clause and any orderBy are ignored: trashed items are already gone
        // from disk, and hits come in the sorted order of their paths.
        boolean foldersOnly = q.contains("mimeType = '" + FOLDER + "'");
        File[] children = dir.listFiles();
        List<File> hits = new ArrayList<>();
        if (children != null) {
            Arrays.sort(children);
            for (File c : children)
                if ((wanted == null || c.getName().equals(wanted)) && (!foldersOnly || c.isDirectory()))
                    hits.add(c);
        }
        int offset = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        JsonArray page = new JsonArray();
        for (int i = offset; i < hits.size() && i < offset + PAGE; i++)
            page.add(json(hits.get(i)));
        JsonObject result = new JsonObject();
        result.add("files", page);
        if (offset + PAGE < hits.size())
            result.addProperty("nextPageToken", String.valueOf(offset + PAGE));
        return result.toString();
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private File create(JsonObject metadata, byte[] data) throws Exception {
        String parentId = metadata.has("parents") && metadata.getAsJsonArray("parents").size() > 0
                && !metadata.getAsJsonArray("parents").get(0).isJsonNull()
                ? metadata.getAsJsonArray("parents").get(0).getAsString() : "root";
        File dir = file(parentId);
        String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        // Drive allows several items of one name in a folder; a folder of files cannot
        File f = new File(dir, name);
        for (int n = 1; f.exists(); n++)
            f = new File(dir, name + " (" + n + ")");
        if (metadata.has("mimeType") && FOLDER.equals(metadata.get("mimeType").getAsString())) {
            if (!f.mkdir())
                throw new IOException("Cannot create " + f);
        } else {
            Files.write(f.toPath(), data);
        }
        if (metadata.has("modifiedTime"))
            f.setLastModified(parseDate(metadata.get("modifiedTime").getAsString()));
        return f;
    }

    private String update(String id, JsonObject metadata, byte[] data) throws Exception {
        File f = file(id);
        // Trashing deletes the item and its contents at once and forgets their ids, so a later
        // files.get gives 404, where Drive keeps the item in the trash with trashed set to true.
        if (metadata.has("trashed") && metadata.get("trashed").getAsBoolean()) {
            JsonObject o = json(f);
            o.addProperty("trashed", true);
            forget(f);
            deleteAll(f);
            return o.toString();
        }
        if (data != null)
            Files.write(f.toPath(), data);
        // Only a new name is applied; addParents and removeParents are never read, so an update
        // cannot move an item, and a name already taken in the folder fails with 400, where Drive
        // allows several items of one name.
        if (metadata.has("name") && !metadata.get("name").getAsString().equals(f.getName())) {
            File target = new File(f.getParentFile(), metadata.get("name").getAsString());
            if (target.exists() || !f.renameTo(target))
                throw new ApiError(400, "Cannot rename " + f.getName() + " to " + target.getName());
            moved(f, target);
            f = target;
        }
        if (metadata.has("modifiedTime"))
            f.setLastModified(parseDate(metadata.get("modifiedTime").getAsString()));
        return json(f).toString();
    }

    /** Ids follow an item, and the items inside it, to its new place. */
    private void moved(File from, File to) {
        String prefix = from.getPath();
        for (Map.Entry<String, File> e : new ArrayList<>(files.entrySet())) {
            String p = e.getValue().getPath();
            if (p.equals(prefix) || p.startsWith(prefix + File.separator)) {
                File now = new File(to.getPath() + p.substring(prefix.length()));
                ids.remove(p);
                ids.put(now.getPath(), e.getKey());
                files.put(e.getKey(), now);
            }
        }
    }

    private void forget(File f) {
        String prefix = f.getPath();
        for (Map.Entry<String, File> e : new ArrayList<>(files.entrySet())) {
            String p = e.getValue().getPath();
            if (p.equals(prefix) || p.startsWith(prefix + File.separator)) {
                ids.remove(p);
                files.remove(e.getKey());
            }
        }
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteAll(c);
        f.delete();
    }
}
