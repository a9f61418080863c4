/*
 * build may throw any checked exception, so callers must catch Exception broadly.
 */
package com.mt.rt.aoapi;

import org.json.JSONObject;

/**
 * Turns a caller's JSON into the XML command that AOScale sends.
 */
public interface MessageBuilder {
    String build(JSONObject json) throws Exception;
}
