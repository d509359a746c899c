// Stand-in for the sysaza platform's org.bson.Document (not Mongo's): an ordered map with JSON in and out through Jackson.
package org.bson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Document extends LinkedHashMap<String, Object> {

    private static final ObjectMapper JSON = new ObjectMapper();

    public Document() {
    }

    public Document(String key, Object value) {
        put(key, value);
    }

    public static Document parse(String json) {
        try {
            return (Document) wrap(JSON.readValue(json, Map.class));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    // nested objects become Documents, arrays Lists
    @SuppressWarnings("unchecked")
    private static Object wrap(Object value) {
        if (value instanceof Map) {
            Document doc = new Document();
            ((Map<String, Object>) value).forEach((k, v) -> doc.put(k, wrap(v)));
            return doc;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) value).forEach(v -> list.add(wrap(v)));
            return list;
        }
        return value;
    }

    public Document append(String key, Object value) {
        put(key, value);
        return this;
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public String getString(String key, String defaultValue) {
        return get(key) != null ? getString(key) : defaultValue;
    }

    public Boolean getBoolean(String key) {
        return (Boolean) get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key) != null ? getBoolean(key) : defaultValue;
    }

    public Integer getInteger(String key) {
        return (Integer) get(key);
    }

    public Document getDocument(String key) {
        return (Document) get(key);
    }

    @SuppressWarnings("unchecked")
    public List<Document> getDocumentList(String key) {
        return (List<Document>) get(key);
    }

    @SuppressWarnings("unchecked")
    public List<Object> getList(String key) {
        return (List<Object>) get(key);
    }

    public String toJson() {
        try {
            return JSON.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toJson();
    }
}
