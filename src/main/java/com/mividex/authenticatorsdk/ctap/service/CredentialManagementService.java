/*
 * Lists and deletes the credentials stored on an authenticator and reads their count metadata,
 * using a PIN token obtained beforehand. The constructor picks the final or the preview
 * credential-management command from the device options and fails if neither is offered. Listing
 * works on two levels. enumerateRps walks the relying parties with one begin call followed by
 * total minus one get-next calls. enumerateCredentials does the same for each relying party, keyed
 * by its ID hash. Begin commands are signed with the token; get-next commands go out unsigned.
 */
package com.mividex.authenticatorsdk.ctap.service;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.apdu.ApduTransmitter;
import com.mividex.authenticatorsdk.apdu.FidoCommand;
import com.mividex.authenticatorsdk.apdu.fido.CredentialCommand;
import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.cbor.model.CborInt;
import com.mividex.authenticatorsdk.cbor.model.CborMap;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.ctap.CredentialData;
import com.mividex.authenticatorsdk.ctap.CredentialsMetadata;
import com.mividex.authenticatorsdk.ctap.CtapException;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.ctap.PinTokenResult;
import com.mividex.authenticatorsdk.ctap.protocol.PinUvAuthProtocol;
import com.mividex.authenticatorsdk.util.ESLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Credential Management service.
 */
public final class CredentialManagementService extends BaseService {

    private final InfoData info;
    private final CredentialCommand.CredentialManagementType credentialManagementType;
    private final PinUvAuthProtocol pinProtocol;
    private final byte[] pinToken;

    public CredentialManagementService(ApduTransmitter apduTransmitter, byte[] pinToken,
                                       InfoData infoData) throws ESException {
        super(apduTransmitter);
        info = infoData;
        this.pinToken = pinToken;

        // credMgmt true takes precedence. The preview command is used only when the device lists
        // FIDO_2_1_PRE and has credentialMgmtPreview set to true.
        if (Boolean.TRUE.equals(infoData.getOptions().get("credMgmt"))) {
            credentialManagementType = CredentialCommand.CredentialManagementType.CredentialManagement;

        } else if (infoData.getVersions().contains("FIDO_2_1_PRE") &&
                Boolean.TRUE.equals(infoData.getOptions().get("credentialMgmtPreview"))) {
            credentialManagementType =
                    CredentialCommand.CredentialManagementType.CredentialManagementPre;

        } else {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        // This runs after the type check, so a device without credential management fails before
        // its protocols are examined.
        pinProtocol = selectProtocol(infoData.getPinUvAuthProtocols());
    }

    public CredentialsMetadata getCredentialsMetadata() throws ESException {
        FidoCommand command = CredentialCommand.createEncrypted(transport.getTransport(), pinToken,
                credentialManagementType,
                CredentialCommand.CredentialOperation.GetCredsMetadata,
                null, pinProtocol);

        try {
            CborMap res = sendCommandForResult(command);
            ESLog.i("CredentialService", "metadata:" + res);
            CborValue exists = res.get(1);
            CborValue remaining = res.get(2);

            // Keys 1 and 2 must both be CBOR integers; intValue keeps only the low 32 bits of
            // larger values.
            if (!(exists instanceof CborInt) || !(remaining instanceof CborInt)) {
                throw new ESException(ESException.OPERATION_FAILED);
            }

            return new CredentialsMetadata(((CborInt) exists).getValue().intValue(),
                    ((CborInt) remaining).getValue().intValue());
        } catch (CtapException e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }
    }

    public void deleteCredential(CredentialData data) throws ESException {
        FidoCommand command = CredentialCommand.createEncrypted(transport.getTransport(), pinToken,
                credentialManagementType,
                CredentialCommand.CredentialOperation.DeleteCredential,
                Collections.singletonMap(0x02, data.getCredentialID()), pinProtocol);
        try {
            // The response body is ignored; only a non-zero status or a transport failure makes
            // this throw.
            sendCommand(command);
        } catch (CtapException e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

    }

    // enumerates the relying parties stored on the authenticator
    private List<PinTokenResult> enumerateRps() throws ESException {
        List<PinTokenResult> rps = new ArrayList<>();
        FidoCommand command = CredentialCommand.createEncrypted(transport.getTransport(), pinToken,
                credentialManagementType,
                CredentialCommand.CredentialOperation.EnumRPsBegin,
                null, pinProtocol);

        CborMap map;
        try {
            map = sendCommandForResult(command);
            Map<Integer, Object> rawMap = CborUtil.toMap(map);

            // Key 5 holds the total RP count. A total of 0 returns the empty list before anything
            // is parsed, since there is then no first RP to read.
            Integer total = (Integer) rawMap.get(5);
            if (total == null) {
                throw new ESException(ESException.OPERATION_FAILED);
            }

            if (total == 0) {
                return rps;
            }

            // The begin response already carries the first RP.
            rps.add(PinTokenResult.parse(rawMap));

            // The get-next command carries no token or parameters, and the same command object is
            // reused for every call.
            command = CredentialCommand
                    .create(transport.getTransport(), credentialManagementType,
                            CredentialCommand.CredentialOperation.EnumRPsGetNext, null, 1, null);
            // The loop starts at 1 because the begin call returned the first entry: a total of 3
            // sends two get-next commands.
            for (int i = 1; i < total; i++) {
                // A response lacking key 3 or 4 makes parse throw OPERATION_FAILED, which aborts
                // the whole listing.
                rps.add(PinTokenResult.parse(CborUtil.toMap(sendCommandForResult(command))));
            }

        } catch (CtapException e) {
            throw new ESException(ESException.OPERATION_FAILED);
        }

        return rps;
    }

    // enumerates the credentials of every relying party
    public List<CredentialData> enumerateCredentials() throws ESException {
        final List<CredentialData> credentials = new ArrayList<>();
        final List<PinTokenResult> rps = enumerateRps();

        // RPs are handled one at a time: each begin is followed by all of its get-next calls
        // before the next RP's begin.
        for (PinTokenResult rp : rps) {

            // Subcommand parameter 1 is the RP's rpIDHash, read from key 4.
            FidoCommand command = CredentialCommand.createEncrypted(transport.getTransport(), pinToken,
                    credentialManagementType,
                    CredentialCommand.CredentialOperation.enumCredentialsBegin,
                    Collections.singletonMap(1, rp.getRpIdHash()), pinProtocol);

            CborMap map;
            try {
                map = sendCommandForResult(command);
                Map<Integer, Object> rawMap = CborUtil.toMap(map);
                ESLog.i("CredentialService", "enumCredentials beginMap:" + rawMap);

                // Key 9 holds this RP's credential total; the begin map itself is turned into the
                // first credential.
                Integer total = (Integer) rawMap.get(9);
                if (total == null) {
                    throw new ESException(ESException.OPERATION_FAILED);
                }

                // Each credential is tagged with the id string from the RP's map, which is null if
                // the map has no id.
                credentials.add(CredentialData.fromMap((String) rp.getRp().get("id"), rawMap));

                command = CredentialCommand
                        .create(transport.getTransport(), credentialManagementType,
                                CredentialCommand.CredentialOperation.EnumCredentialsGetNext, null, 1,
                                null);
                // Same pattern as for RPs: total minus one get-next calls, each adding one
                // credential for this RP.
                for (int i = 1; i < total; i++) {
                    credentials.add(CredentialData
                            .fromMap((String) rp.getRp().get("id"), CborUtil.toMap(sendCommandForResult(command))));
                }

            } catch (CtapException e) {
                throw new ESException(ESException.OPERATION_FAILED);
            }
        }

        return credentials;
    }
}
