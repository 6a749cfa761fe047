/*
 * Lets the engine start a registered service and hand it a license.
 */
package cube.core;

import cube.impl.license.CubeLicense;

/**
 * 引擎管理的服务：启动时由引擎调用 start()。
 */
public interface CubeService {

    void start();

    void setLicense(CubeLicense license);
}
