// Stand-in for Firebase Storage's FirebaseStorage: objects are files under the folder named by the system
// property firebase.stub.storage (see stubs/README).
package com.google.firebase.storage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.matches("(gs://|file:|https://firebasestorage\\.googleapis\\.com/).*"))
            throw new IllegalArgumentException("Not a Firebase Storage URL: " + url);
        int cut = url.length();
        if (url.indexOf('#') >= 0) cut = url.indexOf('#');
        if (url.indexOf('?') >= 0 && url.indexOf('?') < cut) cut = url.indexOf('?');
        String last = url.substring(url.lastIndexOf('/', cut - 1) + 1, cut);
        try {
            return new StorageReference(URLDecoder.decode(last, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
