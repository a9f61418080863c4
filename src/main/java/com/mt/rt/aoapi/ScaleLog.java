/*
 * Writes Android log entries, all under the one tag "MTCT", with the caller's sub-tag in brackets
 * at the start of each message.
 */
package com.mt.rt.aoapi;

import android.util.Log;

public class ScaleLog {
    private static String tag = "MTCT";

    protected static int logInfo(String subTag, String... messages) {
        return Log.i(tag, buildMessage(subTag, messages));
    }

    protected static int logDebug(String subTag, String... messages) {
        return Log.d(tag, buildMessage(subTag, messages));
    }

    protected static int logError(String subTag, Throwable e, String... messages) {
        String errMsg = buildMessage(subTag, messages);
        errMsg += "\n" + Log.getStackTraceString(e);
        return Log.e(tag, errMsg);
    }

    /**
     * Example: buildMessage("AOScale", "a", "b") gives "[AOScale]  a b"; there are two spaces
     * after the bracket because every message is preceded by one.
     */
    private static String buildMessage(String subTag, String... messages) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(subTag).append("] ");
        for (String msg : messages) {
            sb.append(" ").append(msg);
        }
        return sb.toString();
    }

}
