package cube.service.device;

/**
 * Device service.
 */
public interface DeviceService {

    /**
     * Add a device listener.
     */
    void addDeviceListener(DeviceListener listener);

    /**
     * Remove the device listener.
     */
    void removeDeviceListener(DeviceListener listener);

    /**
     * Register a device.
     *
     * @param identity Device identity code.
     */
    void register(String identity);
}
