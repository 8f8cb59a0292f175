/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): lists a
 * remote folder with WebDAV PROPFIND (depth 1). The data are RemoteFile entries, the folder
 * itself first. A folder that does not exist gives a failed result with HTTP 404.
 */
package com.owncloud.android.lib.resources.files;

import android.net.Uri;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

public class ReadFolderRemoteOperation extends RemoteOperation {
    private static final String DAV = "DAV:";
    /**
     * Only four properties are requested, so entries carry no ETag, permissions, file id or folder
     * size. The library's listing reads these and keeps them in its RemoteFile.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontenttype/><d:getcontentlength/>"
            + "<d:getlastmodified/></d:prop></d:propfind>";

    private final String remotePath;

    public ReadFolderRemoteOperation(String remotePath) {
        this.remotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        WebdavMethod propfind = new WebdavMethod("PROPFIND", webdavUrl(client, remotePath));
        try {
            propfind.addRequestHeader("Depth", "1");
            propfind.setRequestEntity(new StringRequestEntity(PROPFIND_BODY, "application/xml", "UTF-8"));
            int status = client.executeMethod(propfind);
            // Any other answer, a folder that does not exist (404) included, is a failure without
            // an exception; only a failed exchange (no server, no network) has one.
            if (status != HttpStatus.SC_MULTI_STATUS) {
                return new RemoteOperationResult(false, status);
            }
            ArrayList<Object> files;
            try (InputStream in = propfind.getResponseBodyAsStream()) {
                files = parse(in, client.getWebdavUri().getPath());
            }
            RemoteOperationResult result = new RemoteOperationResult(true, status);
            result.setData(files);
            return result;
        } finally {
            propfind.releaseConnection();
        }
    }

    private static ArrayList<Object> parse(InputStream in, String webdavPath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(in);
        ArrayList<Object> files = new ArrayList<>();
        NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = Uri.decode(text(response, "href"));
            // The href may be a full URL or a path; the remote path follows the WebDAV root.
            int root = href.indexOf(webdavPath);
            String path = root >= 0 ? href.substring(root + webdavPath.length()) : href;
            if (!path.startsWith("/")) path = "/" + path;
            boolean folder = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
            if (folder && !path.endsWith("/")) path += "/";
            String mimeType = folder ? "DIR" : text(response, "getcontenttype");
            String length = text(response, "getcontentlength");
            files.add(new RemoteFile(path, mimeType == null ? "application/octet-stream" : mimeType,
                    length == null ? 0 : Long.parseLong(length.trim()), modified(text(response, "getlastmodified"))));
        }
        return files;
    }

    private static String text(Element parent, String davName) {
        NodeList nodes = parent.getElementsByTagNameNS(DAV, davName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** getlastmodified is an RFC 1123 date, e.g. "Tue, 05 Mar 2024 10:15:30 GMT". */
    private static long modified(String date) {
        // Only this one date format is read, and any other date gives 0. The library tries several
        // formats before giving up.
        if (date == null) return 0;
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(date.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
