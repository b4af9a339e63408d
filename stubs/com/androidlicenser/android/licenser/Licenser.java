/*
 * Stand-in for the developer's licence service client. That server can't be reached here, so it
 * always refuses: no request makes a licence.
 */
package com.androidlicenser.android.licenser;

public class Licenser {

    public void license() {
    }

    public void createLicense(String activationCode) {
    }
}
