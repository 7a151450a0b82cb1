// Stand-in for the Facebook SDK's FacebookException, as FacebookLogin uses it (the error of a sign-in).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
