/*
 * Holds one OTP account's settings together with its latest code and the time that code expires.
 * Constructors that take a token derive the digit count from the token's length and set isReqPress
 * to false. Constructors without a token set isReqPress to true. Every constructor and setToken
 * recompute the expiration, and deepClone builds a new instance through the full constructor.
 */
package com.mividex.authenticatorsdk;

import android.text.TextUtils;

/**
 * This class stores the data of otp account.
 */
public class ESOTPAccount {
    private String account;
    private String issuer;
    private HashAlgorithm hashAlgorithm;

    private boolean isReqPress;
    private String token = null;
    /**
     * Stays -1 while no token is held.
     */
    private long expirationTime = -1;

    private int digits;
    private int period;
    private ESOTPType type;

    /**
     * The token must be non-null, since its length becomes the digit count.
     */
    ESOTPAccount(String account, String token, HashAlgorithm hashAlgorithm, int period, ESOTPType type) {
        this(account, null, token, hashAlgorithm, token.length(), period, type, false);
    }

    ESOTPAccount(String account, String issuer, String token, HashAlgorithm hashAlgorithm, int period, ESOTPType type) {
        this(account, issuer, token, hashAlgorithm, token.length(), period, type, false);
    }

    /**
     * No token yet, so the expiration is -1.
     */
    ESOTPAccount(String account, String issuer, HashAlgorithm hashAlgorithm, int digits, int period, ESOTPType type) {
        this(account, issuer, null, hashAlgorithm, digits, period, type, true);
    }

    ESOTPAccount(String account, HashAlgorithm hashAlgorithm, int digits, int period, ESOTPType type) {
        this(account, null, null, hashAlgorithm, digits, period, type, true);
    }

    public ESOTPAccount(String account, String issuer, String token, HashAlgorithm hashAlgorithm,
                        int digits, int period, ESOTPType type, boolean isReqPress) {
        this.issuer = issuer;
        this.account = account;
        this.token = token;
        this.digits = digits;
        this.hashAlgorithm = hashAlgorithm;
        this.period = period;
        this.type = type;
        this.isReqPress = isReqPress;
        initExpirationTime();
    }

    /**
     * HOTP codes never expire (Long.MAX_VALUE). TOTP codes expire at the end of the current period
     * window, and period must be positive there.
     */
    private void initExpirationTime() {
        if (!TextUtils.isEmpty(token)) {
            switch (getType()) {
                case HOTP:
                    expirationTime = Long.MAX_VALUE;
                    break;
                case TOTP:
                    long currentTime = System.currentTimeMillis();
                    // With period 30 at 1,000,045,000 ms, the remainder is 25,000, giving
                    // 1,000,020,000 + 30,000 = 1,000,050,000.
                    expirationTime = currentTime - currentTime % (period * 1000) + (period * 1000);
                    break;
            }
        } else {
            expirationTime = -1;
        }
    }

    public String getAccount() {
        return account;
    }

    public HashAlgorithm getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getToken() {
        return token;
    }

    /**
     * @return The id of the account: the account name, followed by the issuer if one is set.
     */
    public String getId() {
        if (account == null) {
            throw new IllegalStateException("Account is not initialized");
        }
        if (issuer == null) {
            return account;
        }
        // Joined with no separator: account "alice" and issuer "Example" give "aliceExample".
        return account + issuer;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public int getPeriod() {
        return period;
    }

    public ESOTPType getType() {
        return type;
    }

    public String getIssuer() {
        return issuer;
    }

    public int getDigits() {
        return digits;
    }

    public boolean isReqPress() {
        return isReqPress;
    }

    void setToken(String token) {
        this.token = token;
        initExpirationTime();
    }

    /**
     * The clone goes through the constructor, so its expiration is recomputed from the current
     * time rather than copied.
     */
    ESOTPAccount deepClone() {
        return new ESOTPAccount(this.account, this.issuer, this.token, this.hashAlgorithm, this.digits, this.period, this.type, this.isReqPress);
    }
}
