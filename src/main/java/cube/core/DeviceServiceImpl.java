/*
 * Sends this device's identity and DeviceInfo in a "device.register" request and reports the
 * answer to the DeviceListeners: the parsed device info and device user on success, and the error
 * otherwise.
 */
package cube.core;

import cube.service.device.DeviceListener;
import cube.service.device.DeviceService;
import cube.service.device.model.RegisterDevice;

/**
 * Registers this device on the server for an identity.
 */
public class DeviceServiceImpl extends ServiceBase<DeviceListener> implements DeviceService {

    public DeviceServiceImpl(EngineRoot engine) {
        super(engine, "device");
    }

    @Override
    public void addDeviceListener(DeviceListener listener) {
        addListener(listener);
    }

    @Override
    public void removeDeviceListener(DeviceListener listener) {
        removeListener(listener);
    }

    @Override
    public void register(String identity) {
        // The device info comes from the engine's getDeviceInfo, so its id carries the
        // engine-number suffix when this is not the process's first engine.
        request("device.register", json("identity", identity, "device", toJson(this.engine.getDeviceInfo())),
                (answer, error) -> {
                    if (error != null) {
                        fire(l -> l.onDeviceFailed(error));
                        return;
                    }
                    RegisterDevice registered = fromJson(answer, RegisterDevice.class);
                    // Listeners hear this from inside the answer callback.
                    fire(l -> l.onRegister(registered.deviceInfo, registered.deviceUser));
                });
    }
}
