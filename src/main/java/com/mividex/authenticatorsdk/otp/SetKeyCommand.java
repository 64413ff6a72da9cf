package com.mividex.authenticatorsdk.otp;

public final class SetKeyCommand extends OtpCommand {

    private byte[] keyId;
    private byte keyIdLength;
    private byte[] payload;
    private byte payloadLength;


    /**
     * Builds the data field from an optional key id and the key bytes.
     *
     * @param id  key id, may be null.
     * @param key key bytes.
     */
    public SetKeyCommand(byte[] id, byte[] key) {
        super();
        cla = -128;
        ins = -59;
        p1 = 0x05;
        p2 = (byte) 0x02;
        this.keyId = id;
        // A null id gives length 0 and no id bytes. The key must not be null.
        this.keyIdLength = this.keyId == null ? 0 : (byte) this.keyId.length;
        this.payload = key;
        this.payloadLength = (byte) this.payload.length;

        // The size is 6 + id + key + 3, with the two lengths written from offset 6 onward. Offsets
        // 0-5 and the last byte stay zero: an id of 4 and a key of 16 give 29 bytes with 28
        // written.
        byte[] setKeyDataField = new byte[6 + this.keyIdLength + this.payloadLength + 3];
        int index = 6;
        setKeyDataField[index++] = this.keyIdLength;
        if(this.keyIdLength != 0)System.arraycopy(keyId, 0, setKeyDataField, index, this.keyIdLength);
        setKeyDataField[index += this.keyIdLength] = this.payloadLength;
        System.arraycopy(this.payload, 0, setKeyDataField, ++index, this.payloadLength);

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
