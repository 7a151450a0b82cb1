// Stand-in for the Twitter Kit's Twitter, as TwitterLogin initializes it: keeps the config.
package com.twitter.sdk.android.core;

public class Twitter {
    public static TwitterConfig config;

    public static void initialize(TwitterConfig config) {
        Twitter.config = config;
    }
}
