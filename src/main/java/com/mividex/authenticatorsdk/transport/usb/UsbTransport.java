/*
 * Moves byte messages between the host and one USB device through Android's USB host API.
 * setStateListener registers a broadcast receiver and then either asks the user for permission or
 * opens the device at once. The permission broadcast reaches UsbEventReceiver, which calls
 * openDevice. openDevice picks the interface via findEndpoints, opens a connection, optionally
 * claims the interface and reports onConnected. transceive sends a message split into packets and
 * reads one reply packet, using the bulk, control or interrupt transfer chosen by setTransferType,
 * and disconnect releases everything and reports onDisconnected.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.authenticatorsdk.util.ESLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Base class for USB transport.
 */
public class UsbTransport implements Transport {
    static final String TAG = "UsbTransport";

    /**
     * Serves both as the receiver's filter action and as the action of the permission
     * PendingIntent, so the user's answer comes back to this transport.
     */
    static final String ACTION_USB_PERMISSION = "com.mividex.fido.USB_PERMISSION";

    /**
     * Timeout in milliseconds for each bulk and control transfer; interrupt requests wait without
     * one.
     */
    private static final int TIME_OUT = 5000;
    /**
     * Bits of the USB setup packet's request-type byte; OR-ing them gives 0x80|0x20|0x01 = 0xA1
     * for class reads from an interface and 0x21 for class writes.
     */
    private static final int DEVICE_TO_HOST = 0x80;
    private static final int HOST_TO_DEVICE = 0x00;
    private static final int CLASS = 0x20;
    private static final int RECIPIENT_INTERFACE = 0x01;

    /**
     * Null until openDevice succeeds; every transfer and claim goes through it.
     */
    private UsbDeviceConnection connection;
    /**
     * Interface and endpoints chosen by findEndpoints; for HID kind 0 one of the endpoints may
     * stay null.
     */
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Stays 0 until setTransferType is called, and both sendData and receiveData reject 0.
     */
    private int transferType;
    private int claimMode = ClaimMode.claimOnConnect;
    /**
     * Set true only in openDevice, and cleared first thing in disconnect.
     */
    private boolean connected;
    private StateChangeListener listener;
    /**
     * Registered in setStateListener and unregistered in disconnect.
     */
    private final BroadcastReceiver receiver = new UsbEventReceiver(this);
    private Context context;

    protected UsbDevice device;
    /**
     * Package-private so the receiver can check permission for the device.
     */
    UsbManager usbManager;

    public static final class ClaimMode {
        public static final int claimOnConnect = 1; //call claimInterface after open device
        public static final int claimPerTransfer = 2; //call claimInterface before transferring and call releaseInterface after transferring
        public static final int claimReserved = 3;

        protected ClaimMode() {
        }
    }

    public static final class TransferType {
        public static final int bulk = 2;
        public static final int control = 1;
        public static final int interrupt = 3;

        protected TransferType() {
        }

        private static final int VALUES[] = {
                control,
                bulk,
                interrupt,
        };

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    protected final void setClaimMode(int claimMode) {
        this.claimMode = claimMode;
    }

    public final void setTransferType(int type) {
        this.transferType = type;
    }

    /**
     * Reads one HID feature report with the GET_REPORT class request (0x01). wValue 0x300 puts
     * report type 3 (feature) in the high byte and report ID 0 in the low byte, and wIndex 0
     * addresses interface 0. At most one max-size packet is read, for example 64 bytes for a
     * 64-byte endpoint.
     */
    private byte[] receiveControl() throws IOException {
        int maxPacketSize = inEndpoint.getMaxPacketSize();
        byte[] buffer = new byte[maxPacketSize];

        final int getReport = 0x01;
        final int featureReport = 0x300;
        int receivedLen = connection.controlTransfer(DEVICE_TO_HOST | CLASS | RECIPIENT_INTERFACE, getReport, featureReport, 0, buffer, maxPacketSize, TIME_OUT);
        ESLog.d(TAG, String.format(Locale.US, "receiveControl maxPacketSize:%d  receivedLen:%d", maxPacketSize, receivedLen));

        // A negative length means the transfer failed or timed out; a length of zero yields an
        // empty array.
        if (receivedLen < 0) {
            throw new IOException("Failed to receiveControl data");
        } else {
            byte[] received = Arrays.copyOf(buffer, receivedLen);
            ESLog.d(TAG, "receiveControl received:" + BytesUtil.bytesToHexString(received));

            return received;
        }
    }

    /**
     * Queues one asynchronous read of maxPacketSize bytes and blocks in requestWait until a queued
     * request completes. The whole buffer is returned, not trimmed to the bytes actually received.
     */
    private byte[] receiveInterrupt() throws IOException {
        int maxPacketSize = inEndpoint.getMaxPacketSize();
        ESLog.d(TAG, "receiveInterrupt maxPacketSize:" + maxPacketSize);
        UsbRequest receiveRequest = new UsbRequest();
        receiveRequest.initialize(connection, inEndpoint);
        ByteBuffer buffer = ByteBuffer.allocate(maxPacketSize);
        if (receiveRequest.queue(buffer, maxPacketSize)) {
            connection.requestWait();
        } else {
            throw new IOException("receiveInterrupt Failed to queue data");
        }
        ESLog.d(TAG, "receiveInterrupt receive:" + BytesUtil.bytesToHexString(buffer.array()));

        return buffer.array();
    }

    private byte[] receiveBulk() throws IOException {
        int maxPacketSize = inEndpoint.getMaxPacketSize();
        byte[] buffer = new byte[maxPacketSize];

        int receivedLen = connection.bulkTransfer(inEndpoint, buffer, maxPacketSize, TIME_OUT);
        ESLog.d(TAG, String.format(Locale.US, "receiveBulk maxPacketSize:%d  receivedLen:%d", maxPacketSize, receivedLen));

        if (receivedLen < 0) {
            throw new IOException("Failed to receiveBulk data");
        } else {
            byte[] received = Arrays.copyOf(buffer, receivedLen);
            ESLog.d(TAG, "receiveBulk received:" + BytesUtil.bytesToHexString(received));

            return received;
        }
    }

    /**
     * Dispatches on transferType; a nonzero value outside the three known types returns null.
     */
    final byte[] receiveData() throws IOException {
        if (transferType == 0) {
            throw new IOException("No specific transfer type");
        }
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        switch (transferType) {
            case TransferType.bulk:
                return receiveBulk();
            case TransferType.control:
                return receiveControl();
            case TransferType.interrupt:
                return receiveInterrupt();
            default:
                break;
        }

        return null;
    }

    @Override
    public final TransportType getTransportType() {
        return TransportType.USB;
    }

    /**
     * Only stores state; nothing is registered or opened until setStateListener is called.
     */
    public UsbTransport(Context context, UsbDevice device) {
        this.device = device;
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public final void setStateListener(StateChangeListener listener) throws IOException {
        // Checked before the receiver is registered, so a missing device leaves nothing
        // registered.
        if (device == null) {
            throw new IOException("No device found");
        }
        this.listener = listener;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        ESLog.d(TAG, "enter connect:" + Thread.currentThread().getId());
        // Without permission the system shows a prompt and answers later with an
        // ACTION_USB_PERMISSION broadcast. Connecting then finishes asynchronously in the receiver
        // rather than in this call.
        if (!usbManager.hasPermission(device)) {
            Intent usbIntent = new Intent(ACTION_USB_PERMISSION);
            // Limits the permission broadcast to this app's package.
            usbIntent.setPackage(context.getPackageName());
            int flag = 0;
            int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            // Android 12 and later require a mutability flag on PendingIntents for apps targeting
            // them, so FLAG_IMMUTABLE is used there and 0 otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, usbIntent, flag);
            usbManager.requestPermission(device, pi);
        } else {
            // Permission is already held, so the device opens synchronously and onConnected may
            // fire before this method returns.
            openDevice();
        }
    }

    @Override
    public final boolean isConnected() {
        return connected;
    }

    /**
     * A null message skips sending and only reads the next reply packet. In per-transfer claim
     * mode the interface is claimed before the exchange and released after it.
     */
    @Override
    public byte[] transceive(byte[] sendApduBytes) throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        if (claimMode == ClaimMode.claimPerTransfer) {
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Failed to claim interface");
            }
        }
        if (sendApduBytes != null) {
            sendData(sendApduBytes);
        }
        byte[] receivedApdu = receiveData();
        if (claimMode == ClaimMode.claimPerTransfer) {
            connection.releaseInterface(usbInterface);
        }

        return receivedApdu;
    }

    @Override
    public ChannelType getChannelType() {
        return ChannelType.CCID;
    }

    /**
     * Splits data into chunks no larger than the endpoint's max packet size and sends each with
     * the configured transfer type. It stops at the first failed chunk with an IOException.
     */
    final void sendData(byte[] data) throws IOException {
        if (transferType == 0) {
            throw new IOException("No specific transfer type");
        }
        if (!isConnected()) {
            throw new IOException("Not connected");
        }

        // The packet size comes from the OUT endpoint, or from the IN endpoint when the interface
        // has no OUT endpoint.
        UsbEndpoint endpoint = (outEndpoint != null) ? outEndpoint : inEndpoint;
        int maxPacketSize = endpoint.getMaxPacketSize();

        // Ceiling division: 150 bytes with 64-byte packets gives 150 % 64 = 22, so 2 + 1 = 3
        // packets of 64, 64 and 22 bytes. Empty data gives 0 packets and sends nothing.
        int packetCount;
        if (data.length % maxPacketSize == 0) {
            packetCount = data.length / maxPacketSize;
        } else {
            packetCount = data.length / maxPacketSize + 1;
        }

        int left = data.length;
        for (int i = 0; i < packetCount; i++) {
            // make bytes data
            int len = Math.min(left, maxPacketSize);

            byte[] sendBuffer = new byte[len];
            // Chunk i starts at byte i * maxPacketSize, and len is shorter only for the last
            // chunk.
            System.arraycopy(data, maxPacketSize * i, sendBuffer, 0, len);
            switch (transferType) {
                case TransferType.bulk: {
                    ESLog.d(TAG, "sendBulk send:" + BytesUtil.bytesToHexString(sendBuffer));
                    int sentLen = connection.bulkTransfer(outEndpoint, sendBuffer, len, TIME_OUT);
                    ESLog.d(TAG, "sendBulk sentLen:" + sentLen);
                    if (sentLen < 0) {
                        throw new IOException("Failed to sendBulk data:" + BytesUtil.bytesToHexString(sendBuffer));
                    }
                    break;
                }
                case TransferType.control: {
                    ESLog.d(TAG, "sendControl send:" + BytesUtil.bytesToHexString(sendBuffer));
                    // HID SET_REPORT class request (0x09) that writes the chunk as feature report
                    // ID 0 to interface 0, mirroring receiveControl.
                    final int setReport = 0x09;
                    final int featureReport = 0x300;
                    int sentLen = connection.controlTransfer(HOST_TO_DEVICE | CLASS | RECIPIENT_INTERFACE, setReport, featureReport, 0, sendBuffer, len, TIME_OUT);
                    ESLog.d(TAG, "sendControl sentLen:" + sentLen);
                    if (sentLen < 0) {
                        throw new IOException("Failed to sendControl data:" + BytesUtil.bytesToHexString(sendBuffer));
                    }
                    break;
                }
                case TransferType.interrupt: {
                    // A fresh request is created per chunk and queued on the OUT endpoint;
                    // requestWait blocks until a queued request completes.
                    UsbRequest sendRequest = new UsbRequest();
                    sendRequest.initialize(connection, outEndpoint);
                    ByteBuffer buffer = ByteBuffer.allocate(len);
                    buffer.put(sendBuffer);
                    ESLog.d(TAG, "sendInterrupt queue:" + BytesUtil.bytesToHexString(buffer.array()));

                    if (sendRequest.queue(buffer, len)) {
                        connection.requestWait();
                    } else {
                        throw new IOException("sendInterrupt Failed to queue data");
                    }
                    break;
                }
                default:
                    break;
            }
            // Tracks the remaining byte count so the next chunk's length can be computed.
            left -= len;
        }
    }

    /**
     * Picks the interface and its endpoints by kind: 0 = HID with protocol 1,
     * 1 = HID with subclass and protocol 0, 2 = smart card (bulk endpoints only);
     * any other kind accepts every interface.
     */
    protected final void findEndpoints(int kind) {
        // Scans interfaces in order and keeps the first one that passes the kind's filter and
        // yields endpoints. If none does, the previous interface and endpoint fields stay
        // unchanged.
        int i = 0;
        while (i < device.getInterfaceCount()) {
            UsbInterface iface = device.getInterface(i);
            if (kind == 2) {
                if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID
                        || iface.getInterfaceSubclass() != 0
                        || iface.getEndpointCount() < 2) {
                    i = i + 1;
                    continue;
                }
            } else if (kind == 1) {
                if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID
                        || iface.getInterfaceSubclass() != 0
                        || iface.getInterfaceProtocol() != 0
                        || iface.getEndpointCount() < 2) {
                    i = i + 1;
                    continue;
                }
            } else if (kind == 0) {
                if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID
                        || iface.getInterfaceProtocol() != 1
                        || iface.getEndpointCount() <= 0) {
                    i = i + 1;
                    continue;
                }
            }
            // Within one interface, the last endpoint seen for each direction wins.
            UsbEndpoint epIn = null;
            UsbEndpoint epOut = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint ep = iface.getEndpoint(e);
                // The smart-card kind uses only bulk endpoints; the other kinds accept any
                // endpoint type.
                if (ep == null || (kind == 2 && ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)) {
                    continue;
                }

                ESLog.d(TAG, "ep.getType=" + ep.getType());
                ESLog.d(TAG, "ep.getDirection=" + ep.getDirection());

                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIn = ep;
                }
            }
            // HID kind 0 is accepted even when only one direction was found. The other kinds need
            // both an IN and an OUT endpoint, otherwise the scan moves on.
            if (kind == 0 ||
                    (epIn != null && epOut != null)) {
                inEndpoint = epIn;
                outEndpoint = epOut;
                ESLog.d(TAG, "mEndpointIn=" + inEndpoint);
                ESLog.d(TAG, "mEndpointOut=" + outEndpoint);
                usbInterface = iface;
                return;
            }

            i = i + 1;
        }
    }

    protected final UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    /**
     * Claims with force set to true, which lets Android detach a kernel driver bound to the
     * interface; an open connection is required.
     */
    protected final void claimInterface() throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected");
        }
        long t1 = System.currentTimeMillis();
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Failed to claim interface");
        }
        long t2 = System.currentTimeMillis();
        Log.i(TAG, "claim interface waist time:" + (t2 - t1));
    }

    /**
     * Releases the interface found by findEndpoints on the current connection and logs how long
     * the release took.
     */
    protected final void releaseInterface() {
        long t1 = System.currentTimeMillis();
        connection.releaseInterface(this.usbInterface);
        long t2 = System.currentTimeMillis();
        Log.i(TAG, "release interface waist time:" + (t2 - t1));
    }

    /**
     * Makes up to one attempt per interface to open and claim the device and returns on the first
     * success. The loop index only sets the number of attempts, since each pass repeats the same
     * HID kind-0 search.
     */
    void openDevice() throws IOException {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            ESLog.d(TAG, "getInterface i=" + i);
            findEndpoints(0);
            try {
                connection = usbManager.openDevice(device);
            } catch (Exception e) {
                // An exception from openDevice moves on to the next attempt.
                continue;
            }
            if (connection == null) {
                ESLog.d(TAG, "Failed to open device");
            } else {
                // In claim-on-connect mode a failed claim counts as a failed attempt, and the loop
                // tries again.
                if (claimMode == ClaimMode.claimOnConnect) {
                    if (!connection.claimInterface(usbInterface, true)) {
                        ESLog.d(TAG, "Failed to claim Interface");
                        continue;
                    }
                }
                // The connected flag and onConnected are set only when a listener was given;
                // without one, this method still returns normally.
                if (listener != null) {
                    ESLog.d(TAG, "connected");
                    connected = true;
                    listener.onConnected();
                }

                return;
            }
        }
        // Reached when every attempt failed to open or claim, or when the device has no
        // interfaces.
        throw new IOException("Failed to connect");
    }

    /**
     * Can be called more than once. The unregistration error is caught and logged, and the
     * connected flag is captured before it is cleared.
     */
    public final void disconnect() {
        ESLog.d(TAG, "enter disconnect");
        boolean wasConnected = this.connected;
        connected = false;
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            ESLog.e(TAG, e.getMessage());
        }
        // Without a connection there is nothing to release or close, and no disconnect callback is
        // sent.
        if (connection == null) {
            return;
        }
        if (usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }

        if (connection != null) {
            connection.close();
        }

        if (listener != null && wasConnected) { //only called onDisconnected after onConnected
            listener.onDisconnected();
        }
    }
}
