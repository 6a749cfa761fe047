package cube.message;

import cube.core.EngineRoot;
import cube.service.CubeEngine;
import cube.service.recent.RecentSessionService;

public class RecentSessionRegistrar {

    static {
        ((EngineRoot) CubeEngine.getInstance()).register(RecentSessionService.class, RecentSessionServiceImpl.class);
    }

}
