/*
 * Stand-in for the AdMob SDK's Ad (ads are not rebuilt): what an AdListener is told about.
 */
package com.google.ads;

public interface Ad {
}
