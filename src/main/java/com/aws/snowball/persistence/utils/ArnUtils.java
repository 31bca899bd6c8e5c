/*
 * Splits slash-separated ARN paths into a parent prefix and a last segment, treating a single
 * trailing slash as if it were absent.
 */
package com.aws.snowball.persistence.utils;

import org.apache.commons.lang3.StringUtils;

public final class ArnUtils {
    public static final String DELIMITOR = "/";

    private ArnUtils() {}

    public static String getParentArn(final String arn) {
        String path = arn;
        if(arn.endsWith(DELIMITOR)) {
            path = StringUtils.removeEnd(path, DELIMITOR);
        }
        // After trimming, "a/b/c/" becomes "a/b/c", so the parent is "a/b/", and a path with no
        // slash yields "".
        int indexOfDelimiter = path.lastIndexOf(DELIMITOR);
        if(indexOfDelimiter != -1) {
            return path.substring(0, indexOfDelimiter) + DELIMITOR;
        }
        return "";
    }

    public static String getFileName(final String arn) {
        String path = arn;
        if(arn.endsWith(DELIMITOR)) {
            path = StringUtils.removeEnd(arn, DELIMITOR);
        }
        int indexOfDelimiter = path.lastIndexOf(DELIMITOR);
        // The end index comes from the trimmed path to drop a trailing slash: "a/b/c/" gives "c",
        // and "abc" (index -1) gives "abc".
        return arn.substring(indexOfDelimiter + 1, path.length());
    }
}
