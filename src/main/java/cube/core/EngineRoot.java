/*
 * Holds the single engine instance and a map from each service interface to its implementation
 * object. startup stores the Context and config, registers the file manager service, and
 * initializes the loader classes so their static code can register more services. It then asks the
 * connection service to connect to the configured host and port, and calls start on each
 * registered object that implements CubeService. The getters look services up by interface class,
 * and login is passed on to LoginManager.
 */
package cube.core;

import android.content.Context;

import cube.core.manager.LoginManager;
import cube.file.FileManagerServiceImpl;
import cube.impl.connection.ConnectionService;
import cube.service.CubeEngine;
import cube.service.common.CubeConfig;
import cube.service.common.CubeState;
import cube.service.common.model.Session;
import cube.service.file.FileManagerService;
import cube.service.message.MessageService;
import cube.service.recent.RecentSessionService;
import cube.utils.log.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 引擎实现：登记各服务的实现，启动时连接服务器并启动每个服务。
 */
public class EngineRoot extends CubeEngine {

    private static final String TAG = "EngineRoot";

    private static final EngineRoot root = new EngineRoot();

    /**
     * 服务加载器：它们的静态块登记消息服务与最近会话服务。
     */
    private static final String[] LOADERS = {"cube.impl.message.MessageLoader", "cube.message.RecentSessionRegistrar"};

    /**
     * Keyed by interface class; as a ConcurrentHashMap its iteration order, and so the order in
     * which services start, is not defined.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private Context context;
    private CubeConfig config;
    private Session session = new Session();
    private CubeState state = CubeState.READY;

    private EngineRoot() {
    }

    public static EngineRoot getRoot() {
        return root;
    }

    /**
     * 以 impl 的 (Context) 构造器创建实现并登记在 api 之下；已登记的 api 保留原实现。
     */
    public void register(Class<?> api, Class<?> impl) {
        // The first registration wins: a later call, or a second startup, leaves the existing
        // object and its Context in place.
        if (services.containsKey(api)) {
            return;
        }
        try {
            // impl needs a public constructor that takes a Context. It gets the Context stored by
            // the latest startup, or null before any startup.
            services.put(api, impl.getConstructor(Context.class).newInstance(context));
        } catch (ReflectiveOperationException e) {
            // On failure nothing is stored, so the matching getter returns null.
            LogUtil.e(TAG, "register " + api.getName() + " failed: " + e);
        }
    }

    public void setCubeEngineState(CubeState state) {
        this.state = state;
    }

    @Override
    public void startup(Context context, CubeConfig config) {
        // Context and config are stored before any register call, because register passes this
        // Context to each constructor.
        this.context = context;
        this.config = config;
        this.session = new Session();
        this.state = CubeState.READY;

        register(FileManagerService.class, FileManagerServiceImpl.class);
        for (String loader : LOADERS) {
            try {
                // Class.forName initializes the class and runs its static initializers, once per
                // class loader, so a repeated startup does not run them again.
                Class.forName(loader);
            } catch (ClassNotFoundException e) {
                LogUtil.e(TAG, "loader not found: " + loader);
            }
        }

        ConnectionService.getInstance().connect(config.getHost(), config.getPort());

        for (Object service : services.values()) {
            if (service instanceof CubeService) {
                ((CubeService) service).start();
            }
        }
    }

    @Override
    public void login(String cubeId, String displayName) {
        LoginManager.getInstance().login(cubeId, displayName);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public CubeConfig getCubeConfig() {
        return config;
    }

    @Override
    public Session getSession() {
        return session;
    }

    @Override
    public MessageService getMessageService() {
        // null when nothing is registered for MessageService; the same holds for the other
        // getters.
        return (MessageService) services.get(MessageService.class);
    }

    @Override
    public RecentSessionService getRecentSessionService() {
        return (RecentSessionService) services.get(RecentSessionService.class);
    }

    @Override
    public FileManagerService getFileManagerService() {
        return (FileManagerService) services.get(FileManagerService.class);
    }
}
