// Stand-in for Firebase Firestore's DocumentReference: documents live in memory, keyed by full path
// (see stubs/README).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(firestore, this.path + "/" + path);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), firestore.docs.get(path)));
    }

    /**
     * A non-Map object fails the cast here; Firestore also accepts custom objects.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        firestore.docs.put(path, new HashMap<>((Map<String, Object>) data));
        return Tasks.forResult(null);
    }

    /**
     * Dots stay literal here; Firestore reads them as a nested field path.
     */
    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = firestore.docs.get(path);
        if (data == null) return Tasks.forException(new Exception("Document does not exist: " + path));
        Map<String, Object> copy = new HashMap<>(data);
        copy.put(field, value);
        firestore.docs.put(path, copy);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.docs.remove(path);
        return Tasks.forResult(null);
    }
}
