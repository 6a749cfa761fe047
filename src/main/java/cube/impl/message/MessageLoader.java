/*
 * Registers MessageServiceImpl as the engine's MessageService implementation once, when this class
 * is first initialized; the constructor itself does nothing.
 */
package cube.impl.message;

import cube.core.EngineRoot;
import cube.message.MessageServiceImpl;
import cube.service.CubeEngine;
import cube.service.message.MessageService;

/**
 * 消息服务实现加载器。
 */
public class MessageLoader {

    public MessageLoader() {
    }

    static {
        // 注册 MessageService 实现类
        ((EngineRoot) CubeEngine.getInstance()).register(MessageService.class, MessageServiceImpl.class);
    }
}
