/*
 * Each chained add call writes one key into a single ObjectNode and returns the same helper;
 * getJSON hands back that node, whose toString is the request body. Adding the same key twice
 * keeps the last value, because put replaces the field.
 */
package com.aldator.weharley.common.domain.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Builds one flat JSON object, field by field, for a request body. A null value is written as
 * JSON null.
 */
public class JsonHelper {

    private final ObjectNode json = JsonNodeFactory.instance.objectNode();

    public JsonHelper addString(String key, String value) {
        json.put(key, value);
        return this;
    }

    public JsonHelper addBoolean(String key, boolean value) {
        json.put(key, value);
        return this;
    }

    public JsonHelper addInteger(String key, int value) {
        json.put(key, value);
        return this;
    }

    public JsonHelper addStringList(String key, List<String> values) {
        if (values == null) {
            json.putNull(key);
            return this;
        }
        // putArray replaces any existing field with that key by a new empty array; null entries in
        // the list become JSON null elements.
        ArrayNode array = json.putArray(key);
        for (String value : values) {
            array.add(value);
        }
        return this;
    }

    /**
     * Returns the live node, so add calls made afterwards still change what the caller holds.
     */
    public JsonNode getJSON() {
        return json;
    }
}
