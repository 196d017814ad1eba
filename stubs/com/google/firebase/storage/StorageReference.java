// Stand-in for Firebase Storage's StorageReference: object "a/b.png" is the file <folder>/a/b.png, folder from
// the system property firebase.stub.storage (default <tmpdir>/firebase-storage) (see stubs/README).
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    static File folder() {
        return new File(System.getProperty("firebase.stub.storage",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath())).getAbsoluteFile();
    }

    File file() {
        return new File(folder(), path);
    }

    public StorageReference child(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return new StorageReference(this.path.isEmpty() ? p : this.path + "/" + p);
    }

    /**
     * Gives a local file: URI; Firebase Storage gives an https download URL.
     */
    public Task<Uri> getDownloadUrl() {
        if (!file().isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist: " + path));
        try {
            String base = folder().toURI().toString();
            if (!base.endsWith("/")) base += "/";
            return Tasks.forResult(Uri.parse(base + URLEncoder.encode(path, "UTF-8").replace("+", "%20")));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Copies at once into a finished Task<Void>; Firebase Storage returns a FileDownloadTask that
     * fails with StorageException on a missing object.
     */
    public Task<Void> getFile(File dest) {
        try {
            if (!file().isFile()) throw new FileNotFoundException("Object does not exist: " + path);
            Files.copy(file().toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(uri, file());
    }
}
