/*
 * Abstract engine entry point: getInstance returns whatever EngineRoot.getRoot supplies, and a
 * concrete engine implements startup, login and the accessors for context, configuration, session
 * and the message, recent-session and file services.
 */
package cube.service;

import android.content.Context;

import cube.core.EngineRoot;
import cube.service.common.CubeConfig;
import cube.service.common.model.Session;
import cube.service.file.FileManagerService;
import cube.service.message.MessageService;
import cube.service.recent.RecentSessionService;

/**
 * 引擎入口：应用通过 getInstance() 取得引擎及其服务。
 */
public abstract class CubeEngine {

    public static CubeEngine getInstance() {
        return EngineRoot.getRoot();
    }

    public abstract void startup(Context context, CubeConfig config);

    public abstract void login(String cubeId, String displayName);

    public abstract Context getContext();

    public abstract CubeConfig getCubeConfig();

    public abstract Session getSession();

    public abstract MessageService getMessageService();

    public abstract RecentSessionService getRecentSessionService();

    public abstract FileManagerService getFileManagerService();
}
