/*
 * Holds one outgoing message before CcidHandler.sendCommand serializes it: message type, declared
 * payload length, parameter byte and data, set through chainable setters. The sequence field has
 * no getter, so the serializer writes the handler's own sequence.
 */
package com.mividex.authenticatorsdk.transport.usb;

final class OutgoingCommand {
  private byte messageType;
  private int length;
  private byte slot;
  private byte sequence;
  private byte parameter;
  private byte[] data;


  public OutgoingCommand(byte messageType, int length, byte slot, byte sequence) {
    this.messageType = messageType;
    this.length = length;
    this.slot = 0;
    this.sequence = sequence;
  }

  public final byte getMessageType() {
    return this.messageType;
  }

  public final OutgoingCommand setParameter(byte parameter) {
    this.parameter = parameter;
    return this;
  }

  public final OutgoingCommand setData(byte[] data) {
    this.data = data;
    return this;
  }

  public static final class CommandType {
    public static byte DATA_BLOCK_TYPE = 0x62;
    public static byte CONTROL_TYPE = 0x6f;
  }

  /**
   * Used both as the header length and to size the send buffer, so it must match the data length
   * for CONTROL_TYPE.
   */
  public final int getLength() {
    return this.length;
  }

  public final byte getParameter() {
    return this.parameter;
  }

  public final byte[] getData() {
    return data;
  }

}
