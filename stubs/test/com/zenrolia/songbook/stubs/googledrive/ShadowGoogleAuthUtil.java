/*
 * Stand-in for Google's sign-in token service (Google Drive sync, J48), under Robolectric: a
 * shadow of GoogleAuthUtil.getToken(Context, String, String), which GoogleAccountCredential calls.
 * It hands out a token for the chosen account that DriveServer accepts.
 */
package com.zenrolia.songbook.stubs.googledrive;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    public static final String TOKEN_PREFIX = "drive-token-";

    @Implementation
    public static String getToken(Context context, String accountName, String scope) {
        // Context and scope are ignored and no exception is ever thrown, unlike GoogleAuthUtil,
        // which can throw for consent or network failures.
        return TOKEN_PREFIX + accountName;
    }
}
