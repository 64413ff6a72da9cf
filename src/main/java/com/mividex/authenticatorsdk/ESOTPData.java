package com.mividex.authenticatorsdk;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URLDecoder;

/**
 * This class contains the basic request inputs to generate the OTP code.
 *
 */
public class ESOTPData implements Serializable {
    private static final String URI_HEAD = "otpauth://";
    private static final String VALID_TYPE_TOTP = "totp";
    private static final String VALID_TYPE_HOTP = "hotp";
    private static final String PARAM_SECRET = "secret";
    private static final String PARAM_ISSUER = "issuer";
    private static final String PARAM_ALG = "algorithm";
    private static final String PARAM_DIGITS = "digits";
    private static final String PARAM_PERIOD = "period";
    private static final int DEFAULT_PERIOD = 30;
    private static final int DEFAULT_DIGITS = 6;

    private String secret;
    private String issuer;
    private String account;
    private HashAlgorithm algorithm;
    private int digits = DEFAULT_DIGITS;
    private int period = DEFAULT_PERIOD;
    private ESOTPType type;

    private ESOTPData() {
    }

    /**
     * @param secret otp secret
     * @param account account name
     * @param algorithm hash algorithm
     * @param digits otp length
     * @param type otp type
     * @throws IllegalArgumentException invalid input
     */
    public ESOTPData(String secret, String account, HashAlgorithm algorithm,
                     int digits, ESOTPType type) {
        if (TextUtils.isEmpty(secret)
            || TextUtils.isEmpty(account)
            || (type == ESOTPType.TOTP && period != 30 && period != 60)
            || (digits != 6 && digits != 8)) {
            throw new IllegalArgumentException();
        }
        this.secret = secret;
        this.account = account;
        this.algorithm = algorithm;
        this.digits = digits;
        this.type = type;
    }

    /**
     * @param secret  otp secret
     * @param account account name
     * @param algorithm hash algorithm
     * @param period otp period
     * @param type otp type
     * @throws IllegalArgumentException invalid input
     */
    public ESOTPData(String secret, String account, HashAlgorithm algorithm,
                     int period, int digits, ESOTPType type) {
        if (TextUtils.isEmpty(secret)
            || TextUtils.isEmpty(account)
            || (type == ESOTPType.TOTP && period != 30 && period != 60)
            || (digits != 6 && digits != 8)) {
            throw new IllegalArgumentException();
        }
        this.secret = secret;
        this.account = account;
        this.algorithm = algorithm;
        this.period = period;
        this.digits = digits;
        this.type = type;
    }

    /**
     * @param secret otp secret
     * @param issuer otp issuer
     * @param account account name
     * @param algorithm hash algorithm
     * @param digits otp length
     * @param type otp type
     * @throws IllegalArgumentException invalid input
     */
    public ESOTPData(String secret, String issuer, String account, HashAlgorithm algorithm,
                     int digits, ESOTPType type) {
        if (TextUtils.isEmpty(secret)
            || TextUtils.isEmpty(account)
            || (type == ESOTPType.TOTP && period != 30 && period != 60)
            || (digits != 6 && digits != 8)) {
            throw new IllegalArgumentException();
        }
        this.secret = secret;
        this.issuer = issuer;
        this.account = account;
        this.algorithm = algorithm;
        this.digits = digits;
        this.type = type;
    }

    /**
     * @param secret otp secret
     * @param issuer otp issuer
     * @param account account name
     * @param algorithm hash algorithm
     * @param period otp period
     * @param type otp type
     * @throws IllegalArgumentException invalid input
     */
    public ESOTPData(String secret, String issuer, String account, HashAlgorithm algorithm,
                     int period, int digits, ESOTPType type) {
        if (TextUtils.isEmpty(secret)
            || TextUtils.isEmpty(account)
            || (type == ESOTPType.TOTP && period != 30 && period != 60)
            || (digits != 6 && digits != 8)) {
            throw new IllegalArgumentException();
        }
        this.secret = secret;
        this.issuer = issuer;
        this.account = account;
        this.algorithm = algorithm;
        this.period = period;
        this.digits = digits;
        this.type = type;
    }

    /**
     * Create otp info from URI in standard key-uri format described as below:
     * <quote>
     * otpauth://<type>/<label>:<account>?secret=<secret>&issuer=<issuer>&digits=<digits>&algorithm=<algorithm>&period=<period>
     * <ul>
     * <li>type: ‘totp’ or ‘hotp’</li>
     * <li>label: An identifier for the account</li>
     * <li>issuer: The provider or service the account belongs to</li>
     * <li>account: Account name</li>
     * <li>secret: The required secret parameter is the secret used during the HMAC operation.</li>
     * <li>digits: The (default) digits parameter can be used to differentiate between
     * a 6-digit OTP 6（default） and an 8-digit longer 8.</li>
     * <li>algorithm: The algorithm parameter indicates the cryptographic algorithm
     * used on the HMAC operation, given as the name of a {@link HashAlgorithm} constant.</li>
     * <li>period: (only for totp) A pure number, indicating window size in seconds of how long
     * an OTP is valid(default 30).</li>
     * </ul>
     *
     * <b>Example:</b>
     * <li>otpauth://totp/Example:alice?secret=EXAMPLESECRET&issuer=Example</li>
     *
     * @param uri a standard key-uri string.
     * @throws IllegalArgumentException If the uri cannot be parsed successfully or a parameter
     * is not valid.
     */
    public static ESOTPData createFromUri(String uri) throws IllegalArgumentException {
        if (!uri.startsWith(URI_HEAD)) {
            throw new IllegalArgumentException("Invalid URI");
        }
        int index = uri.indexOf("/", URI_HEAD.length());
        if (index == -1) {
            throw new IllegalArgumentException("Invalid URI");
        }
        String paramType = uri.substring(URI_HEAD.length(), index);
        if (!(paramType.equals(VALID_TYPE_TOTP) || paramType.equals(VALID_TYPE_HOTP))) {
            throw new IllegalArgumentException("Invalid URI");
        }
        ESOTPData otpData = new ESOTPData();
        try {
            otpData.type = ESOTPType.valueOf(paramType.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported parameter type=" + paramType);
        }
        String lastStr = uri.substring(index + 1);
        String[] split = lastStr.split("[?]");
        if ((!uri.contains("?")) || split.length != 2) {
            throw new IllegalArgumentException("Invalid URI");
        }
        String label = null;
        // issuer given as the label prefix, before the ':'
        String labelIssuer = null;
        if (TextUtils.isEmpty(split[1])) {
            throw new IllegalArgumentException("Invalid URI");
        } else {
            label = URLDecoder.decode(split[0]);
            if (label != null && label.contains(":")) {
                String[] labelParts = label.split(":");
                if (labelParts.length > 0 && labelParts.length <= 2) {
                    labelIssuer = TextUtils.isEmpty(labelParts[0]) ? null : labelParts[0];
                    otpData.issuer = labelIssuer;
                    if (labelParts.length > 1) {
                        otpData.account = TextUtils.isEmpty(labelParts[1]) ? null : labelParts[1];
                    }
                } else {
                    throw new IllegalArgumentException("Invalid URI");
                }
            } else {
                otpData.account = TextUtils.isEmpty(label) ? null : label;
            }
        }
        lastStr = split[1];
        for (String s : lastStr.split("&")) {
            if (TextUtils.isEmpty(s) || !s.contains("=")) {
                continue;
            }
            String[] param = s.split("=");
            String value = param.length < 2 ? "" : URLDecoder.decode(param[1]);
            switch (param[0]) {
                case PARAM_DIGITS:
                    try {
                        otpData.digits = Integer.valueOf(value);
                        if (otpData.digits != 6 && otpData.digits != 8) {
                            throw new IllegalArgumentException("Unsupported parameter digits=" + otpData.digits);
                        }
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Unsupported parameter digits=" + value);
                    }
                    break;

                case PARAM_PERIOD:
                    try {
                        otpData.period = Integer.valueOf(value);
                        if (otpData.period != 30 && otpData.period != 60) {
                            throw new IllegalArgumentException("Unsupported parameter period=" + otpData.period);
                        }
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Unsupported parameter period=" + value);
                    }
                    break;
                case PARAM_ISSUER:
                    if (labelIssuer != null && !labelIssuer.equals(value)) {
                        otpData.issuer = value;
                        otpData.account = TextUtils.isEmpty(label) ? null : label;
                    } else {
                        otpData.issuer = value;
                    }
                    break;
                case PARAM_ALG:
                    try {
                        otpData.algorithm = HashAlgorithm.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("Unsupported parameter algorithm=" + value);
                    }
                    break;
                case PARAM_SECRET:
                    otpData.secret = value;
                    break;
            }
        }
        return otpData;
    }

    public String getAccount() {
        return account;
    }

    public String getSecret() {
        return secret;
    }

    public String getIssuer() {
        return issuer;
    }

    public HashAlgorithm getAlgorithm() {
        return algorithm;
    }

    public int getDigits() {
        return digits;
    }

    public int getPeriod() {
        return period;
    }

    public ESOTPType getType() {
        return type;
    }
}
