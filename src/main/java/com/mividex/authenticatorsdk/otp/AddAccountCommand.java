/*
 * Builds the command that stores one OTP account on the device. create turns ESOTPData into bytes
 * and decodes the Base32 secret; the private constructor then sets the header and packs the data
 * field. The field holds type, algorithm, two-byte period, digits and press flag, then issuer,
 * account and secret, each with a one-byte length prefix.
 */
package com.mividex.authenticatorsdk.otp;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.authenticatorsdk.util.Base32;
import com.mividex.authenticatorsdk.util.BytesUtil;

/**
 * <p>
 * AddAccountCommand class.
 * </p>
 */
public final class AddAccountCommand extends OtpCommand {

    private byte type;
    private byte algorithm;
    private int period;
    private byte digits;
    private byte needPress;
    private byte issuerLength;
    private byte[] issuer;
    private byte accountLength;
    private byte[] account;
    private byte secretLength;
    private byte[] secret;

    private AddAccountCommand(byte type, byte algorithm, int period, byte digits, byte needPress,
                              byte[] issuer, byte[] account, byte[] secret) {
        super();
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = 0x05;
        p2 = 0x02;
        this.type = type;
        this.algorithm = algorithm;
        this.period = period;
        this.digits = digits;
        this.needPress = needPress;
        // A null issuer gives length 0 and no issuer bytes. Each length is kept in one byte, and
        // account and secret must not be null.
        this.issuerLength = issuer == null ? 0 : (byte) issuer.length;
        this.issuer = issuer;
        this.accountLength = (byte) account.length;
        this.account = account;
        this.secretLength = (byte) secret.length;
        this.secret = secret;

        // With a 5-byte issuer, a 3-byte account and a 10-byte secret, the size is 6+1+5+1+3+1+10
        // = 27 bytes.
        byte[] dataField = new byte[1 + 1 + 2 + 1 + 1   // Type,Alg,Period,Digits,Need Press
                + 1 + issuerLength                      // Issuer
                + 1 + accountLength                     // Account
                + 1 + secretLength];                    // Secret

        int index;
        dataField[0] = type;
        dataField[1] = algorithm;
        byte[] intBytes = BytesUtil.intToByteArray(period);
        // Only bytes 2 and 3 of the four converted period bytes are sent, at offsets 2 and 3.
        System.arraycopy(intBytes, 2, dataField, 2, 2);
        dataField[4] = this.digits;
        dataField[5] = this.needPress;
        index = 6;
        dataField[index++] = this.issuerLength;
        if (issuerLength != 0) System.arraycopy(this.issuer, 0, dataField, index, issuerLength);
        // The index moves past the issuer bytes to write the account length, and the pre-increment
        // then steps past that length byte. The secret below follows the same pattern.
        dataField[index += this.issuerLength] = accountLength;
        System.arraycopy(this.account, 0, dataField, ++index, accountLength);
        dataField[index += this.accountLength] = secretLength;
        System.arraycopy(this.secret, 0, dataField, ++index, secretLength);

        setData(dataField);
    }

    /**
     * <p>
     * create.
     * </p>
     *
     * @param data   a {@link ESOTPData} object.
     * @param needPress whether the account needs a press.
     * @return a {@link AddAccountCommand} object.
     * @throws ESException if the secret is not valid Base32.
     */
    public static AddAccountCommand create(ESOTPData data, boolean needPress) throws ESException {
        // The press flag is sent as 1 or 0. The key bytes come from data.getSecret().
        byte type = data.getType().value;
        byte algorithm = data.getAlgorithm().value;
        // HOTP sends a fixed period of 1. Other types send their period in the two-byte field.
        int period = data.getType() == ESOTPType.HOTP ? 1 : data.getPeriod();
        byte digits = (byte) data.getDigits();
        // The issuer and account text become bytes in the platform default charset.
        byte[] issuer = data.getIssuer() == null ? null : data.getIssuer().getBytes();
        byte[] account = data.getAccount().getBytes();
        byte[] key;
        try {
            // A secret that fails Base32 decoding is reported as an ESException with
            // INVALID_PARAMETER.
            key = Base32.decode(data.getSecret());
        } catch (Base32.DecodingException e) {
            e.printStackTrace();
            throw new ESException(ESException.INVALID_PARAMETER, "Invalid secret in Base32 format");
        }
        return new AddAccountCommand(type, algorithm, period, digits, needPress ? (byte) 1 : 0,
                issuer, account, key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean expectsResponse() {
        // Unlike the other OTP commands here, adding an account expects a response.
        return true;
    }
}
