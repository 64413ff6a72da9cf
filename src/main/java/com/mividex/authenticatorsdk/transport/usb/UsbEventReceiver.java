/*
 * Android broadcast receiver that drives USB state changes. An attach broadcast starts device
 * discovery on the manager. A detach broadcast for the transport's own device disconnects it. The
 * permission broadcast the transport requested opens the device once access is granted. Each
 * instance is built for one role, so only one of its two target fields is set.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.mividex.authenticatorsdk.util.ESLog;

import java.io.IOException;

final class UsbEventReceiver extends BroadcastReceiver {
    /**
     * Target for the detach and permission branches; the manager constructor leaves it null.
     */
    private UsbTransport owner;
    /**
     * Target for the attach branch; the transport constructor leaves it null.
     */
    private UsbDeviceManager manager;

    UsbEventReceiver(UsbTransport owner) {
        super();

        this.owner = owner;
    }

    /**
     * A receiver for attached devices: each one runs the manager's discovery.
     */
    UsbEventReceiver(UsbDeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                ESLog.d(UsbDeviceManager.TAG, "onReceive: ACTION_USB_DEVICE_ATTACHED");
                manager.discoverCurrentDevice();
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                ESLog.d(UsbTransport.TAG, "onReceive: ACTION_USB_DETACHED");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Broadcasts for other USB devices are ignored; only the device this transport was
                // built for triggers a disconnect.
                if (device != null && device.equals(owner.device)) {
                    ESLog.d(UsbTransport.TAG, "onReceive: 断开");
                    owner.disconnect();
                }
                break;
            case UsbTransport.ACTION_USB_PERMISSION:
                ESLog.d(UsbTransport.TAG, "onReceive: ACTION_USB_PERMISSION");

                synchronized (this) {
                    // Opens the device when the manager already reports permission or the
                    // broadcast carries a granted flag. The lock serializes overlapping permission
                    // broadcasts handled by this receiver.
                    if (owner.usbManager.hasPermission(owner.device) || intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        try {
                            owner.openDevice();
                        } catch (IOException e) {
                            e.printStackTrace();
                            ESLog.d(UsbTransport.TAG, e.getMessage());
                        }
                    } else {
                        ESLog.d(UsbTransport.TAG, "permission denied for device " + owner.device);
                    }
                }
                break;
            default:
                ESLog.d(UsbTransport.TAG, "onReceive action:" + action);
        }
    }
}
