// Stand-in for the Twitter Kit's DefaultLogger, as TwitterLogin passes it to TwitterConfig (nothing is logged).
package com.twitter.sdk.android.core;

public class DefaultLogger {
    public DefaultLogger(int level) {
    }
}
