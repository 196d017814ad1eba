// Stand-in for Firebase Firestore's DocumentSnapshot: a copy of one in-memory document (see stubs/README).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    /**
     * Looks the name up as one key; Firestore treats dots as nesting.
     */
    public String getString(String field) {
        return data == null ? null : (String) data.get(field);
    }
}
