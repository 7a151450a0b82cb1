/*
 * Checks a string against the platform's e-mail pattern; null is not an e-mail.
 */
package com.dorsator.sdk.util;

import android.util.Patterns;

public class ValidateUtil {

    public static boolean isEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }
}
