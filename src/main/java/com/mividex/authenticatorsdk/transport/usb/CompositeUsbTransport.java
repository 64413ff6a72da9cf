/*
 * Drives one USB device over whichever of three framings it exposes: a channel-id packet protocol
 * (FIDO_HID), a 10-byte little-endian header protocol (CCID), and a report protocol tagged 0x21
 * (GB_HID). switchProtocol probes the device's interfaces through each handler's isAvailable,
 * builds the matching handler, sets the base class transfer type from it and opens its channel;
 * later transceive and getChannelType calls go to that handler. Each handler claims the interface,
 * sends the framed message, reads and reassembles the reply, then releases the interface. A shared
 * WaitListener is told, at most once per exchange, when the device signals that it is waiting.
 */
package com.mividex.authenticatorsdk.transport.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.authenticatorsdk.util.ESLog;
import com.mividex.authenticatorsdk.util.KeepAliveTimer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CompositeUsbTransport extends UsbTransport {
    /**
     * Handler picked by switchProtocol; null until the first successful switch, so transceive and
     * getChannelType need that call first or they throw NullPointerException.
     */
    private ProtocolHandler currentHandler;
    /**
     * Set through setListener and read by all three handlers while they wait on the device; when
     * null, waits go unreported.
     */
    private WaitListener waitListener;
    private final KeepAliveTimer sessionHelper = new KeepAliveTimer();

    /**
     * Frames messages as 64-byte packets addressed by a 4-byte big-endian channel id: an initial
     * packet carries the command byte and a 2-byte length, and continuation packets carry a
     * sequence byte. openChannel must run first to obtain the channel id.
     */
    public final class FidoHidHandler implements ProtocolHandler {
        private CompositeUsbTransport outer = CompositeUsbTransport.this;
        /**
         * Total payload length announced by the first reply packet; sendRequest resets it to 0
         * before each exchange.
         */
        private int receiveLength = 0;
        /**
         * Stays -1 until openChannel stores the id returned by the device, so the openChannel
         * request goes out on channel 0xFFFFFFFF and its reply must carry that same id.
         */
        private int channelId = -1;
        /**
         * Reassembly buffer reused across calls; readResponse returns a copy, and a reply
         * announcing more than 4096 bytes is rejected.
         */
        private final byte[] receiveBuffer = new byte[4096];

        /**
         * Reads packets until the announced length is collected. Example with 64-byte packets and
         * a 100-byte reply: the first packet has a 7-byte header and 57 data bytes, and the
         * continuation with sequence 0 has a 5-byte header and supplies the remaining 43 of its 59
         * bytes.
         */
        private byte[] readResponse(final byte command) throws IOException {
            ESLog.i("CompositeUSBTransport", "enter handleResultData");
            boolean isFirst = true;
            int seq = 0;
            int bufferIndex = 0;
            boolean nextPacket = true;
            boolean hasWaited = false;
            // The timer session decides whether further keep-alive polling is allowed; the finally
            // block releases it on every exit, including exceptions.
            KeepAliveTimer.Session timer = KeepAliveTimer.start(0L);
            try {
                do {
                    byte[] responseData = outer.receiveData();
                    // Minimum header: 4-byte channel id, command byte and 2-byte length for the
                    // first packet; channel id and sequence byte after that.
                    int resLen = isFirst ? 7 : 5;
                    if (responseData.length < resLen) {
                        ESLog.i("CompositeUSBTransport", "Invalid packed data");
                        throw new IOException("Invalid packed data");
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(responseData);
                    // ByteBuffer.wrap reads big-endian, the same order splitIntoPackets uses to
                    // write the channel id.
                    if (buffer.getInt() != channelId) {
                        ESLog.i("CompositeUSBTransport", "Invalid packed data with wrong channelId");
                        throw new IOException("Invalid packed data with wrong channelId");
                    }
                    if (isFirst) {
                        byte cmd = buffer.get();
                        if (cmd != command) {
                            // Any command byte other than the requested one or the keep-alive byte
                            // ends the exchange with an IOException.
                            if (cmd != (byte) 0xBB) {
                                ESLog.i("CompositeUSBTransport", "Invalid packed data with wrong cmd:" + cmd);
                                throw new IOException("Invalid packed data with wrong cmd:" + cmd);
                            }
                            // keep-alive packet: the real response is still pending
                            ESLog.i("CompositeUSBTransport", "keep alive, delay: " + KeepAliveTimer.getDelay(timer) + ", " + outer);
                            if (!KeepAliveTimer.allowPolling(timer)) {
                                ESLog.i("CompositeUSBTransport", "Not allow polling response");
                                throw new IOException("Not allow polling response");
                            }
                            // keep-alive status 2: the key waits for a touch
                            if (responseData.length > 7 && responseData[7] == 2 && waitListener != null && !hasWaited) {
                                waitListener.onWait();
                                hasWaited = true;
                            }
                            // continue jumps to the loop test, where nextPacket is still its
                            // initial true and isFirst is unchanged, so the next packet is parsed
                            // as an initial packet again.
                            continue;
                        }
                        // getShort reads a signed big-endian value; a length of 0 gives readLen 0,
                        // and the loop then ends with an empty result.
                        receiveLength = buffer.getShort();
                        if (receiveLength > receiveBuffer.length) {
                            ESLog.i("CompositeUSBTransport", "Invalid packed data with wrong length:" + receiveLength);
                            throw new IOException("Invalid packed data with wrong length:" + receiveLength);
                        }
                        isFirst = false;
                    } else {
                        byte nextSeq = buffer.get();
                        // Continuation sequence numbers must run 0, 1, 2 and so on without gaps;
                        // seq advances on every comparison.
                        if (nextSeq != seq++) {
                            ESLog.i("CompositeUSBTransport", "Invalid packed data with wrong seq num:" + nextSeq);
                            throw new IOException("Invalid packed data with wrong seq num:" + nextSeq);
                        }
                    }
                    ESLog.i("CompositeUSBTransport", "receiveLen:" + receiveLength);
                    ESLog.i("CompositeUSBTransport", "bufferIndex:" + bufferIndex);
                    ESLog.i("CompositeUSBTransport", "resBuf remaining:" + buffer.remaining());
                    // Copies only the bytes still missing, so padding after the last payload byte
                    // of a 64-byte packet is ignored.
                    int readLen = Math.min(buffer.remaining(), receiveLength - bufferIndex);
                    if (readLen > 0) {
                        System.arraycopy(responseData, buffer.position(), receiveBuffer, bufferIndex, readLen);
                        bufferIndex += readLen;
                    }
                    nextPacket = bufferIndex < receiveLength;
                } while (nextPacket);
                // Copies exactly the collected bytes, so callers never hold the shared
                // receiveBuffer.
                return Arrays.copyOf(receiveBuffer, bufferIndex);
            } finally {
                KeepAliveTimer.release(timer);
            }
        }

        /**
         * Claims the interface, sends every packet, then blocks in readResponse for the reply to
         * the same command byte.
         */
        private byte[] sendRequest(byte command, byte[] payload) throws IOException {
            outer.claimInterface();
            receiveLength = 0;
            List<byte[]> packets = splitIntoPackets(command, payload);
            for (byte[] packet : packets) {
                ESLog.i("CompositeUSBTransport", "fido hid send a packet:" + BytesUtil.bytesToHexString(packet));
                outer.sendData(packet);
            }
            byte[] resp = readResponse(command);
            outer.releaseInterface();
            return resp;
        }

        /**
         * Splits the payload into 64-byte packets: the first holds the channel id, command and
         * 2-byte total length, then 57 data bytes; each later packet holds the channel id and a
         * sequence byte masked to 0..127, then 59 data bytes. Example: 200 bytes become 57, 59, 59
         * and 25 with sequences 0, 1, 2. An empty payload yields no packets, and unused bytes stay
         * zero.
         */
        private List<byte[]> splitIntoPackets(byte command, byte[] payload) {
            List<byte[]> packets = new ArrayList<byte[]>();
            boolean isFirst = true;
            int seq = 0;
            int offset = 0;
            int length = payload.length;
            while (length > 0) {
                byte[] packet = new byte[64];
                ByteBuffer buffer = ByteBuffer.wrap(packet);
                buffer.putInt(channelId);
                if (isFirst) {
                    seq = 0;
                    isFirst = false;
                    buffer.put(command);
                    buffer.putShort((short) length);
                } else {
                    buffer.put((byte) (seq++ & 0xFF & 0x7F));
                }
                int dataLen = Math.min(buffer.remaining(), payload.length - offset);
                buffer.put(payload, offset, dataLen);
                offset += dataLen;
                length -= dataLen;
                packets.add(packet);
            }
            return packets;
        }

        @Override
        public final Transport.ChannelType getKind() {
            return Transport.ChannelType.FIDO_HID;
        }

        @Override
        public final byte[] transceive(byte[] command) throws IOException {
            // The first byte is the command byte and the rest is the payload, so {c, a, b} sends
            // command c with payload {a, b}.
            return sendRequest(command[0], Arrays.copyOfRange(command, 1, command.length));
        }

        @Override
        public final void openChannel() throws IOException {
            outer.findEndpoints(1);
            // Random 8-byte nonce that the device must echo, which ties the reply to this request.
            byte[] sendNonce = new byte[8];
            new SecureRandom().nextBytes(sendNonce);
            // Sent while channelId is still -1, so both the request and the expected reply use
            // channel id 0xFFFFFFFF.
            byte[] response = sendRequest((byte) 0x86, sendNonce);
            ESLog.i("CompositeUSBTransport", "fido hid response:" + BytesUtil.bytesToHexString(response));
            ByteBuffer buffer = ByteBuffer.wrap(response);
            byte[] remoteNonce = new byte[8];
            // Reply fields are read in order: the 8-byte echoed nonce, a 4-byte channel id, a
            // 1-byte HID version and 3 version bytes, 16 bytes in total; a shorter reply makes
            // ByteBuffer throw BufferUnderflowException.
            buffer.get(remoteNonce);
            if (!Arrays.equals(sendNonce, remoteNonce)) {
                throw new IOException("Invalid resNonce");
            }
            // From here on, every packet and reply on this handler uses this id.
            channelId = buffer.getInt();
            ESLog.i("CompositeUSBTransport", "fido hid channelId:" + BytesUtil.intToHexString(channelId));
            int hidVersion = buffer.get();
            ESLog.i("CompositeUSBTransport", "fido hid hid version:" + hidVersion);
            byte[] versionBytes = new byte[3];
            buffer.get(versionBytes);
            ESLog.i("CompositeUSBTransport", "fido hid version:" + BytesUtil.bytesToHexString(versionBytes));
        }

        @Override
        public final boolean isAvailable() {
            // True when some interface is HID class with subclass 0, protocol 0 and at least two
            // endpoints, one of them bulk or interrupt; otherwise the scan moves on to the next
            // interface.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (!(iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID

                        || iface.getInterfaceSubclass() != 0

                        || iface.getInterfaceProtocol() != 0

                        || iface.getEndpointCount() < 2)) {
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        int type = iface.getEndpoint(j).getType();
                        ESLog.i("CompositeUSBTransport", "endpointType:" + type);
                        if (type == UsbConstants.USB_ENDPOINT_XFER_BULK
                                || type == UsbConstants.USB_ENDPOINT_XFER_INT) {

                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public final int getMode() {
            // switchProtocol passes this value to setTransferType before calling openChannel.
            return UsbTransport.TransferType.control;
        }

    }

    /**
     * Exchanges messages framed with a 10-byte little-endian header that carries this handler's
     * sequence counter; openChannel sends a DATA_BLOCK_TYPE command with parameter 1 before any
     * transceive.
     */
    public final class CcidHandler implements ProtocolHandler {

        private CompositeUsbTransport outer = CompositeUsbTransport.this;
        /**
         * Written into each request header and expected back at offset 6 of the reply;
         * readResponse increments it after every read, successful or not, and it wraps as a byte.
         */
        private byte sequence = 0x00;

        /**
         * Header: type, 4-byte little-endian length, slot 0, this.sequence, then three bytes whose
         * first is the parameter for DATA_BLOCK_TYPE and 0 otherwise; only CONTROL_TYPE appends
         * data. Example: a 5-byte CONTROL_TYPE message gives a 15-byte buffer with length bytes 05
         * 00 00 00.
         */
        private void sendCommand(OutgoingCommand command) throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate(10 + command.getLength())
                    .order(ByteOrder.LITTLE_ENDIAN);

            buffer.put(command.getMessageType())
                    .putInt(command.getLength())
                    .put((byte) 0x00)
                    .put(this.sequence);

            if (command.getMessageType() == OutgoingCommand.CommandType.DATA_BLOCK_TYPE) {
                buffer.put(command.getParameter())
                        .put((byte) 0x00)
                        .put((byte) 0x00);
            } else if (command.getMessageType() == OutgoingCommand.CommandType.CONTROL_TYPE) {
                buffer.put((byte) 0x00)
                        .put((byte) 0x00)
                        .put((byte) 0x00);
                // The data length must equal getLength, because the buffer was sized as 10 +
                // getLength.
                if (command.getLength() > 0) {
                    buffer.put(command.getData());
                }
            } else {
                buffer.put((byte) 0x00)
                        .put((byte) 0x00)
                        .put((byte) 0x00);
            }
            buffer.rewind();
            // Calls the base class sendData directly; array() returns the whole backing array
            // whatever the buffer position.
            CompositeUsbTransport.super.sendData(buffer.array());
        }

        /**
         * Sends a DATA_BLOCK_TYPE command with no payload and parameter 1, then returns the reply
         * data; on IOException it logs and returns null.
         */
        private byte[] powerOn(byte slot) {
            OutgoingCommand command = new OutgoingCommand(OutgoingCommand.CommandType.DATA_BLOCK_TYPE, 0, (byte) 0x00, sequence)
                    .setParameter((byte) 0x01);
            try {
                sendCommand(command);
                return readResponse();
            } catch (IOException e) {
                ESLog.e("CompositeUSBTransport", e.getMessage());
                return null;
            }
        }

        /**
         * Makes up to five reads to find the reply header for the current sequence, then collects
         * the rest of the declared length from further reads. Header offsets: 0 type, 1-4 length,
         * 5 slot, 6 sequence, 7 status, 8 error, 9 chain parameter, and data from 10.
         */
        private byte[] readResponse() throws IOException {
            byte[] response;
            int maxPktSize = outer.getInEndpoint().getMaxPacketSize();
            ByteBuffer byteBuffer = null;
            // first read
            boolean hasWaited = false;
            // Each empty read sleeps 100 ms and uses one of the five attempts; a read for another
            // slot or sequence also uses an attempt and is dropped.
            for (int i = 5; i > 0; i--) {
                response = CompositeUsbTransport.super.receiveData();
                if (response.length == 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Status 0x80 with error 0x0b on the current sequence counts as a wait: the
                // listener is told once, i++ leaves the attempt count unchanged, and the loop
                // sleeps 300 ms before reading again.
                if ((response[5] == 0x00) && (response[6] == sequence) && (response[7] == (byte) 0x80) && (response[8] == (byte) 0x0b)) {
                    if (waitListener != null && !hasWaited) {
                        waitListener.onWait();
                        hasWaited = true;
                    }
                    i++;
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else if ((response[5] == 0x00) && (response[6] == sequence) && (response[7] != (byte) 0x80)) {
                    byteBuffer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
                    break;
                }
            }
            // Incremented before the null check, so even a failed read moves the next request to a
            // new sequence.
            sequence++;
            if (byteBuffer == null) {
                throw new IOException("Failed to read response");
            }

            // build a DataBlock
            byte[] data = (byteBuffer.array().length - 10 > 0) ? Arrays.copyOfRange(byteBuffer.array(), 10, byteBuffer.array().length) : new byte[]{};
            // Java evaluates arguments left to right, so these relative get calls read the header
            // fields in order from position 0.
            RdrToPcDataBlock dataBlock = new RdrToPcDataBlock(
                    byteBuffer.get(),
                    byteBuffer.getInt(),
                    byteBuffer.get(),
                    byteBuffer.get(),
                    byteBuffer.get(),
                    byteBuffer.get(),
                    byteBuffer.get(),
                    data);
            ESLog.d("EsCCIDUsbDevice", "[receive] dataBlock: " + dataBlock.toString());
            if (dataBlock.getMessageType() != (byte) 0x80) {
                throw new IOException("Invalid CCID response");
            }
            if (dataBlock.getStatus() != (byte) 0x00) {
                throw new IOException("Invalid response!");
            }
            // The returned array has exactly the declared length. Example with 64-byte packets and
            // 200 declared bytes: the first packet gives 54 data bytes, and reads of 64, 64 and 18
            // bring the count to 200.
            byteBuffer = ByteBuffer.allocate(dataBlock.getLength());
            byteBuffer.put(dataBlock.getData());
            int currentDataLen = dataBlock.getData().length;
            // Reading stops early when the count passes the declared length, or when a packet
            // shorter than the endpoint's max packet size arrives before the count is reached.
            while (currentDataLen < dataBlock.getLength()) {
                byte[] b = CompositeUsbTransport.super.receiveData();
                byteBuffer.put(b);
                currentDataLen += b.length;
                if (currentDataLen > dataBlock.getLength()) {
                    ESLog.w("EsCCIDUsbDevice", "[receive] current data length > expected data length");
                    break;
                } else if (b.length != maxPktSize && currentDataLen != dataBlock.getLength()) {
                    ESLog.w("EsCCIDUsbDevice", "[receive] receiveData length < maxPacketSize, but currentDataLen != length");
                    break;
                }
            }
            return byteBuffer.array();
        }

        @Override
        public final Transport.ChannelType getKind() {
            return Transport.ChannelType.CCID;
        }

        @Override
        public final byte[] transceive(byte[] message) throws IOException {
            if (!outer.isConnected()) {
                throw new IOException("Not connected");
            }
            outer.claimInterface();
            // A null message sends nothing and only reads a reply, which still advances the
            // sequence.
            if (message != null) {
                OutgoingCommand dataBlock = new OutgoingCommand(OutgoingCommand.CommandType.CONTROL_TYPE, message.length, (byte) 0x00, sequence)
                        .setData(message);
                sendCommand(dataBlock);
            }
            byte[] resp = readResponse();
            outer.releaseInterface();
            return resp;
        }

        @Override
        public final void openChannel() throws IOException {
            // Passes 2 to the base class endpoint lookup, then sends the power-on command.
            outer.findEndpoints(2);
            powerOn((byte) 1);
        }

        @Override
        public final boolean isAvailable() {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                // Only the first CSCID interface with subclass 0 and at least two endpoints is
                // judged. It passes when every endpoint is bulk or interrupt and at least one is
                // bulk; any other endpoint type returns false without checking later interfaces.
                if (!(iface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID || iface.getInterfaceSubclass() != 0 || iface.getEndpointCount() < 2)) {
                    boolean hasEpBulk = false;
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        int type = iface.getEndpoint(j).getType();
                        if (type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            hasEpBulk = true;
                        } else if (type != UsbConstants.USB_ENDPOINT_XFER_INT) {
                            return false;
                        }
                    }
                    return hasEpBulk;
                }
            }
            return false;
        }

        @Override
        public final int getMode() {
            return UsbTransport.TransferType.control;
        }
    }

    /**
     * Exchanges 64-byte report packets of the form [0x21][seq][len][data], where bit 0x20 of the
     * sequence byte means more packets follow; reply payloads are gathered into a 4096-byte
     * buffer.
     */
    public final class GbHidHandler implements ProtocolHandler {
        private CompositeUsbTransport outer = CompositeUsbTransport.this;
        private final byte[] receiveBuffer = new byte[4096];
        private int receiveLength = 0;

        /**
         * Appends each packet's payload to receiveBuffer and keeps reading while the high nibble
         * of the sequence byte is exactly 0x20. Example: seq 0x21 continues and 0x02 stops.
         */
        private void readPacket(byte[] responseData) throws IOException {
            while (true) {
                // [0x21] [seq] [len] [data]
                if (responseData.length < 3) {
                    throw new IOException("Invalid packed data");
                }
                if (responseData[0] != 0x21) {
                    throw new IOException("Invalid packed data with wrong report getId");
                }

                byte seqbyte = responseData[1];
                // The length byte is signed, so values above 127 read as negative and are
                // rejected; it must also fit in this packet and in the space left in
                // receiveBuffer.
                int length = responseData[2];
                if (length < 0 || length > responseData.length - 3
                        || length > this.receiveBuffer.length - this.receiveLength) {
                    throw new IOException("Invalid packed data with wrong length");
                }
                if (length != 0) {
                    System.arraycopy(responseData, 3, this.receiveBuffer, this.receiveLength, length);
                    this.receiveLength += length;
                }

                if (32 != (seqbyte & 0xf0)) {
                    break;
                }

                responseData = outer.receiveData();
            }
        }

        @Override
        public final Transport.ChannelType getKind() {
            return Transport.ChannelType.GB_HID;
        }

        @Override
        public final byte[] transceive(byte[] command) throws IOException {
            outer.claimInterface();
            // Reset so the reply fills the shared buffer from its start.
            this.receiveLength = 0;
            List<byte[]> packets = new ArrayList<byte[]>();
            int remaining = command.length;
            int offset = 0;
            byte seq = 0;
            byte nextSeq = 0;
            // Packs 61 data bytes per packet; the sequence keeps its low four bits and gains 0x20
            // while more than 61 bytes remain. Example: 130 bytes give 61 with seq 0x20, 61 with
            // seq 0x21, then 8 with seq 0x02; exactly 61 bytes give one unflagged packet, and an
            // empty command gives none.
            while (remaining > 0) {
                byte[] packet = new byte[64];
                int dataLen;
                seq = (byte) (nextSeq & 0x0f);
                if (remaining > 61) {
                    seq = (byte) (seq | 0x20);
                    dataLen = 61;
                } else {
                    dataLen = remaining;
                }

                // [0x21] [seq] [len] [data]
                packet[0] = 0x21;
                packet[1] = seq;
                packet[2] = (byte) dataLen;
                System.arraycopy(command, offset, packet, 3, dataLen);
                packets.add(packet);

                nextSeq = (byte) (seq + 1);
                // offset advances a full 61 even on the last packet; the loop still ends there
                // because remaining reaches 0.
                offset += 61;
                remaining -= dataLen;
            }

            for (byte[] packet : packets) {
                // Flagged packets are only sent; the unflagged last packet goes through the base
                // class transceive, whose result is taken as the first reply packet.
                if ((packet[1] & 0x20) == 32) {
                    outer.sendData(packet);
                } else {
                    byte[] response = CompositeUsbTransport.super.transceive(packet);
                    // 0x21C3: device is busy, poll until the real response arrives
                    if (BytesUtil.bytesToInt(response[0], response[1]) == 0x21C3) {
                        // The listener is told once per call, then receiveData is polled every 200
                        // ms until the first two bytes no longer form 0x21C3.
                        boolean hasWaited = false;
                        do {
                            if (outer.waitListener != null && !hasWaited) {
                                outer.waitListener.onWait();
                                hasWaited = true;
                            }

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            response = outer.receiveData();
                        } while (BytesUtil.bytesToInt(response[0], response[1]) == 0x21C3);
                    }
                    readPacket(response);
                }
            }

            outer.releaseInterface();

            // Copies only the collected bytes out of the shared buffer; when no packet was sent,
            // the result is an empty array.
            return Arrays.copyOf(this.receiveBuffer, this.receiveLength);
        }

        @Override
        public final void openChannel() throws IOException {
            // Passes 0 to the base class endpoint lookup; no handshake is sent.
            outer.findEndpoints(0);
        }

        @Override
        public final boolean isAvailable() {
            // True when some HID interface with protocol 1 and at least one endpoint has a control
            // or interrupt endpoint.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (!(iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID || iface.getInterfaceProtocol() != 1 || iface.getEndpointCount() <= 0)) {
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        int type = iface.getEndpoint(j).getType();
                        if (type == UsbConstants.USB_ENDPOINT_XFER_CONTROL || type == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public final int getMode() {
            return UsbTransport.TransferType.bulk;
        }
    }

    /**
     * switchProtocol relies on this contract: isAvailable probes the device, getMode feeds
     * setTransferType, openChannel runs before transceive, and getKind identifies the handler.
     */
    public interface ProtocolHandler {
        Transport.ChannelType getKind();

        byte[] transceive(byte[] command) throws IOException;

        void openChannel() throws IOException;

        boolean isAvailable();

        int getMode();
    }

    /**
     * Called synchronously inside a handler's transceive when the device reports that it is
     * waiting, at most once per exchange.
     */
    public interface WaitListener {
        void onWait();
    }

    public CompositeUsbTransport(Context context, UsbDevice device) {
        super(context, device);
        // Set in the constructor, before any handler claims the interface.
        setClaimMode(ClaimMode.claimReserved);
    }

    public final void switchProtocol(Transport.ChannelType kind) throws IOException, ESException {
        // Asking for the kind already active does nothing, so the channel is not reopened.
        if (this.currentHandler == null || this.currentHandler.getKind() != kind) {
            // Availability is probed again on every switch by building all three handlers.
            List<Transport.ChannelType> usbChannels = getSupportedProtocols();
            if (usbChannels.contains(kind)) {
                if (kind == Transport.ChannelType.GB_HID) {
                    this.currentHandler = new GbHidHandler();
                } else if (kind == Transport.ChannelType.FIDO_HID) {
                    this.currentHandler = new FidoHidHandler();
                } else if (kind == Transport.ChannelType.CCID) {
                    this.currentHandler = new CcidHandler();
                }
                // The transfer type is set before openChannel, so the handshake already runs in
                // the handler's mode.
                setTransferType(currentHandler.getMode());
                this.currentHandler.openChannel();
                ESLog.i("CompositeUSBTransport", "switch to protocol:" + this.currentHandler.getKind());
                return;
            }
            // Thrown when no interface of the device passes the requested handler's isAvailable
            // check.
            throw new ESException(ESException.UNSUPPORTED_OPERATION);
        }
    }

    public final void setListener(WaitListener listener) {
        this.waitListener = listener;
    }

    @Override
    public final byte[] transceive(byte[] message) throws IOException {
        return this.currentHandler.transceive(message);
    }

    @Override
    public final Transport.ChannelType getChannelType() {
        return this.currentHandler.getKind();
    }

    public final List<Transport.ChannelType> getSupportedProtocols() {
        List<Transport.ChannelType> usbChannels = new ArrayList<Transport.ChannelType>();
        // These fresh handlers only read interface descriptors; the list holds GB_HID, FIDO_HID
        // and CCID in that order, for those present.
        for (ProtocolHandler handler : new ProtocolHandler[]{new GbHidHandler(), new FidoHidHandler(), new CcidHandler()}) {
            if (handler.isAvailable()) {
                usbChannels.add(handler.getKind());
            }
        }
        return usbChannels;
    }
}
