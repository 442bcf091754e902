/* Stand-in for the gateway host's per-device storage; not part of the product. */
package net.rim.shared.device.storage;

/**
 * One stored record.
 */
public class DeviceStorageRecord {
    private final Object data;

    public DeviceStorageRecord(final Object data) {
        this.data = data;
    }

    public Object getData() {
        return this.data;
    }
}
