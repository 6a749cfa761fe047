/*
 * Sends a login command to the LoginService module through the connection service and handles the
 * reply. On a login-ack whose state code is 200, it saves cubeId and displayName to SpUtil, puts a
 * new User into the engine session, and passes the reply data to each listener. Any other action
 * or code is logged and ignored, and the other connection callbacks only log connection errors.
 */
package cube.core.manager;

import cube.data.model.mapper.MessageMapper;
import cube.impl.connection.ConnectionListener;
import cube.impl.connection.ConnectionService;
import cube.service.CubeEngine;
import cube.service.common.model.User;
import cube.utils.SpUtil;
import cube.utils.log.LogUtil;

import genie.api.TalkError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录管理：发送登录指令，登录成功后记录当前用户并通知监听器。
 */
public class LoginManager implements ConnectionListener {

    private static final String TAG = "LoginManager";
    private static final String MODULE = "LoginService";

    private static final LoginManager instance = new LoginManager();

    /**
     * Copy-on-write, so a listener can add or remove listeners during onLoginSync without breaking
     * the loop.
     */
    private final List<LoginListener> listeners = new CopyOnWriteArrayList<>();

    private LoginManager() {
        // Runs once, when the singleton is built at class initialization.
        ConnectionService.getInstance().addConnectionListener(MODULE, this);
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void addListener(LoginListener listener) {
        // A null listener, or one already added, is ignored.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LoginListener listener) {
        listeners.remove(listener);
    }

    public void login(String cubeId, String displayName) {
        JSONObject data = new JSONObject();
        try {
            data.put("cubeId", cubeId);
            data.put("displayName", displayName);
        } catch (JSONException e) {
            // After a JSON error the command is still sent, with whatever fields were already set.
            LogUtil.e(TAG, e.getMessage());
        }
        ConnectionService.getInstance().send(MODULE, "login", data);
    }

    @Override
    public void dispatchMessageEvent(String module, String action, JSONObject state, JSONObject data) {
        // Every event other than a successful login-ack takes this branch, so a different action
        // is also logged as a failed login.
        if (!"login-ack".equals(action) || MessageMapper.getResponseState(state).code != 200) {
            LogUtil.w("login failed: " + state);
            return;
        }
        // optString returns an empty string for a missing key.
        String cubeId = data.optString("cubeId");
        String displayName = data.optString("displayName");
        SpUtil.setCubeId(cubeId);
        SpUtil.setDisplayName(displayName);
        // ApiFactory reads this user's cubeId for every request, so the HTTP queries need a prior
        // login-ack.
        CubeEngine.getInstance().getSession().user = new User(cubeId, displayName);
        for (LoginListener listener : listeners) {
            listener.onLoginSync(data);
        }
    }

    @Override
    public void onServerEvent(String module, String action, JSONObject state, JSONObject data) {
    }

    @Override
    public void onServerNotify(String module, String action, JSONObject state, JSONObject data) {
    }

    @Override
    public void onUsersChanged(List<String> presentUsers) {
    }

    @Override
    public void onConnectError(String module, TalkError error) {
        LogUtil.w("login connection error: " + error);
    }
}
