/*
 * Sink for log lines at three levels, each line made of a tag and a message.
 */
package com.dorsator.sdk.util.log;

/**
 * Where Logger writes.
 */
public interface LogOutput {
    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);
}
