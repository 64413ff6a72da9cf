/*
 * Wraps an integer status code in a checked exception that can only be built through fromCode.
 */
package com.mividex.authenticatorsdk.ctap;

public final class CtapException extends Exception {
    private final int code;

    private CtapException(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Only the seven listed codes produce an exception, and every other code returns null, so
     * callers must check the result before throwing it.
     */
    public static CtapException fromCode(int code) {
        switch (code) {
            case 48:
            case 49:
            case 50:
            case 52:
            case 55:
            case 44:
            case 23:
                return new CtapException(code);
            default:
                return null;
        }
    }
}
