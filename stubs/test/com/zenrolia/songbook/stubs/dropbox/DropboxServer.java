/*
 * Replacement for the Dropbox API v2 servers (api.dropboxapi.com and content.dropboxapi.com) for
 * Dropbox sync (J47): a local HTTPS server on 127.0.0.1 that does the real file work over a local
 * folder, one subfolder per account, for the calls the app makes: files/list_folder and continue,
 * create_folder, delete, move, upload, upload sessions, download and users/get_current_account,
 * with Dropbox's error shape (HTTP 409, e.g. path/not_found). Its certificate is made for the run
 * with the JDK's keytool. start() points the app's Dropbox client at it through the system
 * properties songbook.dropbox.server and songbook.dropbox.keystore (read by ShadowOkHttp3Requestor).
 */
package com.zenrolia.songbook.stubs.dropbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServer {

    public static final String SERVER_PROPERTY = "songbook.dropbox.server";
    public static final String KEYSTORE_PROPERTY = "songbook.dropbox.keystore";
    static final char[] PASSWORD = "songbook".toCharArray();
    /**
     * Listings come in pages of at most 8 entries and any limit argument is ignored, unlike
     * Dropbox, which honours limit and otherwise picks its own page size.
     */
    private static final int PAGE = 8;

    private final File root;
    private final int port;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // token -> id, name, email
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();
    private HttpsServer server;
    private File keystore;

    /** root holds one folder per account; port 0 takes a free one. */
    public DropboxServer(File root, int port) {
        this.root = root;
        this.port = port;
    }

    /** An account signed in with token; returns its folder. */
    public File addAccount(String token, String name, String email) {
        String id = String.format("dbid:%035x", (long) token.hashCode() & 0xffffffffL);
        accounts.put(token, new String[]{id, name, email});
        File folder = new File(root, id.substring(5));
        folder.mkdirs();
        return folder;
    }

    public void start() throws Exception {
        keystore = File.createTempFile("dropbox-server", ".p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(SERVER_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
        System.setProperty(KEYSTORE_PROPERTY, keystore.getPath());
    }

    public void stop() {
        if (server != null)
            server.stop(0);
        server = null;
        if (keystore != null)
            keystore.delete();
    }

    /** Serves a folder until stopped: FOLDER [PORT [TOKEN]]. */
    public static void main(String[] args) throws Exception {
        DropboxServer s = new DropboxServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        String token = args.length > 2 ? args[2] : "songbook-token";
        File folder = s.addAccount(token, "SongBook User", "user@example.com");
        s.start();
        System.out.println("Dropbox replacement: files of token " + token + " in " + folder);
        System.out.println("-D" + SERVER_PROPERTY + "=" + System.getProperty(SERVER_PROPERTY)
                + " -D" + KEYSTORE_PROPERTY + "=" + System.getProperty(KEYSTORE_PROPERTY));
    }

    private static class ApiError extends Exception {
        final String summary;
        final String error;

        ApiError(String summary, String error) {
            this.summary = summary;
            this.error = error;
        }
    }

    private static String notFound(String tag) {
        return "{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] account = auth == null ? null : accounts.get(auth.replaceFirst("^Bearer ", ""));
            if (account == null) {
                send(ex, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            File home = new File(root, account[0].substring(5));
            byte[] body = ex.getRequestBody().readAllBytes();
            String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String route = ex.getRequestURI().getPath();
            JsonObject a = parse(arg != null ? arg : new String(body, StandardCharsets.UTF_8));
            String result;
            switch (route) {
                case "/2/files/list_folder":
                    // Only the folder's direct children are listed and recursive is ignored,
                    // whereas Dropbox lists the whole subtree when recursive is true.
                    result = list(home, string(a, "path"), 0);
                    break;
                case "/2/files/list_folder/continue": {
                    // The cursor holds only the next offset and the path, so files added or
                    // removed between pages shift the entries, and continue never reports later
                    // changes as a Dropbox cursor does.
                    String[] cursor = new String(Base64.getUrlDecoder().decode(string(a, "cursor")), StandardCharsets.UTF_8).split("\n", 2);
                    result = list(home, cursor[1], Integer.parseInt(cursor[0]));
                    break;
                }
                case "/2/files/create_folder":
                case "/2/files/create_folder_v2": {
                    File dir = file(home, string(a, "path"));
                    if (dir.exists())
                        throw new ApiError("path/conflict/folder/", "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}");
                    dir.mkdirs();
                    result = wrap(route, metadata(home, dir));
                    break;
                }
                case "/2/files/delete":
                case "/2/files/delete_v2": {
                    File f = file(home, string(a, "path"));
                    if (!f.exists())
                        throw new ApiError("path_lookup/not_found/", notFound("path_lookup"));
                    String md = metadata(home, f);
                    deleteAll(f);
                    result = wrap(route, md);
                    break;
                }
                case "/2/files/move":
                case "/2/files/move_v2": {
                    File from = file(home, string(a, "from_path"));
                    File to = file(home, string(a, "to_path"));
                    if (!from.exists())
                        throw new ApiError("from_lookup/not_found/", notFound("from_lookup"));
                    // The conflict is always tagged file, even when the target is a folder, where
                    // Dropbox would tag it folder.
                    if (to.exists())
                        throw new ApiError("to/conflict/", "{\".tag\":\"to\",\"to\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}}");
                    to.getParentFile().mkdirs();
                    if (!from.renameTo(to))
                        throw new IOException("Cannot move " + from + " to " + to);
                    result = wrap(route, metadata(home, to));
                    break;
                }
                case "/2/files/upload":
                    // Upload mode, autorename and mute are ignored and an existing file is always
                    // overwritten, whereas Dropbox's default add mode can answer with a conflict
                    // instead.
                    result = commit(home, a, body);
                    break;
                case "/2/files/upload_session/start": {
                    String id = Long.toHexString(System.nanoTime());
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(body);
                    sessions.put(id, data);
                    result = "{\"session_id\":\"" + id + "\"}";
                    break;
                }
                case "/2/files/upload_session/append_v2":
                    append(a.getAsJsonObject("cursor"), body);
                    result = "null";
                    break;
                case "/2/files/upload_session/finish": {
                    JsonObject cursor = a.getAsJsonObject("cursor");
                    append(cursor, body);
                    result = commit(home, a.getAsJsonObject("commit"), sessions.remove(string(cursor, "session_id")).toByteArray());
                    break;
                }
                case "/2/files/download": {
                    File f = file(home, string(a, "path"));
                    if (!f.isFile())
                        throw new ApiError("path/not_found/", notFound("path"));
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()), metadata(home, f));
                    return;
                }
                case "/2/users/get_current_account":
                    result = account(account);
                    break;
                default:
                    send(ex, 404, "text/plain", ("Unknown route " + route).getBytes(StandardCharsets.UTF_8), null);
                    return;
            }
            send(ex, 200, "application/json", result.getBytes(StandardCharsets.UTF_8), null);
        } catch (ApiError e) {
            send(ex, 409, "application/json", ("{\"error_summary\":\"" + e.summary + "\",\"error\":" + e.error + "}").getBytes(StandardCharsets.UTF_8), null);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String apiResult) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (apiResult != null)
            ex.getResponseHeaders().set("Dropbox-API-Result", ascii(apiResult));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Headers carry ASCII only: other characters go as JSON escapes. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray())
            sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        return sb.toString();
    }

    private static JsonObject parse(String json) {
        JsonElement e = json == null || json.isEmpty() ? null : JsonParser.parseString(json);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : "";
    }

    private static String quote(String s) {
        return new com.google.gson.JsonPrimitive(s).toString();
    }

    /** Dropbox paths are "" or "/a/b"; they never leave the account's folder. */
    private static File file(File home, String path) throws ApiError {
        // Paths go to the local file system as given, so letter case counts wherever that system
        // is case-sensitive, while Dropbox paths are case-insensitive.
        if (path.contains("/../") || path.endsWith("/.."))
            throw new ApiError("path/malformed_path/", "{\".tag\":\"path\",\"path\":{\".tag\":\"malformed_path\"}}");
        return path.isEmpty() || path.equals("/") ? home : new File(home, path.substring(1));
    }

    private static String pathOf(File home, File f) {
        return "/" + home.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private final Map<String, String> clientModified = new ConcurrentHashMap<>();

    private String metadata(File home, File f) {
        String path = pathOf(home, f);
        // The id is a hash of the path, so a moved or renamed file gets a new id, unlike Dropbox,
        // whose ids stay with the file.
        String common = "\"name\":" + quote(f.getName()) + ",\"id\":" + quote("id:" + Integer.toHexString(path.hashCode()))
                + ",\"path_lower\":" + quote(path.toLowerCase(Locale.ROOT)) + ",\"path_display\":" + quote(path);
        if (f.isDirectory())
            return "{\".tag\":\"folder\"," + common + "}";
        String server = date(f.lastModified());
        // The rev is the modification time in hex, so two uploads within one timestamp tick share
        // a rev, and no content_hash is sent, whereas Dropbox gives every upload a new rev and
        // includes content_hash.
        return "{\".tag\":\"file\"," + common + ",\"client_modified\":\"" + clientModified.getOrDefault(f.getPath(), server)
                + "\",\"server_modified\":\"" + server + "\",\"rev\":\"" + String.format("%012x", f.lastModified())
                + "\",\"size\":" + f.length() + "}";
    }

    private static String wrap(String route, String metadata) {
        return route.endsWith("_v2") ? "{\"metadata\":" + metadata + "}" : metadata;
    }

    private String list(File home, String path, int offset) throws ApiError {
        File dir = file(home, path);
        File[] files = dir.listFiles();
        // A path that names a file also gives path/not_found here, where Dropbox answers
        // path/not_folder.
        if (files == null)
            throw new ApiError("path/not_found/", notFound("path"));
        Arrays.sort(files);
        List<String> entries = new ArrayList<>();
        for (int i = offset; i < files.length && i < offset + PAGE; i++)
            entries.add(metadata(home, files[i]));
        boolean more = offset + PAGE < files.length;
        String cursor = Base64.getUrlEncoder().encodeToString(((offset + PAGE) + "\n" + path).getBytes(StandardCharsets.UTF_8));
        return "{\"entries\":[" + String.join(",", entries) + "],\"cursor\":\"" + cursor + "\",\"has_more\":" + more + "}";
    }

    private void append(JsonObject cursor, byte[] body) throws ApiError, IOException {
        ByteArrayOutputStream data = sessions.get(string(cursor, "session_id"));
        if (data == null)
            throw new ApiError("lookup_failed/not_found/", "{\".tag\":\"lookup_failed\",\"lookup_failed\":{\".tag\":\"not_found\"}}");
        long offset = cursor.get("offset").getAsLong();
        if (offset != data.size())
            throw new ApiError("lookup_failed/incorrect_offset/", "{\".tag\":\"lookup_failed\",\"lookup_failed\":{\".tag\":\"incorrect_offset\",\"correct_offset\":" + data.size() + "}}");
        data.write(body);
    }

    private String commit(File home, JsonObject commit, byte[] data) throws ApiError, IOException {
        File f = file(home, string(commit, "path"));
        if (f.isDirectory())
            throw new ApiError("path/conflict/folder/", "{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}},\"upload_session_id\":\"\"}");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        if (commit.has("client_modified"))
            clientModified.put(f.getPath(), string(commit, "client_modified"));
        else
            clientModified.remove(f.getPath());
        String md = metadata(home, f);
        return md.replaceFirst("\\{\"\\.tag\":\"file\",", "{");
    }

    private static String account(String[] account) {
        return "{\"account_id\":" + quote(account[0]) + ",\"name\":{\"given_name\":" + quote(account[1])
                + ",\"surname\":\"\",\"familiar_name\":" + quote(account[1]) + ",\"display_name\":" + quote(account[1])
                + ",\"abbreviated_name\":" + quote(account[1].substring(0, 1)) + "},\"email\":" + quote(account[2])
                + ",\"email_verified\":true,\"disabled\":false,\"locale\":\"en\",\"referral_link\":\"https://127.0.0.1/referral\""
                + ",\"is_paired\":false,\"account_type\":{\".tag\":\"basic\"},\"root_info\":{\".tag\":\"user\""
                + ",\"root_namespace_id\":\"1\",\"home_namespace_id\":\"1\"}}";
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteAll(c);
        f.delete();
    }
}
