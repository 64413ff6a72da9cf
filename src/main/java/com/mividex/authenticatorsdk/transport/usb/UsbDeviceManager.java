/*
 * Watches for USB attach events and reports devices that match filters supplied by callers.
 * register gets the UsbManager and registers an attach broadcast receiver. addHandler stores a
 * filter with its listener and scans the devices already attached at once, so register must come
 * first. DeviceFilter.matches checks vendor ids, product id and interface class, subclass and
 * protocol, where -1 or an empty vendor list matches anything. unregister drops all handlers and
 * the receiver.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.mividex.authenticatorsdk.util.ESLog;

import java.util.HashMap;
import java.util.Map;

public class UsbDeviceManager {
    static final String TAG = "UsbDeviceManager";
    private UsbManager usbManager;
    /**
     * Keyed by filter; DeviceFilter does not override equals or hashCode, so only the same filter
     * instance counts as a duplicate.
     */
    private Map<DeviceFilter, DeviceFoundListener> handlers = new HashMap<>();
    private boolean registered = false;
    /**
     * Receiver built with this manager; register and unregister attach and detach it.
     */
    private final BroadcastReceiver attachReceiver = new UsbEventReceiver(this);

    public interface DeviceFoundListener {
        void onFoundUSBDevice(UsbDevice device);
    }

    public static final class DeviceFilter {
        private int[] vendorIds = null;
        /**
         * productId and the interface fields have no setter and keep -1, which matches any value.
         */
        private int productId = -1;
        private int interfaceClass = -1;
        private int interfaceSubclass = -1;
        private int interfaceProtocol = -1;

        /**
         * Vendor and product checks must both pass, and then one interface matching class,
         * subclass and protocol together is enough; a device with no interfaces never matches.
         * Example: vendorIds {v} and a device with vendor v and one interface match, because the
         * other criteria are -1.
         */
        static boolean matches(DeviceFilter filter, UsbDevice device) {
            if (filter.vendorIds != null && filter.vendorIds.length > 0) {
                boolean match = false;
                for (int id : filter.vendorIds) {
                    if (id == device.getVendorId()) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    ESLog.d(TAG, "vendorID=" + device.getVendorId());
                    return false;
                }
            }
            if (!(filter.productId == -1 || filter.productId == device.getProductId())) {
                ESLog.d(TAG, "productID=" + device.getProductId());
                return false;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if ((filter.interfaceClass == -1 || filter.interfaceClass == usbInterface.getInterfaceClass())
                        && ((filter.interfaceSubclass == -1 || filter.interfaceSubclass == usbInterface.getInterfaceSubclass())
                                && (filter.interfaceProtocol == -1 || filter.interfaceProtocol == usbInterface.getInterfaceProtocol()))) {

                    return true;
                }
            }
            return false;
        }

        public final DeviceFilter setVendorIds(int[] vIds) {
            this.vendorIds = vIds;
            return this;
        }
    }

    /**
     * Stops at the first device and filter that match, so one call reports at most one device;
     * usbManager must already be set by register, or getDeviceList throws NullPointerException.
     */
    final void discoverCurrentDevice() {
        ESLog.d(TAG, "enter discoverCurrentDevice");
        for (UsbDevice device : this.usbManager.getDeviceList().values()) {
            ESLog.d(TAG, "discoverCurrentDevice: device=" + device.toString());
            for (DeviceFilter filter : this.handlers.keySet()) {
                if (DeviceFilter.matches(filter, device)) {
                    ESLog.d(TAG, "discoverCurrentDevice: 找到指定设备：" + device.getDeviceName());
                    this.handlers.get(filter).onFoundUSBDevice(device);
                    return;
                }
            }
        }
    }

    public final void register(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The flag argument is passed only from Android O upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(this.attachReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this.attachReceiver, filter);
        }
        Log.i(TAG, "registerReceiver for usb attach");
        this.registered = true;
    }

    public final void addHandler(DeviceFilter filter, UsbDeviceManager.DeviceFoundListener handler) {
        // A null filter or one already present is ignored, so the scan runs only when a new filter
        // is added.
        if (filter != null && !handlers.containsKey(filter)) {
            this.handlers.put(filter, handler);
            discoverCurrentDevice();
        }
    }

    public final boolean isRegistered() {
        return this.registered;
    }

    public final void unregister(Context context) {
        // Handlers are cleared even if unregistering fails; any exception from unregisterReceiver,
        // such as for a receiver never registered, is printed and swallowed.
        this.handlers.clear();
        try {
            context.unregisterReceiver(this.attachReceiver);
            Log.i(TAG, "unregisterReceiver for usb attach");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.registered = false;
    }
}
