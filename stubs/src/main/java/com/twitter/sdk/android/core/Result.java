// Stand-in for the Twitter Kit's Result, as TwitterLogin reads it: the data of a success.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
