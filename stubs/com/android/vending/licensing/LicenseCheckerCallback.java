/*
 * Stand-in for the market licensing library's callback (the market licence service can't be had
 * here): only the answers that the app's callback handles.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();
}
