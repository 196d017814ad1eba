// Stand-in for Firebase Firestore's FirebaseFirestore: documents live in memory, keyed by full path,
// optionally seeded from the JSON file named by the system property firebase.stub.seed (see stubs/README).
package com.google.firebase.firestore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    final Map<String, Map<String, Object>> docs = new ConcurrentHashMap<>();

    /**
     * Needs no initialized FirebaseApp here, unlike Firestore, whose getInstance throws
     * IllegalStateException without one.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            String seed = System.getProperty("firebase.stub.seed");
            if (seed != null) instance.loadSeed(seed);
        }
        return instance;
    }

    /**
     * Any path is accepted; Firestore throws IllegalArgumentException for a collection path with
     * an even number of segments.
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    @SuppressWarnings("unchecked")
    private void loadSeed(String file) {
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            JSONObject documents = root.optJSONObject("documents");
            if (documents == null) return;
            for (Iterator<String> it = documents.keys(); it.hasNext(); ) {
                String path = it.next();
                docs.put(path, (Map<String, Object>) toJava(documents.get(path)));
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot load seed file " + file, e);
        }
    }

    private static Object toJava(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, toJava(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(toJava(a.get(i)));
            return l;
        }
        if (v == JSONObject.NULL) return null;
        if (v instanceof Integer) return ((Integer) v).longValue();
        return v;
    }
}
