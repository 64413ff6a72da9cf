/*
 * Parsed form of a CCID reply header plus the data bytes that followed it in the first packet.
 * CcidHandler.readResponse checks its message type and status and reads the declared length to
 * collect the rest of the payload.
 */
package com.mividex.authenticatorsdk.transport.usb;

import com.mividex.authenticatorsdk.util.BytesUtil;

final class RdrToPcDataBlock {
  private byte messageType;
  private int length;
  private byte slot;
  private byte sequence;
  private final byte status;
  private final byte error;
  private final byte chainParameter;
  private final byte[] data;

  /**
   * Parameter order matches the header byte order: type, 4-byte length, slot, sequence, status,
   * error, chain parameter.
   */
  public RdrToPcDataBlock(byte messageType, int length, byte slot, byte sequence, byte status, byte error, byte chainParameter, byte[] data) {
    this.messageType = messageType;
    this.length = length;
    this.slot = slot;
    this.sequence = sequence;
    this.status = status;
    this.error = error;
    this.chainParameter = chainParameter;
    this.data = data;
  }

  public final byte getMessageType() {
    return this.messageType;
  }

  public final int getLength() {
    return this.length;
  }

  public final byte getStatus() {
    return this.status;
  }

  public final byte[] getData() {
    return this.data;
  }

  @Override
  public final String toString() {
    return "RDRtoPCDataBlock{messageType=" + this.messageType + ", length=" + this.length + ", slot=" + this.slot + ", seq=" + this.sequence + ", status=" + this.status + ", error=" + this.error + ", chainParameter=" + this.chainParameter + ", data=" + BytesUtil.bytesToHexString(this.data) + "}";
  }
}
