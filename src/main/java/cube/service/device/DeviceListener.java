/*
 * Callback contract for device registration, receiving the device and its user on success or an
 * error on failure.
 */
package cube.service.device;

import cube.service.common.model.CubeError;
import cube.service.common.model.DeviceInfo;
import cube.service.device.model.RegisterDevice;

/**
 * Device observer.
 */
public interface DeviceListener {

    void onRegister(DeviceInfo device, RegisterDevice.DeviceUser user);

    void onDeviceFailed(CubeError error);
}
