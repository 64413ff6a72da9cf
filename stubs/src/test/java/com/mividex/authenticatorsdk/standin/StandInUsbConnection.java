/*
 * Robolectric shadow of UsbDeviceConnection that plays the USB link to the stand-in key
 * (StandInKey), and the USB device the key shows: a FIDO HID interface (0), a keyboard interface
 * (1) and a CCID interface (2), less those the key's settings turn off. The SDK's FIDO HID handler
 * writes its 64-byte packets as HID SET_REPORT and reads them as GET_REPORT control transfers on
 * interface 0; this link reassembles them (CTAPHID framing: INIT 0x86, CBOR 0x90 to StandInCtap,
 * vendor APDU 0xC1 to the key's OTP and settings applications) and sends keep-alive packets while
 * the key works or waits for a touch. The keyboard and CCID channels carry nothing: the SDK picks
 * FIDO HID whenever the key shows it. Registered for every test in robolectric.properties.
 */
package com.mividex.authenticatorsdk.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class StandInUsbConnection {
    private static final Map<String, StandInKey> KEYS = new ConcurrentHashMap<>();
    private static int plugs;

    private StandInKey key;
    private FidoHid fido;
    private volatile boolean closed;

    /** The key in the phone's USB port: the phone lists it, grants the app its use, and says so. */
    static UsbDevice plugIn(StandInKey key, byte disabledInterfaces) {
        List<UsbInterface> shown = new ArrayList<>();
        if ((disabledInterfaces & 1) == 0) {
            shown.add(usbInterface(0, UsbConstants.USB_CLASS_HID, 0, 0,
                    endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64),
                    endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64)));
        }
        if ((disabledInterfaces & 2) == 0) {
            shown.add(usbInterface(1, UsbConstants.USB_CLASS_HID, 1, 1,
                    endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64)));
        }
        if ((disabledInterfaces & 4) == 0) {
            shown.add(usbInterface(2, UsbConstants.USB_CLASS_CSCID, 0, 0,
                    endpoint(0x03, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
                    endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64),
                    endpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_INT, 8)));
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(shown.toArray(new Parcelable[0]));
        String name = "/dev/bus/usb/001/" + ++plugs;
        UsbDevice device = new UsbDevice.Builder(name, 0x1EA8, 0x0001, 0, 0, 0, "Stand-in",
                "Security Key", "1.00", new UsbConfiguration[]{configuration}, "0001", false,
                false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
        KEYS.put(name, key);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** The key out of the port: the phone drops it and says so. */
    static void pullOut(UsbDevice device) {
        KEYS.remove(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static UsbEndpoint endpoint(int address, int type, int maxPacketSize) {
        return new UsbEndpoint(address, type, maxPacketSize, 1);
    }

    private static UsbInterface usbInterface(int id, int cls, int subclass, int protocol,
                                             UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, cls, subclass, protocol);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    @Implementation
    protected void __constructor__(UsbDevice device) {
        key = KEYS.get(device.getDeviceName());
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getId() == 0) {
                fido = new FidoHid(key);
            }
        }
    }

    private boolean open() {
        return !closed && key != null && key.isPresent();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return open() && usbInterface != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return open();
    }

    /** HID SET_REPORT (0x21 0x09) and GET_REPORT (0xA1 0x01) reach the interface in index. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        if (!open() || index != 0 || fido == null) {
            return -1;
        }
        if (requestType == 0x21 && request == 0x09) {
            return fido.write(Arrays.copyOf(buffer, length)) ? length : -1;
        }
        if (requestType == 0xA1 && request == 0x01) {
            byte[] packet = fido.read();
            if (packet == null) {
                return -1;
            }
            int received = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, 0, received);
            return received;
        }
        return -1;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /** The key's side of CTAPHID on the FIDO interface. */
    private static final class FidoHid {
        private static final int BROADCAST = 0xFFFFFFFF;
        private static final int PACKET = 64;
        private final StandInKey key;
        private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        private final SecureRandom random = new SecureRandom();
        private int channel;
        /** The request being received: channel, command, length, next sequence number, bytes. */
        private int cid;
        private byte command;
        private int seq;
        private ByteBuffer message;
        private volatile boolean busy;

        FidoHid(StandInKey key) {
            this.key = key;
        }

        boolean write(byte[] packet) {
            ByteBuffer in = ByteBuffer.wrap(packet);
            int packetCid = in.getInt();
            byte b = in.get();
            if ((b & 0x80) != 0) {
                cid = packetCid;
                command = b;
                seq = 0;
                message = ByteBuffer.allocate(in.getShort() & 0xFFFF);
            } else if (message == null || packetCid != cid || b != seq++) {
                return false;
            }
            in.limit(Math.min(in.limit(), in.position() + message.remaining()));
            message.put(in);
            if (!message.hasRemaining()) {
                byte[] payload = message.array();
                message = null;
                busy = true;
                int replyCid = cid;
                byte replyCommand = command;
                Thread worker = new Thread(() -> answer(replyCid, replyCommand, payload));
                worker.setDaemon(true);
                worker.start();
            }
            return true;
        }

        private void answer(int replyCid, byte replyCommand, byte[] payload) {
            byte[] reply;
            if (replyCommand == (byte) 0x86 && replyCid == BROADCAST && payload.length == 8) {
                channel = random.nextInt(0x7FFFFFFF) + 1;
                // nonce, new channel, CTAPHID version 2, device version 1.0.0, capabilities CBOR
                reply = ByteBuffer.allocate(17).put(payload).putInt(channel)
                        .put(new byte[]{2, 1, 0, 0, 0x04}).array();
            } else if (replyCid != channel) {
                replyCommand = (byte) 0xBF;
                reply = new byte[]{0x0B};
            } else if (replyCommand == (byte) 0x90 && payload.length > 0) {
                reply = key.cbor(payload);
            } else if (replyCommand == (byte) 0xC1) {
                reply = key.vendorApdu(payload);
            } else {
                replyCommand = (byte) 0xBF;
                reply = new byte[]{0x01};
            }
            int offset = 0;
            for (int n = 0; offset < reply.length || n == 0; n++) {
                ByteBuffer packet = ByteBuffer.allocate(PACKET).putInt(replyCid);
                if (n == 0) {
                    packet.put(replyCommand).putShort((short) reply.length);
                } else {
                    packet.put((byte) (n - 1));
                }
                int length = Math.min(packet.remaining(), reply.length - offset);
                packet.put(reply, offset, length);
                offset += length;
                replies.add(packet.array());
            }
            busy = false;
        }

        /** The next packet the key sends; keep-alives while it works (1) or waits for a touch (2). */
        byte[] read() {
            try {
                byte[] packet = replies.poll(100, TimeUnit.MILLISECONDS);
                if (packet == null && busy) {
                    return ByteBuffer.allocate(PACKET).putInt(cid).put((byte) 0xBB).putShort((short) 1)
                            .put((byte) (key.waitsForTouch() ? 2 : 1)).array();
                }
                return packet != null ? packet : replies.poll();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
