/*
 * Stand-in for the ownCloud/Nextcloud Android library (not served by any registry): a WebDAV
 * request (PROPFIND, MKCOL, MOVE) on commons-httpclient, which knows only the plain HTTP methods.
 */
package com.owncloud.android.lib.resources.files;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

class WebdavMethod extends EntityEnclosingMethod {
    private final String name;

    WebdavMethod(String name, String uri) {
        super(uri);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
