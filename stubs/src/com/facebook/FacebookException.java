/*
 * Stand-in for the Facebook SDK's FacebookException, the error type a WebDialog reports. The
 * stand-in WebDialog never reports one.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
