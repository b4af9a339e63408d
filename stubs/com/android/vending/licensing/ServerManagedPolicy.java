/*
 * Stand-in for the market licensing library's policy. With the licence server always refusing,
 * there is no answer for it to keep.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
