/*
 * Checked exception that carries an integer code from ESFIDOKey.ErrorCode, with a message built
 * from that code unless the caller supplies one.
 */
package com.mividex.authenticatorsdk;

public class ESException extends Exception implements ESFIDOKey.ErrorCode {
    private int errorCode;

    public ESException(int errorCode) {
        super(getDefaultMessage(errorCode));
        this.errorCode = errorCode;
    }

    /**
     * The supplied text replaces the default message; the code is still kept for getErrorCode.
     */
    public ESException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    private static String getDefaultMessage(int errorCode) {
        String message;
        // The PIN flag is tested before the switch, so any code with bit 0x1000 set takes this
        // branch. Its low four bits are read as retries: 0x1003 gives "Invalid PIN, retries:3",
        // and 0x1000 gives "PIN Locked".
        if ((errorCode & PIN_INVALID) == PIN_INVALID) {
            int retries = errorCode & 0xF;
            if (retries == 0) {
                message = "PIN Locked";
            } else {
                message = "Invalid PIN, retries:" + retries;
            }
        } else {
            switch (errorCode) {
                // ESException implements ErrorCode, so these constants need no qualifier.
                case OPERATION_FAILED:
                    message = "Operation failed";
                    break;

                case INVALID_PARAMETER:
                    message = "Invalid parameter!";
                    break;

                case COMMUNICATION_ERROR:
                    message = "Communication error!";
                    break;

                case REQUIRE_POWER_CYCLE:
                    message = "Requires power cycle to reset";
                    break;

                case UNSUPPORTED_OPERATION:
                    message = "This operation is not supported";
                    break;

                case PIN_TOO_SIMPLE:
                    message = "PIN is too simple";
                    break;

                // Codes with no known meaning get an empty message rather than null.
                default:
                    message = "";
                    break;
            }
        }
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
