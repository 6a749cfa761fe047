/*
 * Asynchronous result callback: one method receives the data, the other a CubeError.
 */
package cube.service.common;

import cube.service.common.model.CubeError;

public interface CubeCallback<T> {

    void onSucceed(T data);

    void onFailed(CubeError error);
}
