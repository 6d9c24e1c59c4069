package com.dorrevo.engine.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A keyed tree of values that is saved by Java serialization: each node has a key, named child
 * nodes and named boolean, integer and string values. A getter answers null for a name it lacks.
 */
public class DataNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final LinkedHashMap<String, DataNode> children = new LinkedHashMap<String, DataNode>();
    private final HashMap<String, Serializable> values = new HashMap<String, Serializable>();

    public DataNode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public DataNode getChild(String name) {
        return children.get(name);
    }

    /** Adds the child under its key; a child already under that key is replaced. */
    public void addChild(DataNode child) {
        children.put(child.key, child);
    }

    public void removeChild(String name) {
        children.remove(name);
    }

    /** Moves the child under oldName to newName, keeping its values and children. */
    public void changeChildKey(String oldName, String newName) {
        DataNode child = children.remove(oldName);
        if (child != null) {
            DataNode renamed = new DataNode(newName);
            renamed.children.putAll(child.children);
            renamed.values.putAll(child.values);
            children.put(newName, renamed);
        }
    }

    public void putBoolean(String name, boolean value) {
        values.put(name, Boolean.valueOf(value));
    }

    public void putInteger(String name, int value) {
        values.put(name, Integer.valueOf(value));
    }

    public void putString(String name, String value) {
        values.put(name, value);
    }

    public Boolean getBoolean(String name) {
        Object value = values.get(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public Integer getInteger(String name) {
        Object value = values.get(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value instanceof String ? (String) value : null;
    }
}
