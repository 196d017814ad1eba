// Stand-in for Firebase Storage's UploadTask: copies the Uri's bytes into the object file on the main looper,
// in 64 KiB chunks, reporting progress after each chunk (see stubs/README).
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Is no Task here and has no pause or cancel; Firebase Storage's UploadTask extends Task.
 */
public class UploadTask {
    private static final int CHUNK = 64 * 1024;

    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    UploadTask(Uri uri, File target) {
        // The whole copy runs on the main looper once it idles, while Firebase Storage uploads on
        // a background thread.
        new Handler(Looper.getMainLooper()).post(() -> run(uri, target));
    }

    private void run(Uri uri, File target) {
        try {
            byte[] bytes;
            try (InputStream in = open(uri)) {
                bytes = in.readAllBytes();
            }
            target.getParentFile().mkdirs();
            TaskSnapshot snap = new TaskSnapshot(0, bytes.length);
            try (OutputStream out = new FileOutputStream(target)) {
                for (int off = 0; off < bytes.length; off += CHUNK) {
                    int n = Math.min(CHUNK, bytes.length - off);
                    out.write(bytes, off, n);
                    snap = new TaskSnapshot(off + n, bytes.length);
                    for (OnProgressListener<? super TaskSnapshot> l : new ArrayList<>(progressListeners)) l.onProgress(snap);
                }
            }
            source.setResult(snap);
        } catch (Exception e) {
            source.setException(e);
        }
    }

    private static InputStream open(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) return new FileInputStream(uri.getPath());
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        InputStream in = app.getContentResolver().openInputStream(uri);
        if (in == null) throw new java.io.FileNotFoundException("Cannot open " + uri);
        return in;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }
}
