/*
 * Stand-in for the Microsoft Graph Android SDK 1.x (not served by any registry): the HTTP and
 * JSON part of the SDK that the request classes share. Requests go over OkHttp (served) to the
 * Graph v1.0 service root; the system property "songbook.graph.url" points it at another root,
 * e.g. a replacement server on this machine (http://127.0.0.1:PORT/v1.0).
 */
package com.microsoft.graph.http;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.extensions.Drive;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.extensions.FileSystemInfo;
import com.microsoft.graph.extensions.Folder;
import com.microsoft.graph.extensions.Identity;
import com.microsoft.graph.extensions.IdentitySet;
import com.microsoft.graph.extensions.ItemReference;
import com.microsoft.graph.extensions.RemoteItem;
import com.microsoft.graph.extensions.UploadSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class GraphTransport {
    public static final String DEFAULT_SERVICE_ROOT = "https://graph.microsoft.com/v1.0";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    private GraphTransport() {
    }

    /** The service root requests are built on, without a trailing slash. */
    public static String serviceRoot() {
        String root = System.getProperty("songbook.graph.url", DEFAULT_SERVICE_ROOT);
        return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
    }

    /** The body of a successful response, or a ClientException for a failed one. */
    public static byte[] execute(String method, String url, byte[] body, String contentRange) {
        RequestBody requestBody = body == null ? (method.equals("GET") || method.equals("DELETE") ? null
                : RequestBody.create(new byte[0], JSON)) : RequestBody.create(body, JSON);
        // No authentication provider sees the request in this stub, unlike the SDK, which has it
        // add its header before sending.
        Request.Builder request = new Request.Builder().url(url).method(method, requestBody);
        if (contentRange != null) request.header("Content-Range", contentRange);
        try (Response response = HTTP.newCall(request.build()).execute()) {
            byte[] bytes = response.body() == null ? new byte[0] : response.body().bytes();
            // A failed response gives a plain ClientException in this stub, whereas the SDK throws
            // its GraphServiceException subclass carrying the parsed error.
            if (!response.isSuccessful()) {
                throw new ClientException("Graph error " + response.code() + " for " + method + " " + url
                        + ": " + errorMessage(bytes), null);
            }
            return bytes;
        } catch (IOException e) {
            throw new ClientException("Error during http request " + method + " " + url + ": " + e.getMessage(), e);
        }
    }

    private static String errorMessage(byte[] body) {
        try {
            return new JSONObject(new String(body, "UTF-8")).getJSONObject("error").optString("message");
        } catch (Exception e) {
            return new String(body);
        }
    }

    /** The JSON body of a request object: a new or renamed item, or an upload session's item. */
    public static byte[] serialize(Object body) {
        if (body == null) return null;
        try {
            JSONObject json = new JSONObject();
            // Only name, folder and fileSystemInfo are written in this stub; the SDK serializer
            // writes every field that is set.
            if (body instanceof DriveItem) {
                DriveItem item = (DriveItem) body;
                if (item.name != null) json.put("name", item.name);
                if (item.folder != null) json.put("folder", new JSONObject());
                if (item.fileSystemInfo != null) json.put("fileSystemInfo", fileSystemInfo(item.fileSystemInfo));
            } else if (body instanceof DriveItemUploadableProperties) {
                DriveItemUploadableProperties properties = (DriveItemUploadableProperties) body;
                JSONObject item = new JSONObject();
                if (properties.fileSystemInfo != null) item.put("fileSystemInfo", fileSystemInfo(properties.fileSystemInfo));
                json.put("item", item);
            } else {
                throw new ClientException("Cannot send a " + body.getClass().getSimpleName(), null);
            }
            return json.toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            throw new ClientException("Cannot write request body", e);
        }
    }

    private static JSONObject fileSystemInfo(FileSystemInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        if (info.lastModifiedDateTime != null) json.put("lastModifiedDateTime", format(info.lastModifiedDateTime));
        return json;
    }

    public static JSONObject json(byte[] body) {
        try {
            return new JSONObject(new String(body, "UTF-8"));
        } catch (JSONException | IOException e) {
            throw new ClientException("Cannot read response", e);
        }
    }

    /**
     * Only the fields below are read in this stub; the SDK deserializes every property of the
     * response into the item.
     */
    public static DriveItem driveItem(JSONObject json) {
        DriveItem item = new DriveItem();
        item.id = json.optString("id", null);
        item.name = json.optString("name", null);
        if (json.has("folder")) item.folder = new Folder();
        JSONObject remote = json.optJSONObject("remoteItem");
        if (remote != null) {
            item.remoteItem = new RemoteItem();
            item.remoteItem.id = remote.optString("id", null);
            JSONObject parent = remote.optJSONObject("parentReference");
            if (parent != null) {
                item.remoteItem.parentReference = new ItemReference();
                item.remoteItem.parentReference.driveId = parent.optString("driveId", null);
            }
        }
        item.lastModifiedDateTime = parse(json.optString("lastModifiedDateTime", null));
        JSONObject fsi = json.optJSONObject("fileSystemInfo");
        if (fsi != null) {
            item.fileSystemInfo = new FileSystemInfo();
            item.fileSystemInfo.lastModifiedDateTime = parse(fsi.optString("lastModifiedDateTime", null));
        }
        if (json.has("size")) item.size = json.optLong("size");
        return item;
    }

    public static List<DriveItem> driveItems(JSONArray array) {
        List<DriveItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) items.add(driveItem(array.optJSONObject(i)));
        return items;
    }

    public static Drive drive(JSONObject json) {
        Drive drive = new Drive();
        JSONObject owner = json.optJSONObject("owner");
        if (owner != null) {
            drive.owner = new IdentitySet();
            JSONObject user = owner.optJSONObject("user");
            if (user != null) {
                drive.owner.user = new Identity();
                drive.owner.user.displayName = user.optString("displayName", null);
            }
        }
        return drive;
    }

    public static UploadSession uploadSession(JSONObject json) {
        UploadSession session = new UploadSession();
        session.uploadUrl = json.optString("uploadUrl", null);
        return session;
    }

    /**
     * The body was already read whole by execute, so this stream serves bytes in memory, unlike
     * the SDK, which hands back the response's own stream.
     */
    public static ByteArrayInputStream stream(byte[] body) {
        return new ByteArrayInputStream(body);
    }

    /** ISO 8601 in UTC with milliseconds, as Graph writes its dates. */
    static String format(Calendar calendar) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(calendar.getTime());
    }

    static Calendar parse(String date) {
        if (date == null) return null;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(f.parse(date));
                return calendar;
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }
}
