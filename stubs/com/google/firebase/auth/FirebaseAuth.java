// Stand-in for Firebase Auth's FirebaseAuth: accounts are read from the seed file named by the system
// property firebase.stub.seed at each sign-in (see stubs/README).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a finished Task that fails with a plain Exception on bad credentials; Firebase Auth
     * completes later, after a network call, with a FirebaseAuthException.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String seed = System.getProperty("firebase.stub.seed");
        try {
            if (seed != null) {
                JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
                JSONArray accounts = root.optJSONArray("accounts");
                for (int i = 0; accounts != null && i < accounts.length(); i++) {
                    JSONObject a = accounts.getJSONObject(i);
                    if (a.getString("email").equals(email) && a.getString("password").equals(password)) {
                        return Tasks.forResult(new AuthResult(new FirebaseUser(a.getString("uid"), email)));
                    }
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forException(new Exception("The email address or password is incorrect."));
    }
}
