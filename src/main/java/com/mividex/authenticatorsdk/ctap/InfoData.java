/*
 * Holds the authenticator's info response as typed fields. parse turns a CborMap with integer keys
 * into an InfoData: it matches each key against the InfoKey numbers 1 to 21, converts each found
 * value with CborUtil or a cast, and fills defaults for absent scalar fields. Every field is final
 * except complexPINLength, which parse leaves null and CtapSessionBase sets afterwards from a
 * separate applet response. equals and toString cover every field, and hashCode covers all but
 * complexPINLength.
 */
package com.mividex.authenticatorsdk.ctap;

import com.mividex.authenticatorsdk.cbor.CborUtil;
import com.mividex.authenticatorsdk.cbor.model.CborArray;
import com.mividex.authenticatorsdk.cbor.model.CborBool;
import com.mividex.authenticatorsdk.cbor.model.CborBytes;
import com.mividex.authenticatorsdk.cbor.model.CborInt;
import com.mividex.authenticatorsdk.cbor.model.CborMap;
import com.mividex.authenticatorsdk.cbor.model.CborSimple;
import com.mividex.authenticatorsdk.cbor.model.CborValue;
import com.mividex.authenticatorsdk.util.ESLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InfoData {
	private static final String TAG = "InfoData";
	/**
	 * versions, extensions and transports come from CBOR arrays through CborUtil.toStringList,
	 * algorithms through CborUtil.toList, and options and certifications from CBOR maps through
	 * CborUtil.toMap.
	 */
	private final List<String> versions;
	private final List<String> extensions;
	private final byte[] aaguid;
	private final Map<String, Object> options;
	/**
	 * parse gives the int fields a default when their key is absent, while the Integer fields stay
	 * null. For example, a map holding only keys 1, 3 and 4 gives maxMsgSize 1024, minPINLength 4,
	 * uvModality 0x200, maxCredBlobLength 0, maxSerializedLargeBlobArray 0 and firmwareVersion
	 * null.
	 */
	private final int maxMsgSize;
	private final List<Integer> pinUvAuthProtocols;
	/**
	 * Null when key 7 is absent, like the other boxed Integer fields that parse does not default.
	 */
	private final Integer maxCredentialCountlnList;
	private final Integer maxCredentialIdLength;
	private final List<String> transports;
	private final List<Object> algorithms;
	private final int maxSerializedLargeBlobArray;
	/**
	 * False unless key 12 is present and its value is CborSimple.TRUE.
	 */
	private final boolean forcePINChange;
	private final int minPINLength;
	private final Integer firmwareVersion;
	private final int maxCredBlobLength;
	private final int maxRPIDsForSetMinPINLength;
	private final Integer preferredPlatformUvAttempts;
	private final int uvModality;
	private final Map<String, Object> certifications;
	private final Integer remainingDiscoverableCredentials;
	private final List<Integer> vendorPrototypeConfigCommands;

	/**
	 * Not part of the CBOR map. It stays null until setComplexPINLength is called, and it is also
	 * null when that separate select fails.
	 */
	private Integer complexPINLength;

	/**
	 * Stores each argument as given, with no validation, and keeps list, map and array arguments
	 * by reference.
	 */
	public InfoData(List<String> versions,
					List<String> extensions,
					byte[] aaguid,
					Map<String, Object> options,
					int maxMsgSize,
					List<Integer> pinUvAuthProtocols,
					Integer maxCredentialCountlnList,
					Integer maxCredentialIdLength,
					List<String> transports,
					List<Object> algorithms,
					int maxSerializedLargeBlobArray,
					boolean forcePINChange,
					int minPINLength,
					Integer firmwareVersion,
					int maxCredBlobLength,
					int maxRPIDsForSetMinPINLength,
					Integer preferredPlatformUvAttempts,
					int uvModality,
					Map<String, Object> certifications,
					Integer remainingDiscoverableCredentials,
					List<Integer> vendorPrototypeConfigCommands) {
		this.versions = versions;
		this.extensions = extensions;
		this.aaguid = aaguid;
		this.options = options;
		this.maxMsgSize = maxMsgSize;
		this.pinUvAuthProtocols = pinUvAuthProtocols;
		this.maxCredentialCountlnList = maxCredentialCountlnList;
		this.maxCredentialIdLength = maxCredentialIdLength;
		this.transports = transports;
		this.algorithms = algorithms;
		this.maxSerializedLargeBlobArray = maxSerializedLargeBlobArray;
		this.forcePINChange = forcePINChange;
		this.minPINLength = minPINLength;
		this.firmwareVersion = firmwareVersion;
		this.maxCredBlobLength = maxCredBlobLength;
		this.maxRPIDsForSetMinPINLength = maxRPIDsForSetMinPINLength;
		this.preferredPlatformUvAttempts = preferredPlatformUvAttempts;
		this.uvModality = uvModality;
		this.certifications = certifications;
		this.remainingDiscoverableCredentials = remainingDiscoverableCredentials;
		this.vendorPrototypeConfigCommands = vendorPrototypeConfigCommands;
	}

	/**
	 * Makes 21 passes over the keys, one per InfoKey, so the work is 21 times the key count. An
	 * integer key that matches no InfoKey, such as 25, is never stored.
	 */
	public static InfoData parse(CborMap map) {
		Map<InfoKey, CborValue> dict = new HashMap<>();

		for (InfoKey infoKey : InfoKey.getAll()) {
			for (CborValue key : map.keys()) {
				// Each non-integer key is warned about once per InfoKey pass, so a single text key
				// produces 21 log lines.
				if (key instanceof CborInt) {
					// The CBOR integer is narrowed with intValue before it is compared with the
					// enum number.
					if (((CborInt) key).getValue().intValue() == infoKey.value) {
						dict.put(infoKey, map.get(key));
					}
				} else {
					ESLog.w(TAG, "Unprocessed key types of InfoData");
				}
			}
		}

		// The arguments follow the constructor order. Absent lists and maps reach CborUtil as
		// null, but aaguid has no such guard, so an info map without key 3 fails here with a
		// NullPointerException. Each present entry must have the expected CBOR type, or its cast
		// throws ClassCastException.
		return new InfoData(
			CborUtil.toStringList((CborArray) dict.get(InfoKey.versions)),
			CborUtil.toStringList((CborArray) dict.get(InfoKey.extensions)),
			((CborBytes) dict.get(InfoKey.aaguid)).getBytes(),
			CborUtil.toMap((CborMap) dict.get(InfoKey.options)),
			dict.containsKey(InfoKey.maxMsgSize) ? ((CborInt) dict.get(InfoKey.maxMsgSize)).getValue().intValue() : 1024,
			CborUtil.toList((CborArray) dict.get(InfoKey.pinUvAuthProtocols)),
			dict.containsKey(InfoKey.maxCredentialCountlnList) ? ((CborInt) dict.get(InfoKey.maxCredentialCountlnList)).getValue().intValue() : null,
			dict.containsKey(InfoKey.maxCredentialIdLength) ? ((CborInt) dict.get(InfoKey.maxCredentialIdLength)).getValue().intValue() : null,
			CborUtil.toStringList((CborArray) dict.get(InfoKey.transports)),
			CborUtil.toList((CborArray) dict.get(InfoKey.algorithms)),
			dict.containsKey(InfoKey.maxSerializedLargeBlobArray) ? ((CborInt) dict.get(InfoKey.maxSerializedLargeBlobArray)).getValue().intValue() : 0,
			dict.containsKey(InfoKey.forcePINChange) && ((CborBool) dict.get(InfoKey.forcePINChange)).getValue() == CborSimple.TRUE,
			dict.containsKey(InfoKey.minPINLength) ? ((CborInt) dict.get(InfoKey.minPINLength)).getValue().intValue() : 4,
			dict.containsKey(InfoKey.firmwareVersion) ? ((CborInt) dict.get(InfoKey.firmwareVersion)).getValue().intValue() : null,
			dict.containsKey(InfoKey.maxCredBlobLength) ? ((CborInt) dict.get(InfoKey.maxCredBlobLength)).getValue().intValue() : 0,
			dict.containsKey(InfoKey.maxRPIDsForSetMinPINLength) ? ((CborInt) dict.get(InfoKey.maxRPIDsForSetMinPINLength)).getValue().intValue() : 0,
			dict.containsKey(InfoKey.preferredPlatformUvAttempts) ? ((CborInt) dict.get(InfoKey.preferredPlatformUvAttempts)).getValue().intValue() : null,
			dict.containsKey(InfoKey.uvModality) ? ((CborInt) dict.get(InfoKey.uvModality)).getValue().intValue() : 0x200,
			CborUtil.toMap((CborMap) dict.get(InfoKey.certifications)),
			dict.containsKey(InfoKey.remainingDiscoverableCredentials) ? ((CborInt) dict.get(InfoKey.remainingDiscoverableCredentials)).getValue().intValue() : null,
			CborUtil.toIntegerList((CborArray) dict.get(InfoKey.vendorPrototypeConfigCommands)));
	}

	/**
	 * Compares every field, complexPINLength included. aaguid is compared by content through
	 * Arrays.equals, and an exact class match is required.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		InfoData infoData = (InfoData) o;
		return maxMsgSize == infoData.maxMsgSize &&
			maxSerializedLargeBlobArray == infoData.maxSerializedLargeBlobArray &&
			forcePINChange == infoData.forcePINChange &&
			minPINLength == infoData.minPINLength &&
			maxCredBlobLength == infoData.maxCredBlobLength &&
			maxRPIDsForSetMinPINLength == infoData.maxRPIDsForSetMinPINLength &&
			uvModality == infoData.uvModality &&
			Objects.equals(versions, infoData.versions) &&
			Objects.equals(extensions, infoData.extensions) &&
			Arrays.equals(aaguid, infoData.aaguid) &&
			Objects.equals(options, infoData.options) &&
			Objects.equals(pinUvAuthProtocols, infoData.pinUvAuthProtocols) &&
			Objects.equals(maxCredentialCountlnList, infoData.maxCredentialCountlnList) &&
			Objects.equals(maxCredentialIdLength, infoData.maxCredentialIdLength) &&
			Objects.equals(transports, infoData.transports) &&
			Objects.equals(algorithms, infoData.algorithms) &&
			Objects.equals(firmwareVersion, infoData.firmwareVersion) &&
			Objects.equals(preferredPlatformUvAttempts, infoData.preferredPlatformUvAttempts) &&
			Objects.equals(certifications, infoData.certifications) &&
			Objects.equals(remainingDiscoverableCredentials, infoData.remainingDiscoverableCredentials) &&
			Objects.equals(vendorPrototypeConfigCommands, infoData.vendorPrototypeConfigCommands) &&
			Objects.equals(complexPINLength, infoData.complexPINLength);
	}

	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object and in
	 * equals.
	 */
	public byte[] getAaguid() {
		return aaguid;
	}

	public List<Object> getAlgorithms() {
		return algorithms;
	}

	public Map<String, Object> getCertifications() {
		return certifications;
	}

	public Integer getComplexPINLength() {
		return complexPINLength;
	}

	public List<String> getExtensions() {
		return extensions;
	}

	public Integer getFirmwareVersion() {
		return firmwareVersion;
	}

	public int getMaxCredBlobLength() {
		return maxCredBlobLength;
	}

	public Integer getMaxCredentialCountlnList() {
		return maxCredentialCountlnList;
	}

	public Integer getMaxCredentialIdLength() {
		return maxCredentialIdLength;
	}

	public int getMaxMsgSize() {
		return maxMsgSize;
	}

	public int getMaxRPIDsForSetMinPINLength() {
		return maxRPIDsForSetMinPINLength;
	}

	public int getMaxSerializedLargeBlobArray() {
		return maxSerializedLargeBlobArray;
	}

	public int getMinPINLength() {
		return minPINLength;
	}

	/**
	 * CtapManager.configurePin reads the clientPin entry of this map as a Boolean.
	 */
	public Map<String, Object> getOptions() {
		return options;
	}

	public List<Integer> getPinUvAuthProtocols() {
		return pinUvAuthProtocols;
	}

	public Integer getPreferredPlatformUvAttempts() {
		return preferredPlatformUvAttempts;
	}

	public Integer getRemainingDiscoverableCredentials() {
		return remainingDiscoverableCredentials;
	}

	public List<String> getTransports() {
		return transports;
	}

	public int getUvModality() {
		return uvModality;
	}

	public List<Integer> getVendorPrototypeConfigCommands() {
		return vendorPrototypeConfigCommands;
	}

	public List<String> getVersions() {
		return versions;
	}

	/**
	 * Chains the fields by multiplying by 31, with aaguid hashed by content, but leaves out
	 * complexPINLength. Equal objects still hash alike, and setComplexPINLength does not change
	 * the hash of an instance already held in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		int result = versions != null ? versions.hashCode() : 0;
		result = 31 * result + (extensions != null ? extensions.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(aaguid);
		result = 31 * result + (options != null ? options.hashCode() : 0);
		result = 31 * result + maxMsgSize;
		result = 31 * result + (pinUvAuthProtocols != null ? pinUvAuthProtocols.hashCode() : 0);
		result = 31 * result + (maxCredentialCountlnList != null ? maxCredentialCountlnList.hashCode() : 0);
		result = 31 * result + (maxCredentialIdLength != null ? maxCredentialIdLength.hashCode() : 0);
		result = 31 * result + (transports != null ? transports.hashCode() : 0);
		result = 31 * result + (algorithms != null ? algorithms.hashCode() : 0);
		result = 31 * result + maxSerializedLargeBlobArray;
		result = 31 * result + (forcePINChange ? 1 : 0);
		result = 31 * result + minPINLength;
		result = 31 * result + (firmwareVersion != null ? firmwareVersion.hashCode() : 0);
		result = 31 * result + maxCredBlobLength;
		result = 31 * result + maxRPIDsForSetMinPINLength;
		result = 31 * result + (preferredPlatformUvAttempts != null ? preferredPlatformUvAttempts.hashCode() : 0);
		result = 31 * result + uvModality;
		result = 31 * result + (certifications != null ? certifications.hashCode() : 0);
		result = 31 * result + (remainingDiscoverableCredentials != null ? remainingDiscoverableCredentials.hashCode() : 0);
		result = 31 * result + (vendorPrototypeConfigCommands != null ? vendorPrototypeConfigCommands.hashCode() : 0);
		return result;
	}

	public boolean isForcePINChange() {
		return forcePINChange;
	}

	/**
	 * The only mutator. CtapSessionBase.getInfo calls it on a freshly parsed instance before
	 * caching it.
	 */
	public void setComplexPINLength(Integer complexPINLength) {
		this.complexPINLength = complexPINLength;
	}

	@Override
	public String toString() {
		// aaguid is printed element by element through Arrays.toString, while the other fields use
		// their own toString.
		return "InfoData{" +
			"versions=" + versions +
			", extensions=" + extensions +
			", aaguid=" + Arrays.toString(aaguid) +
			", options=" + options +
			", maxMsgSize=" + maxMsgSize +
			", pinUvAuthProtocols=" + pinUvAuthProtocols +
			", maxCredentialCountlnList=" + maxCredentialCountlnList +
			", maxCredentialIdLength=" + maxCredentialIdLength +
			", transports=" + transports +
			", algorithms=" + algorithms +
			", maxSerializedLargeBlobArray=" + maxSerializedLargeBlobArray +
			", forcePINChange=" + forcePINChange +
			", minPINLength=" + minPINLength +
			", firmwareVersion=" + firmwareVersion +
			", maxCredBlobLength=" + maxCredBlobLength +
			", maxRPIDsForSetMinPINLength=" + maxRPIDsForSetMinPINLength +
			", preferredPlatformUvAttempts=" + preferredPlatformUvAttempts +
			", uvModality=" + uvModality +
			", certifications=" + certifications +
			", remainingDiscoverableCredentials=" + remainingDiscoverableCredentials +
			", vendorPrototypeConfigCommands=" + vendorPrototypeConfigCommands +
			", complexPINLength=" + complexPINLength +
			'}';
	}

	/**
	 * Pairs each info field with its integer CBOR key, 1 to 21 in declaration order. parse matches
	 * these values against the keys of the incoming map.
	 */
	enum InfoKey {
		versions(1),
		extensions(2),
		aaguid(3),
		options(4),
		maxMsgSize(5),
		pinUvAuthProtocols(6),
		maxCredentialCountlnList(7),
		maxCredentialIdLength(8),
		transports(9),
		algorithms(10),
		maxSerializedLargeBlobArray(11),
		forcePINChange(12),
		minPINLength(13),
		firmwareVersion(14),
		maxCredBlobLength(15),
		maxRPIDsForSetMinPINLength(16),
		preferredPlatformUvAttempts(17),
		uvModality(18),
		certifications(19),
		remainingDiscoverableCredentials(20),
		vendorPrototypeConfigCommands(21);

		int value;

		InfoKey(int value) {
			this.value = value;
		}

		/**
		 * Returns the constants in declaration order as a new array, so callers may change it
		 * without affecting the enum.
		 */
		public static InfoKey[] getAll() {
			return InfoKey.values().clone();
		}
	}
}
