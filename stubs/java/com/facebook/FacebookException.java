// Stand-in for the Facebook SDK's FacebookException (not served).
package com.facebook;

/**
 * Unlike the SDK's class, this one takes no message or cause.
 */
public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
