/* Stand-in for the gateway host's per-device storage; not part of the product. */
package net.rim.shared.device.storage;

import java.util.Hashtable;

/**
 * The records of one device, which the host fills (here with put).
 */
public class DeviceStorage implements DeviceStorageInterface {
    private static final Hashtable devices = new Hashtable();
    private final Hashtable records = new Hashtable();

    /**
     * @return the storage of the device, created empty on first use
     */
    public static synchronized DeviceStorage getDeviceStorageFor(final String deviceId) {
        DeviceStorage storage = (DeviceStorage) devices.get(deviceId);
        if (storage == null) {
            storage = new DeviceStorage();
            devices.put(deviceId, storage);
        }
        return storage;
    }

    public DeviceStorageRecord get(final String name) {
        return (DeviceStorageRecord) this.records.get(name);
    }

    public void put(final String name, final Object data) {
        this.records.put(name, new DeviceStorageRecord(data));
    }
}
