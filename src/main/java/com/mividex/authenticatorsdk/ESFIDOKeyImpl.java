/*
 * Singleton that drives a hardware security key over USB or NFC, for FIDO (CTAP) tasks, OTP
 * accounts and the key's protocol settings. Adding a listener starts USB device watching and NFC
 * reader mode. A found USB device is stored, and connectUSB or connectNFC builds a Transport and
 * attaches a state listener. Most device operations hold esLock, switch the USB protocol when the
 * transport is composite USB, and select an applet where needed. They then either delegate to
 * CtapManager or send APDU commands through the shared CommandSender. OTP accounts are cached in
 * accountList, and callers are given deepClone() results; listener events are posted to the main
 * thread.
 */
package com.mividex.authenticatorsdk;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;

import com.mividex.authenticatorsdk.apdu.ApduResponse;
import com.mividex.authenticatorsdk.apdu.ReadIdCommand;
import com.mividex.authenticatorsdk.apdu.SingleByteCommand;
import com.mividex.authenticatorsdk.otp.AccountListCommand;
import com.mividex.authenticatorsdk.otp.AddAccountCommand;
import com.mividex.authenticatorsdk.apdu.otp.ResetOtpCommand;
import com.mividex.authenticatorsdk.otp.SetKeyCommand;
import com.mividex.authenticatorsdk.ctap.CredentialData;
import com.mividex.authenticatorsdk.ctap.CredentialsMetadata;
import com.mividex.authenticatorsdk.ctap.CtapManager;
import com.mividex.authenticatorsdk.ctap.InfoData;
import com.mividex.authenticatorsdk.fp.FingerPrintInfo;
import com.mividex.authenticatorsdk.transport.Transport;
import com.mividex.authenticatorsdk.transport.TransportType;
import com.mividex.authenticatorsdk.transport.nfc.NfcTransport;
import com.mividex.authenticatorsdk.transport.usb.CompositeUsbTransport;
import com.mividex.authenticatorsdk.transport.usb.UsbDeviceManager;
import com.mividex.authenticatorsdk.util.BytesUtil;
import com.mividex.authenticatorsdk.util.ESLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ESFIDOKeyImpl implements ESFIDOKey, UsbDeviceManager.DeviceFoundListener {

	static final String TAG = ESFIDOKeyImpl.class.getSimpleName();
	private static final int VENDOR_ID = 0x1EA8;
	private static final int RS_VENDOR_ID = 0x349E;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ESFIDOKeyImpl instance;

	/**
	 * Bound to the main looper, so the dispatch methods run listener callbacks on the UI thread
	 * whatever thread the device call came from.
	 */
	final Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until connectNFC or connectUSB runs; the connect methods replace it only when it is
	 * null or no longer connected.
	 */
	Transport transport;
	final List<ESFidoKeyListener> listeners = new ArrayList<>();
	/**
	 * One sender shared by fidoManager and CardSelectManager, so applet selection and commands go
	 * over the same channel.
	 */
	final CommandSender commandTransport = new CommandSender();
	CtapManager fidoManager = new CtapManager(commandTransport);

	/**
	 * Cache of OTP accounts. readOTPAccount replaces it, addOTPAccount appends, deleteOTPAccount
	 * removes, and resets clear it.
	 */
	private List<ESOTPAccount> accountList = new ArrayList<>();
	/**
	 * Set by onFoundUSBDevice; connectUSB fails with "No USB device found" while it is null.
	 */
	private UsbDevice mUsbDevice;
	private Context mAppContext;
	private final UsbDeviceManager usbDeviceManager = new UsbDeviceManager();
	private final UsbDeviceManager.DeviceFilter mUSBFilter;
	/**
	 * Guards every exchange with the key, so two commands from different threads never interleave
	 * on the transport.
	 */
	private final Object esLock = new Object();

    final Transport.StateChangeListener stateChangeListener =
            new TransportCallback(this);

	private ESFIDOKeyImpl() {
		ESLog.d(TAG, "Enter ESFIDOKeyImpl constructor");
		// CardSelectManager must be initialised with the shared sender before any operation calls
		// CardSelectManager.getInstance().
		CardSelectManager.init(commandTransport);
		mUSBFilter = new UsbDeviceManager.DeviceFilter()
				.setVendorIds(new int[]{VENDOR_ID, RS_VENDOR_ID});
	}

	/**
	 * Accepts only a non-empty Map holding at least one of FIDO_HID, KEYBOARD or CCID. For
	 * example, {"CCID": false} passes, while {"OTHER": true} or an empty map throws
	 * INVALID_PARAMETER. The values are not checked here; setKeyConfig later reads them as
	 * Boolean.
	 */
	private void checkProtocolDisableSettingParams(Object object) throws ESException {
		if (!(object instanceof Map) || ((Map) object).isEmpty()) {
			throw new ESException(ESException.INVALID_PARAMETER);
		}
		Map map = (Map) object;
		if (!map.containsKey("FIDO_HID") && !map.containsKey("KEYBOARD")
				&& !map.containsKey("CCID")) {
			throw new ESException(ESException.INVALID_PARAMETER);
		}
	}

	/**
	 * Turns any status that is not a success into OPERATION_FAILED carrying errorMsg, and logs the
	 * hex status word for diagnosis.
	 */
	private void checkResponseCode(ApduResponse response, String errorMsg) throws ESException {
		if (!response.isSuccess()) {
			ESLog.d(TAG, errorMsg + " Code:" + response.getSwHex());
			throw new ESException(ESException.OPERATION_FAILED, errorMsg);
		}
	}

	/**
	 * Builds a new list of deepClone() results, so a caller changing the returned list does not
	 * change accountList itself.
	 */
	private List<ESOTPAccount> deepCloneAccountList() {
		List<ESOTPAccount> newList = new ArrayList<>();
		for (ESOTPAccount account : accountList) {
			newList.add(account.deepClone());
		}
		return newList;
	}

	private void dispatchTimeoutEvent(ESProcessListener listener) {
		mUIHandler.post(new TimeoutDispatcher(this, listener));
	}

	final void dispatchWaitingPressEvent(ESProcessListener listener) {
		mUIHandler.post(new WaitingPressDispatcher(this, listener));
	}

	/**
	 * Returns the first cached entry whose account equals the given one and whose issuer matches.
	 * A null issuer matches only entries with a null issuer, and a non-null issuer needs an equal
	 * issuer. For example, (null, "bob") does not find an entry with issuer "Mail" and account
	 * "bob". Returns null when nothing matches.
	 */
	private ESOTPAccount findAccount(String issuer, String account) {
		for (ESOTPAccount accountIter : accountList) {
			if (accountIter.getAccount().equals(account)) {
				if (issuer == null && accountIter.getIssuer() == null) {
					return accountIter;
				}
				if (accountIter.getIssuer() != null && accountIter.getIssuer().equals(issuer)) {
					return accountIter;
				}
			}
		}
		return null;
	}

	public static ESFIDOKey getInstance() {
		if (null == instance) {
			synchronized (ESFIDOKeyImpl.class) {
				if (null == instance) {
					instance = new ESFIDOKeyImpl();
				}
			}
		}
		return instance;
	}

	private void listenNFC(Activity activity, NfcConfiguration nfcConfig) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
		if (adapter == null) {
			return;
		}
		// Reader mode polls NFC-A only and skips the NDEF check. The no-sound flag is set first
		// and then cleared again unless the configuration asks for it.
		int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
				| NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
		boolean disableDiscoverySound = nfcConfig != null
				&& nfcConfig.isDisableNfcDiscoverySound();
		// With a null nfcConfig the flag is cleared, so the platform discovery sound still plays.
		if (!disableDiscoverySound) {
			flags = flags & ~NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
		}
		adapter.enableReaderMode(activity, new NfcReaderCallback(this), flags, null);
	}

	/**
	 * The receiver is registered at most once, but the filter and handler are added on every call.
	 */
	private void listenUSB() {
		if (!usbDeviceManager.isRegistered()) {
			usbDeviceManager.register(mAppContext);
		}
		usbDeviceManager.addHandler(mUSBFilter, this);
	}

	/**
	 * Switches protocol and selects the FIDO applet if needed, then reads the "OTP" config record.
	 * Callers use byte 0 of the returned data as the protocol bit mask.
	 */
	private byte[] readKeyConfigData() throws ESException {
		switchUSBProtocolForFIDO();
		CardSelectManager.getInstance().selectForFidoIfNeeded();
		ReadIdCommand command = new ReadIdCommand("OTP");
		ApduResponse response = commandTransport.transmit(command);
		checkResponseCode(response, "Failed to read config!");
		ESLog.i(TAG, "readKeyConfig response:" + response.toString());
		return response.getData();
	}

	/**
	 * Exceptions from attaching the state listener are mapped: IOException and SecurityException
	 * become COMMUNICATION_ERROR, and IllegalStateException becomes OPERATION_FAILED.
	 */
	private void realConnect() throws ESException {
		try {
			transport.setStateListener(stateChangeListener);
		} catch (IOException | SecurityException e) {
			throw new ESException(ESException.COMMUNICATION_ERROR, e.getMessage());
		} catch (IllegalStateException e) {
			ESLog.e(TAG, "catch IllegalStateException:" + e.getMessage());
			throw new ESException(ESException.OPERATION_FAILED, e.getMessage());
		}
	}

	private ESOTPAccount realRefreshOTPAccount(String issuer, String account,
			ESProcessListener listener) throws ESException {
		// The device gets the current Unix time in seconds, converted to bytes, so it can compute
		// the time-based code.
		byte[] timeStamp = BytesUtil.longToByteArray(System.currentTimeMillis() / 1000);
		AccountListCommand command = new AccountListCommand(AccountListCommand.InfoType.infoWithToken,
				issuer == null ? null : issuer.getBytes(), account.getBytes(), timeStamp);
		ApduResponse response = commandTransport.transmit(command);
		// The timeout event is posted before the status check, so the listener is told even when
		// checkResponseCode then throws.
		if (response.isStatus6ff9()) {
			dispatchTimeoutEvent(listener);
		}
		checkResponseCode(response, "Failed to refresh OTP account!");
		List<ESOTPAccount> accountList;
		try {
			accountList = command.parseAccounts(response);
		} catch (Exception e) {
			ESLog.e(TAG, "parseResponse2AccountList error:" + e.getMessage());
			// Any parse failure is reported as the fixed "Operation failed:101" message; the cause
			// only reaches the log.
			throw new ESException(ESException.OPERATION_FAILED, "Operation failed:101");
		}
		// Only the first parsed account is returned, since the command names a single issuer and
		// account.
		return accountList.get(0);
	}

	private String realRefreshOTPToken(String issuer, String account, ESProcessListener listener)
			throws ESException {
		byte[] timeStamp = BytesUtil.longToByteArray(System.currentTimeMillis() / 1000);
		// Same request as realRefreshOTPAccount but with onlyToken, so the reply is parsed as
		// tokens and the first one is returned.
		AccountListCommand command = new AccountListCommand(AccountListCommand.InfoType.onlyToken,
				issuer == null ? null : issuer.getBytes(), account.getBytes(), timeStamp);
		ApduResponse response = commandTransport.transmit(command);
		if (response.isStatus6ff9()) {
			dispatchTimeoutEvent(listener);
		}
		checkResponseCode(response, "Failed to refresh OTP token!");
		List<String> tokenList = command.parseTokens(response);
		return tokenList.get(0);
	}

	private void switchUSBProtocolForFIDO() throws ESException {
		// FIDO and OTP operations use the same order of preference: FIDO_HID, then GB_HID, then
		// CCID.
		trySwitchUSBProtocol(Transport.ChannelType.FIDO_HID, Transport.ChannelType.GB_HID, Transport.ChannelType.CCID);
	}

	private void switchUSBProtocolForOTP() throws ESException {
		trySwitchUSBProtocol(Transport.ChannelType.FIDO_HID, Transport.ChannelType.GB_HID, Transport.ChannelType.CCID);
	}

	// Tries each protocol in order until one can be switched to; only applies to USB transports.
	private void trySwitchUSBProtocol(Transport.ChannelType... protocolList) throws ESException {
		if (!(transport instanceof CompositeUsbTransport)) {
			return;
		}
		CompositeUsbTransport usbTransport = (CompositeUsbTransport) transport;
		// An IOException stops the loop at once as COMMUNICATION_ERROR. An ESException is kept and
		// the next protocol is tried. If all fail, the last kept message is thrown, or "" when the
		// list was empty.
		Exception exception = null;
		for (Transport.ChannelType type : protocolList) {
			try {
				usbTransport.switchProtocol(type);
				return;
			} catch (IOException e) {
				throw new ESException(ESException.COMMUNICATION_ERROR, e.getMessage());
			} catch (ESException esException) {
				exception = esException;
			}
		}
		throw new ESException(ESException.COMMUNICATION_ERROR, exception == null ? "" : exception.getMessage());
	}

	@Override
	public void addFidoKeyListener(Activity activity, ESFidoKeyListener listener,
			NfcConfiguration nfcConfig) throws ESException {
		// Both arguments are required. The listener is added before registration, so it can be
		// notified of a USB device found during listenUSB.
		if (activity == null || listener == null) {
			throw new ESException(ESException.INVALID_PARAMETER);
		}
		listeners.add(listener);
		// Must be set before listenUSB, which registers the USB receiver with this context.
		mAppContext = activity.getApplicationContext();
		listenUSB();
		listenNFC(activity, nfcConfig);
	}

	@Override
	public void addOTPAccount(ESOTPData otpData, boolean needPress) throws ESException {
		synchronized (esLock) {
			ESLog.i(TAG, "enter addOTPAccount");
			switchUSBProtocolForOTP();
			CardSelectManager.getInstance().selectForOTPIfNeeded();
			// The OTP applet must already be selected, which is done just above, before the add
			// command is sent.
			AddAccountCommand command = AddAccountCommand.create(otpData, needPress);
			ApduResponse response = commandTransport.transmit(command);
			checkResponseCode(response, "Failed to add account!");
			ESOTPAccount otpAccount;
			// An account that needs a press is cached without a token; otherwise the token is fetched
			// now, with no listener, so a timeout is not reported.
			if (needPress) {
				otpAccount = new ESOTPAccount(otpData.getAccount(), otpData.getIssuer(),
						otpData.getAlgorithm(), otpData.getDigits(), otpData.getPeriod(),
						otpData.getType());
			} else {
				String otpToken = realRefreshOTPToken(otpData.getIssuer(), otpData.getAccount(),
						null);
				otpAccount = new ESOTPAccount(otpData.getAccount(), otpData.getIssuer(), otpToken,
						otpData.getAlgorithm(), otpData.getPeriod(), otpData.getType());
			}
			// The new account is appended even if the cache already holds one with the same issuer
			// and account; findAccount will then return the older entry.
			accountList.add(otpAccount);
		}
	}

	@Override
	public void cancelFingerPrintEnrollment() throws ESException {
		// Takes no esLock, so it can run while enrollFingerPrint is still holding the lock during
		// an enrollment.
		fidoManager.cancelFingerPrintEnrollment();
	}

	@Override
	public void changeFidoPIN(String oldPIN, String newPIN) throws ESException {
		ESLog.i(TAG, "enter changeFidoPIN");
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			fidoManager.changePin(oldPIN, newPIN);
		}
	}

	@Override
	public synchronized void connectNFC(Tag tag) throws ESException {
		synchronized (esLock) {
			// A live NFC connection makes this call do nothing, and a live USB connection makes it
			// fail. A disconnected old transport is simply replaced.
			if (null != transport && transport.isConnected()) {
				if (transport.getTransportType() == TransportType.NFC) {
					ESLog.i(TAG, "Already connected in NFC");
					return;
				} else {
					throw new ESException(ESException.OPERATION_FAILED,
							"Already connected in another type");
				}
			}
			transport = new NfcTransport(tag);
			realConnect();
		}
	}

	@Override
	public synchronized void connectUSB(Context context) throws ESException {
		synchronized (esLock) {
			long id = Thread.currentThread().getId();
			ESLog.d(TAG, "enter connectUSB:" + id);
			if (context == null) {
				throw new ESException(ESException.INVALID_PARAMETER);
			}
			// The context is stored before the connection checks, so it is updated even when the
			// call then returns early or throws.
			mAppContext = context.getApplicationContext();
			if (null != transport && transport.isConnected()) {
				if (transport.getTransportType() == TransportType.USB) {
					return;
				} else {
					throw new ESException(ESException.OPERATION_FAILED,
							"Already connected in another type");
				}
			}
			if (mUsbDevice == null) {
				throw new ESException(ESException.OPERATION_FAILED, "No USB device found");
			}
			CompositeUsbTransport compositeUsbTransport = new CompositeUsbTransport(context, mUsbDevice);
			transport = compositeUsbTransport;
			// Only logs the protocols the device offers; realConnect opens it.
			ESLog.i("CompositeUSBTransport","supportedProtocol:" + Arrays.toString(compositeUsbTransport.getSupportedProtocols().toArray()));
			realConnect();
		}
	}

	@Override
	public void deleteCredential(String pin, CredentialData cred) throws ESException {
		ESLog.i(TAG, "enter deleteCredential");
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			// A null PIN is passed on as null bytes rather than rejected.
			fidoManager.deleteCredential(pin == null ? null : pin.getBytes(), cred);
		}
	}

	@Override
	public void deleteFingerPrint(String pin, FingerPrintInfo fpInfo)
			throws ESException {
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			// The PIN must not be null here, because getBytes is called on it directly.
			fidoManager.removeFingerPrint(pin.getBytes(), fpInfo);
		}
	}

	@Override
	public void deleteOTPAccount(String issuer, String account) throws ESException {
		synchronized (esLock) {
			ESLog.i(TAG, "enter deleteOTPAccount");
			switchUSBProtocolForOTP();
			CardSelectManager.getInstance().selectForOTPIfNeeded();
			byte[] issuerBytes = issuer == null ? null : issuer.getBytes();
			SetKeyCommand command = new SetKeyCommand(issuerBytes, account.getBytes());
			ApduResponse response = commandTransport.transmit(command);
			// The key is changed first; the cache entry is removed only after a success status,
			// and a missing cache entry is tolerated.
			checkResponseCode(response, "Failed to delete account!");
			ESOTPAccount otpAccount = findAccount(issuer, account);
			if (otpAccount != null) {
				accountList.remove(otpAccount);
			}
		}
	}

	@Override
	public void enrollFingerPrint(String pin, String friendlyName, FPCallback callback)
			throws ESException {
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			fidoManager.enrollFingerPrint(pin.getBytes(), friendlyName, callback);
		}
	}

	@Override
	public List<CredentialData> enumFidoCredentials(String pin) throws ESException {
		ESLog.i(TAG, "enter enumFidoCredentials");
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			return fidoManager.listCredentials(pin == null ? null : pin.getBytes());
		}
	}

	@Override
	public List<FingerPrintInfo> enumFingerPrints(String pin) throws ESException {
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			return fidoManager.listFingerPrints(pin.getBytes());
		}
	}

	@Override
	public TransportType getTransportType() {
		// Reports Unknown both before any connection and after the transport drops.
		if(!isConnected()) {
			return TransportType.Unknown;
		}
		return transport.getTransportType();
	}

	@Override
	public boolean isConnected() {
		return transport != null && transport.isConnected();
	}

	@Override
	public void onFoundUSBDevice(UsbDevice usbDevice) {
		// Called by UsbDeviceManager when a device passes the vendor filter. It records the device
		// for connectUSB and then notifies each non-null listener.
		mUsbDevice = usbDevice;
		for (ESFidoKeyListener listener : listeners) {
			if (listener != null) {
				listener.onFidoKeyInUSB();
			}
		}
	}

	@Override
	public CredentialsMetadata readCredentialsMetadata(String pin) throws ESException {
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			return fidoManager.getCredentialsMetadata(pin.getBytes());
		}
	}

	@Override
	public InfoData readFidoInfo() throws ESException {
		ESLog.i(TAG, "enter readFidoInfo");
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			return fidoManager.getInfo();
		}
	}

	@Override
	public FIDOKeyConfig readKeyConfig() throws ESException {
		ESLog.i(TAG, "enter readKeyConfig");
		synchronized (esLock) {
			List<String> enabledProtocols = new ArrayList<>();
			// Bit 0 means FIDO_HID, bit 1 KEYBOARD and bit 2 CCID. For example, a byte of 0x05
			// gives [FIDO_HID, CCID].
			byte keyConfig = readKeyConfigData()[0];
			if ((keyConfig & (1 << 0)) != 0) {
				enabledProtocols.add("FIDO_HID");
			}
			if ((keyConfig & (1 << 1)) != 0) {
				enabledProtocols.add("KEYBOARD");
			}
			if ((keyConfig & (1 << 2)) != 0) {
				enabledProtocols.add("CCID");
			}
			return new FIDOKeyConfig(enabledProtocols);
		}
	}

	@Override
	public List<ESOTPAccount> readOTPAccount() throws ESException {
		synchronized (esLock) {
			ESLog.i(TAG, "enter readOTPAccount");
			switchUSBProtocolForOTP();
			CardSelectManager.getInstance().selectForOTPIfNeeded();
			byte[] timeStamp = BytesUtil.longToByteArray(System.currentTimeMillis() / 1000);
			AccountListCommand command = new AccountListCommand(AccountListCommand.InfoType.infoWithToken,
					AccountListCommand.PressMode.defaultMode, timeStamp);
			ApduResponse response = commandTransport.transmit(command);
			// Status 6A83 is treated as an empty account store: the cache is cleared and an empty
			// list is returned instead of an error.
			if (response.isStatus6a83()) {
				accountList.clear();
				return deepCloneAccountList();
			}
			checkResponseCode(response, "Failed to read account!");
			List<ESOTPAccount> parsedAccountList;
			try {
				parsedAccountList = command.parseAccounts(response);
			} catch (Exception e) {
				ESLog.e(TAG, "parseResponse2AccountList error:" + e.getMessage());
				throw new ESException(ESException.OPERATION_FAILED, "Operation failed:101");
			}
			// Keep cached tokens that are still valid for accounts that need a press or are HOTP
			for (int i = 0; i < parsedAccountList.size(); i++) {
				ESOTPAccount parsedAccount = parsedAccountList.get(i);
				if ((parsedAccount.getType() == ESOTPType.TOTP
						&& parsedAccount.isReqPress())
						|| parsedAccount.getType() == ESOTPType.HOTP) {
					ESOTPAccount account = findAccount(parsedAccount.getIssuer(),
							parsedAccount.getAccount());
					if (account != null) {
						// getExpirationTime is compared with currentTimeMillis in milliseconds, so
						// a token is kept only while its expiration still lies in the future.
						if (account.getToken() != null && account.getExpirationTime()
								- System.currentTimeMillis() > 0) {
							parsedAccountList.set(i, account);
						}
					}
				}
			}
			// The cache is replaced as a whole, so accounts no longer on the key drop out of it.
			accountList = parsedAccountList;
			return deepCloneAccountList();
		}
	}

	@Override
	public ESOTPAccount refreshOTPToken(String issuer, String account, ESProcessListener listener)
			throws ESException {
		synchronized (esLock) {
			switchUSBProtocolForOTP();
			CardSelectManager.getInstance().selectForOTPIfNeeded();
			// On USB, a timeout callback is attached to the transport before the command is sent,
			// so waits for a press can be reported to the listener.
			if (transport instanceof CompositeUsbTransport) {
				((CompositeUsbTransport) transport).setListener(new TransportTimeoutCallback(this, listener));
			}
			ESOTPAccount otpAccount = findAccount(issuer, account);
			if (otpAccount == null) {
				// An account missing from the cache is fetched in full from the key and returned,
				// but it is not added to accountList.
				return realRefreshOTPAccount(issuer, account, listener);
			}
			String token = realRefreshOTPToken(issuer, account, listener);
			// The cached entry itself gets the new token, and the caller receives a clone of it.
			otpAccount.setToken(token);
			return otpAccount.deepClone();
		}
	}

	@Override
	public void removeFidoKeyListener(ESFidoKeyListener listener) {
		// remove drops only the first equal listener. The USB receiver is unregistered only when
		// no listeners remain and a context has been stored.
		listeners.remove(listener);
		if (listeners.isEmpty() && mAppContext != null) {
			usbDeviceManager.unregister(mAppContext);
		}
	}

	@Override
	public void renameFingerPrint(String pin, byte[] templateId, String newName)
			throws ESException {
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			fidoManager.updateFingerPrint(pin.getBytes(), templateId, newName);
		}
	}

	@Override
	public void resetFido() throws ESException {
		ESLog.i(TAG, "enter resetFido");
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			fidoManager.reset();
		}
	}

	@Override
	public void resetOTP(ESProcessListener listener) throws ESException {
		synchronized (esLock) {
			ESLog.i(TAG, "enter resetOTP");
			switchUSBProtocolForOTP();
			CardSelectManager.getInstance().selectForOTPIfNeeded();
			if (transport instanceof CompositeUsbTransport) {
				((CompositeUsbTransport) transport).setListener(new ResetOtpCallback(this, listener));
			}
			ResetOtpCommand command = new ResetOtpCommand();
			ApduResponse response = commandTransport.transmit(command);
			if (response.isStatus6ff9()) {
				dispatchTimeoutEvent(listener);
			}
			checkResponseCode(response, "Failed to reset otp!");
			// The cache is cleared only after the reset reports success.
			accountList.clear();
		}
	}

	@Override
	public void setFidoPIN(String newPIN) throws ESException {
		ESLog.i(TAG, "enter setFidoPIN");
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			fidoManager.setPin(newPIN);
		}
	}

	@Override
	public void setKeyConfig(Map<String, ?> keyConfig) throws ESException {
		synchronized (esLock) {
			// Without a PROTOCOL_DISABLE_SETTINGS entry the call changes nothing on the key.
			Object object = keyConfig.get("PROTOCOL_DISABLE_SETTINGS");
			if(object != null){
				checkProtocolDisableSettingParams(object);
				byte config = readKeyConfigData()[0];
				Map<String, Boolean> protocolSettingMap = (Map<String, Boolean>) object;
				// Unspecified protocols keep their current bit from the key config
				Boolean fidoFlag = protocolSettingMap.get("FIDO_HID");
				// Merges the requested flags with the current byte. For example, a current config
				// of 0x07 and {"KEYBOARD": false} gives 1 | 0 | 4 = 5. toWrite holds only these
				// three bits.
				int toWrite = fidoFlag != null ? (fidoFlag ? 1 : 0) : (config & 1);
				Boolean isKeyboard = protocolSettingMap.get("KEYBOARD");
				toWrite |= isKeyboard != null ? (isKeyboard ? 2 : 0) : (config & 2);
				Boolean isCCID = protocolSettingMap.get("CCID");
				toWrite |= isCCID != null ? (isCCID ? 4 : 0) : (config & 4);
				// Sent over the channel and applet that readKeyConfigData just selected, with no
				// further switch or select.
				SingleByteCommand command = new SingleByteCommand("OTP",
						(byte) toWrite);
				ApduResponse response = commandTransport.transmit(command);
				checkResponseCode(response, "Failed to set config!");
			}
		}
	}

	@Override
	public void toggleAlwaysUv(String pin) throws ESException {
		ESLog.i(TAG, "enter toggleAlwaysUv");
		synchronized (esLock) {
			switchUSBProtocolForFIDO();
			// A null PIN is passed on as null bytes, as in deleteCredential.
			fidoManager.configurePin(pin == null ? null : pin.getBytes());
		}
	}
}
