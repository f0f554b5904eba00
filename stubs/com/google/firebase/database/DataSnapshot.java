// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not on Maven
// Central): the value at one path at one moment. It holds a node of FirebaseDatabase's tree, which
// is never changed in place, so a snapshot stays as it was taken.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    /**
     * A fresh copy as plain Java values: Map for a node with children (List when its keys are
     * 0..n-1), Long or Double for numbers, String, Boolean; null when nothing is stored.
     */
    public Object getValue() {
        return toJava(node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (node instanceof Map) {
            // Keys sort as plain strings, "10" before "2"; Firebase sorts whole-number keys
            // numerically, first.
            for (Object child : ((Map<?, ?>) node).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }

    private static Object toJava(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> node = (Map<?, ?>) value;
        boolean isArray = true;
        // Only keys 0..n-1 without gaps give a List; Firebase also fills sparse gaps with null.
        for (int i = 0; i < node.size() && isArray; i++) {
            isArray = node.containsKey(String.valueOf(i));
        }
        if (isArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < node.size(); i++) {
                list.add(toJava(node.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<?, ?> e : node.entrySet()) {
            map.put((String) e.getKey(), toJava(e.getValue()));
        }
        return map;
    }
}
