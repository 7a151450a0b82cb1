// Stand-in for the Twitter Kit's Callback, as TwitterLogin uses it: the outcome of a sign-in.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
