/* Stand-in for the gateway host's per-device storage; not part of the product. */
package net.rim.shared.device.storage;

/**
 * Named records that the host keeps for one device.
 */
public interface DeviceStorageInterface {
    DeviceStorageRecord get(String name);
}
