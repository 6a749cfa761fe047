/*
 * Callbacks a module registers with ConnectionService; ConnectionService itself calls only
 * dispatchMessageEvent for incoming packets and onConnectError for failures.
 */
package cube.impl.connection;

import genie.api.TalkError;

import java.util.List;

import org.json.JSONObject;

/**
 * 连接事件监听器，按模块登记在 ConnectionService 上。
 */
public interface ConnectionListener {

    void dispatchMessageEvent(String module, String action, JSONObject state, JSONObject data);

    void onServerEvent(String module, String action, JSONObject state, JSONObject data);

    void onServerNotify(String module, String action, JSONObject state, JSONObject data);

    void onUsersChanged(List<String> presentUsers);

    void onConnectError(String module, TalkError error);
}
