/*
 * Stand-in for the Facebook SDK's SessionLoginBehavior. The stand-in Session shows no login, so
 * the behaviour asked for changes nothing.
 */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK,
    SUPPRESS_SSO
}
