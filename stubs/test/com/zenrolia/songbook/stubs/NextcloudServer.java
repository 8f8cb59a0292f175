/*
 * Replacement for a Nextcloud server, for runs and tests: a small HTTP server on 127.0.0.1 whose
 * user files are a local folder. It serves WebDAV at /remote.php/webdav (PROPFIND depth 0 and 1,
 * MKCOL, PUT with X-OC-Mtime, GET, DELETE, MOVE) with basic auth, the login flow page
 * /index.php/login/flow, which issues an app password and answers with the nc://login/ redirect,
 * and the app password delete /ocs/v2.php/core/apppassword. The server address to type in the
 * app is url(). Start it alone with main(folder, port, user).
 */
package com.zenrolia.songbook.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class NextcloudServer {
    private static final String DAV = "/remote.php/webdav";

    private final File files;
    private final String user;
    private final HttpServer server;
    /** Each request received, as "METHOD path", in order. */
    public final java.util.List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private final Set<String> appPasswords = Collections.synchronizedSet(new HashSet<>());
    /** The app passwords revoked by a delete, in order. */
    public final List<String> revoked = Collections.synchronizedList(new ArrayList<>());

    public NextcloudServer(File files, int port, String user) throws IOException {
        this.files = files;
        this.user = user;
        files.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server address, e.g. http://127.0.0.1:PORT. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String user() {
        return user;
    }

    /** A new app password, as the login flow gives one. */
    public String newAppPassword() {
        String password = UUID.randomUUID().toString();
        appPasswords.add(password);
        return password;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        NextcloudServer s = new NextcloudServer(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : "user");
        System.out.println("Nextcloud replacement on " + s.url() + " serving " + s.files.getAbsolutePath());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/index.php/login/flow") && method.equals("GET")) {
                loginFlow(exchange);
                return;
            }
            String password = password(exchange);
            if (password == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Nextcloud\"");
                send(exchange, 401, null);
                return;
            }
            if (path.equals("/ocs/v2.php/core/apppassword") && method.equals("DELETE")) {
                if (!"true".equals(exchange.getRequestHeaders().getFirst("OCS-APIREQUEST"))) {
                    send(exchange, 412, null);
                    return;
                }
                appPasswords.remove(password);
                revoked.add(password);
                send(exchange, 200, "{\"ocs\":{\"meta\":{\"status\":\"ok\",\"statuscode\":200},\"data\":[]}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Only the older /remote.php/webdav endpoint exists here, and the
            // /remote.php/dav/files/ paths that Nextcloud also serves answer 404.
            if (!path.equals(DAV) && !path.startsWith(DAV + "/")) {
                send(exchange, 404, null);
                return;
            }
            String remote = path.substring(DAV.length());
            if (remote.isEmpty()) remote = "/";
            File file = file(remote);
            if (file == null) {
                send(exchange, 403, null);
                return;
            }
            switch (method) {
                case "PROPFIND":
                    propfind(exchange, remote, file);
                    break;
                case "MKCOL":
                    send(exchange, file.exists() ? 405 : !file.getParentFile().isDirectory() ? 409 : file.mkdir() ? 201 : 500, null);
                    break;
                case "PUT":
                    put(exchange, file, body);
                    break;
                case "GET":
                    if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
                    else send(exchange, 404, null);
                    break;
                case "DELETE":
                    if (!file.exists() || file.equals(files)) {
                        send(exchange, 404, null);
                    } else {
                        delete(file);
                        send(exchange, 204, null);
                    }
                    break;
                case "MOVE":
                    move(exchange, file);
                    break;
                default:
                    // Other methods, COPY and PROPPATCH among them, get 405 here, though
                    // Nextcloud's WebDAV supports them.
                    send(exchange, 405, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void loginFlow(HttpExchange exchange) throws IOException {
        if (!"true".equals(exchange.getRequestHeaders().getFirst("OCS-APIREQUEST"))) {
            send(exchange, 412, null);
            return;
        }
        // Answers with the redirect at once, where a real server first shows its login and
        // grant-access pages in the browser.
        String location = "nc://login/server:" + url() + "&user:" + encode(user) + "&password:" + encode(newAppPassword());
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, null);
    }

    /** The app password of a request with this user's basic credentials, else null. */
    private String password(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0 || !decoded.substring(0, colon).equals(user)) return null;
        String password = decoded.substring(colon + 1);
        // Only app passwords issued by this server are accepted, while a real server also takes
        // the account's own login password for basic auth when two-factor login is off.
        return appPasswords.contains(password) ? password : null;
    }

    private void propfind(HttpExchange exchange, String remote, File file) throws IOException {
        if (!file.exists()) {
            send(exchange, 404, null);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">");
        String self = file.isDirectory() && !remote.endsWith("/") ? remote + "/" : remote;
        response(xml, self, file);
        String depth = exchange.getRequestHeaders().getFirst("Depth");
        if (file.isDirectory() && !"0".equals(depth)) {
            File[] children = file.listFiles();
            Arrays.sort(children, Comparator.comparing(File::getName));
            for (File child : children)
                response(xml, self + child.getName() + (child.isDirectory() ? "/" : ""), child);
        }
        xml.append("</d:multistatus>");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        send(exchange, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void response(StringBuilder xml, String remote, File file) {
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The request body is ignored and every entry gets these same few properties, while a real
        // server answers the properties named in the request, getetag and its oc: properties among
        // them.
        xml.append("<d:response><d:href>").append(escape(href(DAV + remote))).append("</d:href><d:propstat><d:prop>");
        if (file.isDirectory()) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/><d:getcontenttype>").append(contentType(file.getName()))
                    .append("</d:getcontenttype><d:getcontentlength>").append(file.length()).append("</d:getcontentlength>");
        }
        xml.append("<d:getlastmodified>").append(rfc1123.format(file.lastModified())).append("</d:getlastmodified>");
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    private void put(HttpExchange exchange, File file, byte[] body) throws IOException {
        if (file.isDirectory() || !file.getParentFile().isDirectory()) {
            send(exchange, file.isDirectory() ? 405 : 409, null);
            return;
        }
        boolean existed = file.exists();
        File tmp = new File(file.getParentFile(), "." + file.getName() + ".part");
        Files.write(tmp.toPath(), body);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String mtime = exchange.getRequestHeaders().getFirst("X-OC-Mtime");
        if (mtime != null) {
            file.setLastModified(Long.parseLong(mtime.trim()) * 1000);
            exchange.getResponseHeaders().set("X-OC-MTime", "accepted");
        }
        // No ETag or OC-ETag header is sent here, unlike Nextcloud's answer to a PUT.
        send(exchange, existed ? 204 : 201, null);
    }

    private void move(HttpExchange exchange, File file) throws IOException {
        String destination = exchange.getRequestHeaders().getFirst("Destination");
        String path;
        try {
            path = destination == null ? null : new URI(destination).getPath();
        } catch (URISyntaxException e) {
            path = null;
        }
        File target = path != null && path.startsWith(DAV + "/") ? file(path.substring(DAV.length())) : null;
        if (target == null) {
            send(exchange, 400, null);
        } else if (!file.exists()) {
            send(exchange, 404, null);
        } else if (target.exists() && "F".equals(exchange.getRequestHeaders().getFirst("Overwrite"))) {
            send(exchange, 412, null);
        } else if (!target.getParentFile().isDirectory()) {
            send(exchange, 409, null);
        } else {
            if (target.exists()) delete(target);
            // Answers 201 even when an existing target was replaced, where WebDAV servers,
            // Nextcloud among them, answer 204.
            send(exchange, file.renameTo(target) ? 201 : 500, null);
        }
    }

    /** The file of a remote path, or null for a path that leaves the user's files. */
    private File file(String remote) throws IOException {
        String relative = remote.replaceAll("^/+|/+$", "");
        File file = relative.isEmpty() ? files : new File(files, relative);
        String root = files.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        return canonical.equals(root) || canonical.startsWith(root + File.separator) ? file : null;
    }

    private static String href(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(path, e);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".pro") || lower.endsWith(".txt") || lower.endsWith(".lst") || lower.endsWith(".cho")
                || lower.endsWith(".chopro")) return "text/plain";
        return "application/octet-stream";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File c : children) delete(c);
        file.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
