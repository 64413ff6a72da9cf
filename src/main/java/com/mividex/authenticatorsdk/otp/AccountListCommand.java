package com.mividex.authenticatorsdk.otp;

import com.mividex.authenticatorsdk.ESOTPAccount;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.HashAlgorithm;
import com.mividex.authenticatorsdk.apdu.ApduBytesSource;
import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.util.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * command class is used to get OTP account(s) info or token(s). This
 * class is used to parse OTP account(s) info or token(s).
 */
public final class AccountListCommand extends OtpCommand implements ApduBytesSource {

    /**
     * Types of account(s) info or token(s) that can be accessed.
     */
    public static final class InfoType {
        protected InfoType() {
        }

        /**
         * Get information and tokens.
         */
        public static final int infoWithToken = 1;

        /**
         * Get information only.
         */
        public static final int onlyInfo = 2;

        /**
         * Get tokens only.
         */
        public static final int onlyToken = 3;

        private static final int[] types = {infoWithToken, onlyInfo, onlyToken};

        /**
         * Returns a copy, so callers cannot change the stored table.
         */
        public static int[] values() {
            return types.clone();
        }
    }

    /**
     * Modes of pressing that can be accessed.
     */
    public static final class PressMode {
        protected PressMode() {
        }

        public static final int defaultMode = 1;

        public static final int allMode = 2;

        public static final int needPress = 3;

        public static final int noNeedPress = 4;

        private static final int[] modes = {defaultMode, allMode, needPress, noNeedPress};

        public static int[] values() {
            return modes.clone();
        }
    }

    private int infoType;
    private int pressMode;
    private byte[] timeStamp;

    private byte issuerLength;
    private byte[] issuer;
    private byte accountLength;
    private byte[] account;

    private byte commandCode;

    /**
     * Creates a command to get account info with tokens or account tokens.
     *
     * @param infoType type of account info or tokens.
     * @param pressMode specifies whether press is needed.
     * @param timeStampSec a timestamp used to calc OTP tokens.
     * @throws java.lang.IllegalArgumentException if specified timeStampSec is null or not 8 bytes long.
     */
    public AccountListCommand(int infoType, int pressMode, byte[] timeStampSec) {
        // The timestamp must be exactly 8 bytes; it is copied whole into the payload after the
        // command code.
        if(timeStampSec == null || timeStampSec.length != 8)
            throw new IllegalArgumentException("wrong timeStampSec");
        setHeader();
        this.infoType = infoType;
        this.pressMode = pressMode;
        this.timeStamp = timeStampSec;
        resolveCommandCode();
        buildPayload();
        enableLongLength();
    }

    /**
     * Creates a command to get account tokens with additional information.
     *
     * @param infoType  type of account info or tokens.
     * @param issuer    issuer of the account that wishes to get tokens, may be null.
     * @param account   account name sent after the issuer, must not be null.
     * @param timeStampSec a timestamp used to calc OTP tokens.
     * @throws java.lang.IllegalArgumentException if account is null or timeStampSec is null or not 8 bytes long.
     */
    public AccountListCommand(int infoType, byte[] issuer, byte[] account, byte[] timeStampSec) {
        if(account == null || timeStampSec == null || timeStampSec.length != 8)
            throw new IllegalArgumentException("account is null or wrong timeStampSec");
        setHeader();
        this.infoType = infoType;
        this.issuerLength = issuer == null ? 0 : (byte) issuer.length;
        this.issuer = issuer;
        this.account = account;
        this.accountLength = (byte) account.length;
        this.timeStamp = timeStampSec;
        // Always noNeedPress here, so infoWithToken resolves to code 0x01 and onlyToken to 0x02.
        this.pressMode = PressMode.noNeedPress;
        resolveCommandCode();
        buildPayload();
        enableLongLength();
    }

    private void setHeader() {
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = 0x05;
        p2 = 0x00;
    }

    /**
     * Codes 0x01 and 0x02 send the code, the 8-byte timestamp, then issuer and account, each with a
     * one-byte length prefix. For example, a 5-byte issuer and a 3-byte account give 1+8+1+5+1+3 =
     * 19 bytes. Code 0x03 sends only the code and the timestamp, which is 9 bytes.
     */
    private void buildPayload() {
        byte[] payload = null;
        int index = 0;
        switch (this.commandCode) {
            case 0x01:
            case 0x02:
                payload = new byte[1 + 8 + 1 + issuerLength + 1 + accountLength];
                payload[index] = this.commandCode;
                System.arraycopy(timeStamp, 0, payload, ++index, timeStamp.length);
                // index is 9 here, right after the timestamp.
                payload[index += timeStamp.length] = this.issuerLength;
                index++;
                if (issuerLength != 0) System.arraycopy(issuer, 0, payload, index, issuerLength);
                payload[index += issuerLength] = this.accountLength;
                if (accountLength != 0) System.arraycopy(account, 0, payload, ++index, accountLength);
                break;
            case 0x03:
                payload = new byte[1 + 8];
                payload[index] = this.commandCode;
                System.arraycopy(timeStamp, 0, payload, ++index, timeStamp.length);
                break;
            default:
                break;
        }
        setData(payload);
    }

    private void resolveCommandCode() {
        // The constants are used minus 1 as array indexes, so values outside 1..3 or 1..4 throw
        // ArrayIndexOutOfBoundsException. After mapping, only infoWithToken+noNeedPress (0x01),
        // infoWithToken+defaultMode (0x03) and onlyToken+noNeedPress (0x02) resolve. Every other
        // pair, and onlyInfo, throws.
        switch (ModeMapping.infoTypeMap[infoType - 1]) {
            case 1:
                switch (ModeMapping.pressModeMap[pressMode - 1]) {
                    case 1:
                        this.commandCode = 0x01;
                        break;
                    case 2:
                        this.commandCode = 0x03;
                        break;
                    case 3:
                        throw new IllegalArgumentException("Unsupported(InfoWithToken|NeedPress)");
                    case 4:
                        throw new IllegalArgumentException("Unsupported(InfoWithToken|NoNeedPress)");
                    default:
                        break;
                }
                break;
            case 2:
                throw new IllegalArgumentException("Unsupported(OnlyInfo)");
            case 3:
                switch (ModeMapping.pressModeMap[pressMode - 1]) {
                    case 1:
                        this.commandCode = 0x02;
                        break;
                    case 2:
                        throw new IllegalArgumentException("Unsupported(OnlyToken|All)");
                    case 3:
                        throw new IllegalArgumentException("Unsupported(OnlyToken|NeedPress)");
                    case 4:
                        throw new IllegalArgumentException("Unsupported(OnlyToken|NoNeedPress)");
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the timestamp of this command.
     *
     * @return the timestamp bytes.
     */
    @Override
    public final byte[] toApduBytes() {
        // Returns the caller's timestamp array itself, not a copy, and not the encoded command.
        return timeStamp;
    }

    /**
     * Parses account list. Should only be used to parse response of get account info.
     *
     * @param response A response.
     * @return A list of accounts.
     */
    public final List<ESOTPAccount> parseAccounts(ApduResponse response) {
        // A null response gives an empty list.
        if(this.infoType == InfoType.onlyToken)
            throw new UnsupportedOperationException("Can not parse response to account list");
        List<ESOTPAccount> accountList = new ArrayList<>();
        if(response == null)return accountList;
        byte[] data = response.getData();
        int index = 0;
        while (index < data.length) {
            // Each entry starts with 6 fixed bytes: type, algorithm, 2-byte period, digits and
            // press flag. A shorter tail ends parsing and keeps the entries already read.
            if (data.length - index < 6) break;
            ESOTPType otpType = ESOTPType.getFromValue(data[index++]);
            HashAlgorithm alg = HashAlgorithm.getFromValue(data[index++]);
            byte[] intArr = new byte[2];
            System.arraycopy(data, index, intArr, 0, intArr.length);
            int period = BytesUtil.byteArrayToInt(intArr);
            index += intArr.length;
            byte digits = data[index++];
            boolean pressNeed = data[index++] == 0x01;
            // The issuer comes before the account name, in the order AddAccountCommand sends
            // them. If a field runs past the end, the partial entry is dropped.
            int end = fieldEnd(data, index);
            if (end < 0) break;
            byte[] issuer = Arrays.copyOfRange(data, index + 1, end);
            index = end;
            end = fieldEnd(data, index);
            if (end < 0) break;
            byte[] accountName = Arrays.copyOfRange(data, index + 1, end);
            index = end;
            byte[] token = null;
            // Whether a token field follows must match what the response holds. Otherwise every
            // later entry is read from the wrong offset.
            if (this.infoType == InfoType.infoWithToken && otpType != ESOTPType.HOTP
                    && (!pressNeed ||this.pressMode == PressMode.noNeedPress)) {
                // A length-prefixed token follows the account entry
                end = fieldEnd(data, index);
                if (end < 0) break;
                // A zero-length token leaves token null.
                if (end - index > 1) {
                    token = Arrays.copyOfRange(data, index + 1, end);
                }
                index = end;
            }
            // new String(byte[]) decodes with the platform default charset.
            ESOTPAccount account = new ESOTPAccount(
                    new String(accountName),
                    new String(issuer),
                    token == null ? null : new String(token),
                    alg, digits, period, otpType, pressNeed);
            accountList.add(account);
        }
        return accountList;
    }

    /**
     * Parses tokens. Should only be used to parse response of get account tokens.
     *
     * @param response A response.
     * @return An array of tokens.
     */
    public final List<String> parseTokens(ApduResponse response) {
        if(this.infoType == InfoType.onlyInfo)
            throw new UnsupportedOperationException("Can not parse response to token list");
        List<String> tokens = new ArrayList<>();
        if(response == null)return tokens;
        byte[] data = response.getData();
        int index = 0;
        // The data is a run of length-prefixed tokens.
        while (index < data.length) {
            int end = fieldEnd(data, index);
            if (end < 0) break;
            byte[] tokenBytes = Arrays.copyOfRange(data, index + 1, end);
            index = end;
            // Empty entries are skipped
            if (tokenBytes.length != 0) tokens.add(new String(tokenBytes));
        }
        return tokens;
    }

    /**
     * Returns the index just past the field whose length byte sits at index, or -1 if index is out
     * of range or the field overruns the data. The length is read unsigned (0-255): a length of 3
     * at index 10 gives end 14, with the value at 11-13.
     */
    private static int fieldEnd(byte[] data, int index) {
        if (index < 0 || index >= data.length) return -1;
        int end = index + 1 + (data[index] & 0xFF);
        return end > data.length ? -1 : end;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean expectsResponse() {
        return false;
    }
}
