/*
 * Stand-in for Google Play licensing, LVL (not served by any registry): the policy that follows
 * the licence server's answers. The stand-in server always refuses, so there is nothing to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
