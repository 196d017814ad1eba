// Stand-in for Firebase Storage's OnProgressListener (see stubs/README).
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
