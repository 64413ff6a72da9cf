package com.mividex.authenticatorsdk.otp;

public final class SetKeyCommand extends OtpCommand {

    private byte[] issuer;
    private byte issuerLength;
    private byte[] account;
    private byte accountLength;


    /**
     * Builds the data field from an optional issuer and the account name.
     *
     * @param issuer  issuer, may be null.
     * @param account account name.
     */
    public SetKeyCommand(byte[] issuer, byte[] account) {
        super();
        cla = (byte) 0x80;
        ins = (byte) 0xC5;
        p1 = 0x05;
        p2 = (byte) 0x02;
        this.issuer = issuer;
        // A null issuer gives length 0 and no issuer bytes. The account must not be null.
        this.issuerLength = this.issuer == null ? 0 : (byte) this.issuer.length;
        this.account = account;
        this.accountLength = (byte) this.account.length;

        // The size is 6 + issuer + account + 3, with the two lengths written from offset 6 onward.
        // Offsets 0-5 and the last byte stay zero: an issuer of 4 and an account of 16 give 29
        // bytes with 28 written.
        byte[] setKeyDataField = new byte[6 + this.issuerLength + this.accountLength + 3];
        int index = 6;
        setKeyDataField[index++] = this.issuerLength;
        if(this.issuerLength != 0)System.arraycopy(issuer, 0, setKeyDataField, index, this.issuerLength);
        setKeyDataField[index += this.issuerLength] = this.accountLength;
        System.arraycopy(this.account, 0, setKeyDataField, ++index, this.accountLength);

        setData(setKeyDataField);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean expectsResponse() {
        return true;
    }
}
