package com.mividex.authenticatorsdk.apdu;

import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.util.ESLog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Data is one sub-command byte followed by the CBOR encoding of the parameters. fidoMode is set.
 */
public abstract class FidoCommand extends ApduCommand {

    /**
     * the APDU constructor
     *
     * @param cla   class
     * @param ins   instruction
     * @param p1    param1
     * @param p2    param2
     * @param cmd   fido sub-command
     * @param params encode the object array to cbor
     */
    public FidoCommand(byte cla, byte ins, byte p1, byte p2, byte cmd, Object... params) {
        this(cla, ins, p1, p2, cmd, encodeArgs(params));
    }

    public FidoCommand(byte cla, byte ins, byte p1, byte p2, byte cmd, Object params) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.fidoMode = true;
        // An encoding failure is only logged and no data is set. getEncoded then yields the 5-byte
        // header with Lc 00.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(cmd);
            baos.write(CborUtil.encode(params));
            this.setData(baos.toByteArray());
        } catch (Exception e) {
            ESLog.e("ESFidoAPDU", e.getMessage());
        }
    }

    // a single argument is passed as is, several become a map keyed from 1
    private static Object encodeArgs(Object... params) {
        // Null entries are skipped but keep their position, so (a, null, c) becomes {1:a, 3:c}.
        if (params == null || params.length == 0) return null;
        if (params.length == 1) {
            return params[0];
        }
        Map<Integer,Object> argsMap = new HashMap<>();
        for (int i=0;i<params.length;i++) {
            if (params[i] != null) {
                argsMap.put(i+1, params[i]);
            }
        }
        return argsMap;
    }
}
