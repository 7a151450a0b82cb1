// Stand-in for the LINE SDK's response codes, as LineLogin switches on them.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL, INTERNAL_ERROR
}
