/*
 * Result callback: onSucceed receives data of type T, onFailed receives a CubeError.
 */
package cube.service.common;

import cube.service.common.model.CubeError;

public interface CubeCallback<T> {

    void onSucceed(T data);

    void onFailed(CubeError error);

}
