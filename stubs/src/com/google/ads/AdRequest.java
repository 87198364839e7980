/*
 * Stand-in for the AdMob SDK's AdRequest. No ad is ever requested, so test devices and keywords
 * are not kept.
 */
package com.google.ads;

public class AdRequest {

    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    public enum ErrorCode {
        NO_FILL
    }

    public AdRequest addTestDevice(String testDevice) {
        return this;
    }

    public AdRequest addKeyword(String keyword) {
        return this;
    }
}
