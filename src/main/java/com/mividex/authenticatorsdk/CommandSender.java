/*
 * Sends APDU commands over the current transport, choosing FIDO HID framing or plain smart-card
 * framing from the transport's channel type. transmit checks the connection and routes the
 * command. For a command that expects a response, its data is first encrypted through a
 * SecureSession, which may itself call transmit back to run its key agreement. Replies are wrapped
 * as ApduResponse or CborResponse, and chained replies for ApduBytesSource commands are gathered
 * by resending a follow-up command until no more data is flagged. setTransport must run before
 * transmit, and it also replaces the secure session.
 */
package com.mividex.authenticatorsdk;

import com.mividex.authenticatorsdk.apdu.ApduBytesSource;
import com.mividex.authenticatorsdk.apdu.ApduCommand;
import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.CborResponse;
import com.mividex.authenticatorsdk.apdu.fido.StringCommand;
import com.mividex.authenticatorsdk.otp.RawCommand;
import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.authenticatorsdk.util.ESLog;
import com.mividex.authenticatorsdk.util.ResponseBuffer;

import java.io.IOException;
import java.util.Locale;

final class CommandSender implements ApduTransmitter {
    private static final String TAG = "CommandSender";
    private Transport transport;
    /**
     * Non-null whenever transport is, because setTransport assigns both together.
     */
    private SecureSession secureSession;

    @Override
    public final ApduResponse transmit(ApduCommand command) throws ESException {
        // Checked before any framing or encryption, so a missing or closed transport yields
        // COMMUNICATION_ERROR without starting a key agreement.
        if (transport == null || !transport.isConnected()) {
            throw new ESException(ESException.COMMUNICATION_ERROR);
        }
        if (transport.getChannelType() == Transport.ChannelType.FIDO_HID) {
            return sendFidoHidCommand(command);
        } else {
            return sendSmartCardCommand(command);
        }
    }

    @Override
    public final Transport.ChannelType getTransport() {
        // With no transport yet, callers see CCID and so take the smart-card view of the channel.
        if (transport == null) {
            return Transport.ChannelType.CCID;
        }
        return transport.getChannelType();
    }

    final void setTransport(Transport transport) {
        this.transport = transport;
        // A fresh session drops any earlier shared key, so the first response-expecting command on
        // the new transport runs a new key agreement.
        secureSession = new SecureSession(this);
    }

    private ApduResponse sendFidoHidCommand(ApduCommand command) throws ESException {
        try {
            // Captured before encryptCommand replaces the data, and logged only on the branch that
            // does not encrypt.
            String cmd = command.getEncodedHex();
            if (command.expectsResponse()) {
                // Changes the command's data in place, so the framing below already sees the
                // public key and ciphertext.
                encryptCommand(command);
                ESLog.i(TAG, "[sendFidoHidCommand] send cmd: " + "(" + command.getClass().getSimpleName() + ")");
                ESLog.i(TAG, "[sendFidoHidCommand] after encrypt: " + command.getEncodedHex());
            } else {
                ESLog.i(TAG, "[sendFidoHidCommand] send cmd: " + "(" + command.getClass().getSimpleName() + ")" + cmd);
            }
            byte[] bytes;
            // Secure commands send their whole encoded APDU behind a 0xC1 byte, while the others
            // send only their data field behind a 0x90 byte; both add exactly one byte.
            if (command.isSecure()) {
                byte[] encoded = command.getEncoded();
                bytes = new byte[encoded.length + 1];
                bytes[0] = (byte) 0xC1;
                System.arraycopy(encoded, 0, bytes, 1, encoded.length);
            } else {
                byte[] dataBytes = command.getData();
                bytes = new byte[dataBytes.length + 1];
                bytes[0] = (byte) 0x90;
                System.arraycopy(dataBytes, 0, bytes, 1, dataBytes.length);
            }
            byte[] response = transport.transceive(bytes);
            ApduResponse apduResponse;
            if (command.isSecure()) {
                apduResponse = new ApduResponse(response);
            } else {
                // The reply on this path carries no status word, so a fixed 90 00 is supplied and
                // the whole reply serves as both data and raw bytes.
                apduResponse = new CborResponse(new byte[]{(byte) 0x90, 0x00}, response, response);
            }
            ESLog.i(TAG, "[sendFidoHidCommand] receive result: " + "(" + command.getClass().getSimpleName() + ")" + apduResponse.getRawHex());
            if (command instanceof ApduBytesSource) {
                fetchFidoChainedResponse((ApduBytesSource) command, apduResponse);
            }
            logResponse(apduResponse.getRawHex());
            return apduResponse;
        } catch (IOException e) {
            throw new ESException(ESException.COMMUNICATION_ERROR, e.getMessage());
        } catch (IllegalArgumentException e) {
            ESLog.i(TAG, "Catch IllegalArgumentException:" + e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED, e.getMessage());
        }
    }

    private static void logResponse(String response) {
        // Long hex is split into 2000-character parts, because a single log line may be cut short.
        // A 4500-character string logs as part1 (0 to 2000), part2 (2000 to 4000) and part3 (4000
        // to 4500). A string of exactly 2000 characters is logged whole.
        if (response.length() > 2000) {
            int needToShow = response.length();
            int count = 1;
            while (needToShow > 0) {
                int addLength = needToShow < 2000
                        ? needToShow
                        : 2000;
                ESLog.i(TAG, String.format(Locale.getDefault(), "response(part%d)：%s",
                        count,
                        response.substring((count - 1) * 2000, (count - 1) * 2000 + addLength)));
                needToShow -= addLength;
                count++;
            }
        } else {
            ESLog.i(TAG, "Complete response: " + response);
        }
    }

    /**
     * Collects a chained reply into one response. Each round checks whether the latest chunk flags
     * more data; if it does, the chunk's data is kept and the same follow-up command is sent
     * again. For chunks A and B that flag more and a final chunk C with status S, the raw bytes
     * end up as A, B, C data followed by S.
     */
    private void fetchFidoChainedResponse(ApduBytesSource command, ApduResponse response) throws IOException {
        byte[] data = response.getRaw();
        ResponseBuffer responseBuffer = new ResponseBuffer();
        // Built once from the original command's bytes, with long length enabled, and resent
        // unchanged every round.
        RawCommand getResponseCmd = new RawCommand(command.toApduBytes());
        getResponseCmd.enableLongLength();
        while (true) {
            boolean hasMore = ResponseBuffer.hasMoreData(data);
            // Set before the break so that, after the loop, response holds the last chunk and its
            // status word.
            response.setRaw(data);
            if (!hasMore)
                break;
            responseBuffer.append(response.getData());
            ESLog.i(TAG, "[More] send command: " + getResponseCmd.getEncodedHex());
            byte[] bytes;
            // Uses the same one-byte prefix framing as sendFidoHidCommand.
            if (getResponseCmd.isSecure()) {
                byte[] encoded = getResponseCmd.getEncoded();
                bytes = new byte[encoded.length + 1];
                bytes[0] = (byte) 0xC1;
                System.arraycopy(encoded, 0, bytes, 1, encoded.length);
            } else {
                byte[] dataBytes = getResponseCmd.getData();
                bytes = new byte[dataBytes.length + 1];
                bytes[0] = (byte) 0x90;
                System.arraycopy(dataBytes, 0, bytes, 1, dataBytes.length);
            }
            data = transport.transceive(bytes);
            ESLog.i(TAG, "[More] receive result: " + BytesUtil.bytesToHexString(data));
        }
        // The last chunk's data is added here, because the loop leaves before appending it.
        responseBuffer.append(response.getData());
        byte[] dataBuf = responseBuffer.toByteArray();
        byte[] sw = response.getSw();
        byte[] all = new byte[dataBuf.length + sw.length];
        System.arraycopy(dataBuf, 0, all, 0, dataBuf.length);
        System.arraycopy(sw, 0, all, dataBuf.length, sw.length);
        response.setRaw(all);
    }

    private ApduResponse sendSmartCardCommand(ApduCommand command) throws ESException {
        try {
            String cmd = command.getEncodedHex();
            if (command.expectsResponse()) {
                encryptCommand(command);
                ESLog.i(TAG, "[sendSmartCardCommand] send cmd: " + "(" + command.getClass().getSimpleName() + ")");
                ESLog.i(TAG, "[sendSmartCardCommand] after encrypt: " + command.getEncodedHex());
            } else {
                ESLog.i(TAG, "[sendSmartCardCommand] send cmd: " + "(" + command.getClass().getSimpleName() + ")" + cmd);
            }
            // On this channel the encoded APDU goes out without a prefix byte.
            byte[] response = transport.transceive(command.getEncoded());

            ApduResponse apduResponse;
            if (command.isFidoMode()) {
                apduResponse = new CborResponse(response);
            } else {
                apduResponse = new ApduResponse(response);
            }
            ESLog.i(TAG, "[sendSmartCardCommand] receive result: " + "(" + command.getClass().getSimpleName() + ")" + apduResponse.getRawHex());
            if (command instanceof ApduBytesSource) {
                fetchSmartCardChainedResponse((ApduBytesSource) command, apduResponse);
            }
            logResponse(apduResponse.getRawHex());
            // status 0x61xx: more response bytes are available
            while (apduResponse.getSw()[0] == 0x61) {
                // Each follow-up goes back through transmit, so the connection check and routing
                // run again. The loop ends only once appendResponse leaves a status word whose
                // first byte is not 0x61.
                apduResponse.appendResponse(transmit(new StringCommand(command.getName())));
            }
            return apduResponse;
        } catch (IOException e) {
            throw new ESException(ESException.COMMUNICATION_ERROR, e.getMessage());
        } catch (IllegalArgumentException e) {
            ESLog.i(TAG, "Catch IllegalArgumentException:" + e.getMessage());
            throw new ESException(ESException.OPERATION_FAILED, e.getMessage());
        }
    }

    /**
     * Same gathering as fetchFidoChainedResponse, except that each follow-up is sent as its plain
     * encoded APDU.
     */
    private void fetchSmartCardChainedResponse(ApduBytesSource command, ApduResponse response) throws IOException {
        byte[] data = response.getRaw();
        ResponseBuffer responseBuffer = new ResponseBuffer();
        RawCommand getResponseCmd = new RawCommand(command.toApduBytes());
        getResponseCmd.enableLongLength();
        while (true) {
            boolean hasMore = ResponseBuffer.hasMoreData(data);
            response.setRaw(data);
            if (!hasMore)
                break;
            responseBuffer.append(response.getData());
            ESLog.i(TAG, "[More] send command: " + getResponseCmd.getEncodedHex());
            byte[] bytes = getResponseCmd.getEncoded();
            data = transport.transceive(bytes);

            ESLog.i(TAG, "[More] receive result: " + BytesUtil.bytesToHexString(data));
        }
        responseBuffer.append(response.getData());
        byte[] dataBuf = responseBuffer.toByteArray();
        byte[] sw = response.getSw();
        byte[] all = new byte[dataBuf.length + sw.length];
        System.arraycopy(dataBuf, 0, all, 0, dataBuf.length);
        System.arraycopy(sw, 0, all, dataBuf.length, sw.length);
        response.setRaw(all);
    }

    /**
     * encrypt must run before getPublicKey, because the first encrypt on a session is what creates
     * the key pair. Data of 20 bytes becomes 32 bytes of ciphertext, so the command carries 64 +
     * 32 = 96 bytes.
     */
    private void encryptCommand(ApduCommand apduCommand) throws ESException {
        // the session public key is sent ahead of the encrypted payload
        byte[] encrypt = secureSession.encrypt(apduCommand.getData());
        byte[] publicKey = secureSession.getPublicKey();
        byte[] bytesToSent = new byte[encrypt.length + publicKey.length];
        System.arraycopy(publicKey, 0, bytesToSent, 0, publicKey.length);
        System.arraycopy(encrypt, 0, bytesToSent, publicKey.length, encrypt.length);
        apduCommand.setData(bytesToSent);
    }
}
