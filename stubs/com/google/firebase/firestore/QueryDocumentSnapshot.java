// Stand-in for Firebase Firestore's QueryDocumentSnapshot: a DocumentSnapshot of an existing document
// (see stubs/README).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
