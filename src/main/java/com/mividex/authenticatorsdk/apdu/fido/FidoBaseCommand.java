/*
 * Base for the FIDO command classes: each command is named FIDO and reported as not secure. The
 * single-Object constructor forwards null as the argument, and the varargs one forwards its
 * arguments.
 */
package com.mividex.authenticatorsdk.apdu.fido;

import com.mividex.authenticatorsdk.apdu.FidoCommand;

abstract class FidoBaseCommand extends FidoCommand {

    public FidoBaseCommand(byte cla, byte ins, byte p1, byte p2, byte cmd, Object params) {
        super(cla, ins, p1, p2, cmd, (Object) null);
    }

    public FidoBaseCommand(byte cla, byte ins, byte p1, byte p2, byte cmd, Object... params) {
        super(cla, ins, p1, p2, cmd, params);
    }

    @Override
    public String getName() {
        return "FIDO";
    }

    @Override
    public boolean isSecure() {
        return false;
    }

}
