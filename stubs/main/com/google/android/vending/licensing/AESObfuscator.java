/*
 * Stand-in for Google Play licensing, LVL (not served by any registry): the obfuscator a policy
 * would store the server's answers with. The stand-in policy stores nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
