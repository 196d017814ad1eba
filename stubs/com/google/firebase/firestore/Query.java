// Stand-in for Firebase Firestore's Query: evaluated in memory over the documents directly in one collection
// (see stubs/README).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;
    private final long limit;

    Query(FirebaseFirestore firestore, String path, List<Object[]> filters, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[] {field, value});
        return new Query(firestore, path, f, limit);
    }

    /**
     * A limit below one yields nothing; Firestore throws IllegalArgumentException instead.
     */
    public Query limit(long n) {
        return new Query(firestore, path, filters, n);
    }

    public Task<QuerySnapshot> get() {
        String prefix = path + "/";
        List<String> ids = new ArrayList<>();
        for (String key : firestore.docs.keySet()) {
            if (key.startsWith(prefix) && key.indexOf('/', prefix.length()) < 0) ids.add(key.substring(prefix.length()));
        }
        ids.sort(null);
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (String id : ids) {
            if (result.size() >= limit) break;
            Map<String, Object> data = firestore.docs.get(prefix + id);
            if (data == null) continue;
            boolean match = true;
            // Integer 1 never equals a stored Long 1 here; Firestore stores and compares both as
            // 64-bit integers.
            for (Object[] f : filters) match &= Objects.equals(data.get((String) f[0]), f[1]);
            if (match) result.add(new QueryDocumentSnapshot(id, data));
        }
        return Tasks.forResult(new QuerySnapshot(result));
    }
}
