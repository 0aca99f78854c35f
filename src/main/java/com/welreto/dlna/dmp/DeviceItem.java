/*
 * Wraps a jUPnP Device for list display and lookup. toString supplies the shown text. equals and
 * hashCode compare only by UDN, so a new Device object for the same device matches the entry
 * already held.
 */
package com.welreto.dlna.dmp;

import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;

/**
 * A UPnP device with its display labels; label[0] is the device's friendly name. Two items are
 * equal when their devices have the same UDN.
 */
@SuppressWarnings("rawtypes")
public class DeviceItem {

    private Device device;
    /**
     * Null when the one-argument constructor is used; toString then falls back to the device's
     * display string.
     */
    private String[] label;

    public DeviceItem(Device device) {
        this.device = device;
    }

    public DeviceItem(Device device, String... label) {
        this.device = device;
        this.label = label;
    }

    public Device getDevice() {
        return device;
    }

    public String[] getLabel() {
        return label;
    }

    /**
     * Null when the device or its identity is missing.
     */
    private UDN getUdn() {
        return device != null && device.getIdentity() != null ? device.getIdentity().getUdn() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UDN udn = getUdn();
        UDN otherUdn = ((DeviceItem) o).getUdn();
        // An item without a UDN equals nothing but itself, since the this == o check comes first.
        return udn != null && udn.equals(otherUdn);
    }

    @Override
    public int hashCode() {
        UDN udn = getUdn();
        // Items without a UDN hash to 0, which stays consistent with equals.
        return udn != null ? udn.hashCode() : 0;
    }

    /**
     * The text shown in the device list: the friendly name, or the device's display string when
     * the item has no labels.
     */
    @Override
    public String toString() {
        if (label != null && label.length > 0 && label[0] != null) {
            return label[0];
        }
        return device != null ? device.getDisplayString() : "";
    }
}
