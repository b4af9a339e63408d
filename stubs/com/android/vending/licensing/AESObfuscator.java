/*
 * Stand-in for the market licensing library's obfuscator of stored licence answers. With the
 * licence server always refusing, nothing is stored, so it only takes its arguments.
 */
package com.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
