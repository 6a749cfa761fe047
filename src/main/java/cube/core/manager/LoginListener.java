package cube.core.manager;

import org.json.JSONObject;

public interface LoginListener {

    /**
     * Receives the login-ack data after the session user has been set.
     */
    void onLoginSync(JSONObject user);

    void onLogout();
}
