/*
 * Holds one credential entry read from an integer-keyed map. Entries 6, 7 and 8 become the user
 * map, the credential ID map and a parsed PublicKey, stored next to the relying-party ID the
 * caller passes in. fromMap is the only way to build one, and no field can change afterwards.
 */
package com.mividex.authenticatorsdk.ctap;

import com.mividex.authenticatorsdk.ESException;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.authenticatorsdk.util.ESLog;

import java.io.Serializable;
import java.util.Map;

public class CredentialData implements Serializable {
	private final String rpId;
	private final Map<String, ?> user;
	private final Map<String, ?> credentialID;
	private final PublicKey publicKey;

	private CredentialData(String rpId,
						   Map<String, ?> user,
						   Map<String, ?> credentialID,
						   PublicKey publicKey) {
		this.rpId = rpId;
		this.user = user;
		this.credentialID = credentialID;
		this.publicKey = publicKey;
	}

	/**
	 * Every failure is caught, logged and rethrown as a new OPERATION_FAILED ESException, so
	 * callers see only that one code. This covers the type check below, whose own ESException is
	 * caught too, a null map and any bad cast.
	 */
	public static CredentialData fromMap(String rpId,
										 Map<Integer, ?> map) throws ESException {
		try {
			Object user = map.get(6);
			Object credId = map.get(7);
			Object pubKey = map.get(8);
			if (!(user instanceof Map) || !(credId instanceof Map) || !(pubKey instanceof Map))
				throw new ESException(ESException.OPERATION_FAILED);

			// Key 1 goes to kty, 3 to alg, -1 to crv, -2 to x and -3 to y. A missing entry leaves
			// that field null, while an entry of another type throws ClassCastException and ends
			// in OPERATION_FAILED.
			PublicKey pubKeyParsed = new PublicKey(
				(Integer) ((Map<?, ?>) pubKey).get(1),
				(Integer) ((Map<?, ?>) pubKey).get(3),
				(Integer) ((Map<?, ?>) pubKey).get(-1),
				(byte[]) ((Map<?, ?>) pubKey).get(-2),
				(byte[]) ((Map<?, ?>) pubKey).get(-3));

			return new CredentialData(rpId, (Map) user, (Map) credId, pubKeyParsed);
		} catch (Exception ex) {
			ESLog.e("CredentialData", ex.getMessage());
			throw new ESException(ESException.OPERATION_FAILED);
		}
	}

	public Map<String, ?> getCredentialID() {
		return credentialID;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public String getRpId() {
		return rpId;
	}

	public Map<String, ?> getUser() {
		return user;
	}

	@Override
	public String toString() {
		return "CredentialData{" +
			"rpId='" + rpId + '\'' +
			", user=" + user +
			", credentialID=" + credentialID +
			", publicKey=" + publicKey +
			'}';
	}

	public static final class PublicKey implements Serializable {
		private Integer kty;
		private Integer alg;
		private Integer crv;
		private byte[] x;
		private byte[] y;

		protected PublicKey(Integer kty, Integer alg, Integer crv, byte[] x, byte[] y) {
			this.kty = kty;
			this.alg = alg;
			this.crv = crv;
			this.x = x;
			this.y = y;
		}

		@Override
		public final String toString() {
			// x and y are printed as hex strings through BytesUtil rather than as array
			// references.
			return "PublicKey{kty=" + this.kty + ", alg=" + this.alg + ", crv=" + this.crv + ", x=" + BytesUtil.bytesToHexString(x) + ", y=" + BytesUtil.bytesToHexString(y) + "}";
		}
	}
}
