/*
 * Keeps the app's settings and registration/license state in one private SharedPreferences file
 * through a lazily created singleton. Every instance method is synchronized on that single
 * instance, and every setter writes with commit(), so a value is stored before the call returns.
 * Password, super key and license fields are stored encrypted with Encryption under a fixed key
 * string and read back through readEncrypted, which turns a missing or undecryptable value into
 * "". getInstance must run first, because it sets appContext, which the locale, unique id and
 * empty-input fallbacks read.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.util.Encryption;
import com.pelsavio.tmmssuite.util.HashUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/* Represents a utility for access preference in a nice synchronized manner. */
public class PreferenceHelper {

	/**
	 * Tag for the error and debug logs written when a setter gets empty input or a prefill
	 * mismatch is found.
	 */
	private final static String TAG = LogTagUtil.getLogTag(PreferenceHelper.class);

    /**
     * Name of the preferences file; every key constant below is a key inside it.
     */
    private final static String NETWORK_PREF = "NETWORK_PREF";
    private SharedPreferences prefs = null;
    private static PreferenceHelper instance = null;
    /**
     * Context from the first getInstance call, kept for the methods that need resources, the
     * license hash or NetworkJobManager.
     */
    private static Context appContext = null;

    private final static String REGISTRATION_ID = "REGISTRATION_ID";
    private final static String WAS_STARTED = "WAS_STARTED";
    private final static String HASHED_ACCOUNT_ID = "HASHED_ACCOUNT_ID";
    private final static String HASHED_PASSWORD = "HASHED_PASSWORD";
    private final static String ENCRYPT_PASSWORD = "ENCRYPT_PASSWORD";
    private final static String AUTH_KEY = "AUTH_KEY";
    private final static String ORIGINAL_ACCOUNT = "ORIGINAL_ACCOUNT";
    private final static String SUPERKEY = "SUPERKEY";
    private final static String LICENSE_STATUS = "LICENSE_STATUS";
    private final static String BIZ_TYPE = "BIZ_TYPE";
    
    private final static String EXPIREDATE = "EXPIREDATE";
    private final static String AUTORENEW = "AUTORENEW";
    private final static String EOSKEY = "EOSKEY";
    private final static String EOLKEY = "EOLKEY";
    private final static String MODEL = "MODEL"; // string representing device model
    private final static String UID = "UID"; // string representing user id
    private final static String isTransferable = "isTransferable"; // true/false = Transferable/UnTransferable
	private final static String LAST_APP_INVENTORY_TIME = "LAST_APP_INVENTORY_TIME"; // long value to indicate the last upload app inventory time
	
	private final static String LastPopupName = "LastPopupName";
	private final static String LastPopupDate = "LastPopupDate";
	
	private final static String Serial = "Serial"; // string value to indicate the registration serial number
	
	private final static String PreFillEmail = "PreFillEmail"; // string value to indicate the prefill email		
	private final static String LatestAK = "LatestAK";
	
	private final static String FinishRegister = "FinishRegister";
	private final static String AvailableTmmsLicense = "AvailableTmmsLicense";
	private final static String AvailableTiLicense = "AvailableTiLicense";
	private final static String LicenseSyncPending = "LicenseSyncPending";
	private final static String RegisterPending = "RegisterPending";
	private final static String AuthKeyValid = "AuthKeyValid";
	private final static String Licensed = "Licensed";
	private final static String LicenseAcquired = "LicenseAcquired";
	private final static String LicenseCheckDone = "LicenseCheckDone";
	private final static String LicenseQueryDone = "LicenseQueryDone";
	private final static String AccountActivated = "AccountActivated";
	private final static String LoggedIn = "LoggedIn";
	private final static String NoLicenseSelectPopup = "NoLicenseSelectPopup";
    
	/**
	 * Opens the file with MODE_PRIVATE, so only this app can read it.
	 */
	private PreferenceHelper(Context context) {
        this.prefs = context.getSharedPreferences(NETWORK_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class, so two first callers cannot create two instances; contexts passed
     * on later calls are ignored.
     */
    public synchronized static PreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceHelper(context);
            appContext = context;
        }

        return instance;
    }

    public synchronized String getRegistrationId() {
        return prefs.getString(REGISTRATION_ID, "");
    }

    public synchronized void setRegistrationId(String token) {
        // commit() writes synchronously and blocks the caller, and the method lock is held while
        // it does.
        prefs.edit().putString(REGISTRATION_ID, token).commit();
    }
    
    public synchronized void setWasStarted(boolean started) {
        prefs.edit().putBoolean(WAS_STARTED, started).commit();
    }

    public synchronized String getHashedAccountId() {
        return prefs.getString(HASHED_ACCOUNT_ID, "");
    }

    public synchronized void setHashedAccountId(String accountId) {
        prefs.edit().putString(HASHED_ACCOUNT_ID, accountId).commit();
    }

    public synchronized String getHashedPassword() {
        return prefs.getString(HASHED_PASSWORD, "");
    }

    /**
     * A null or empty password is replaced by a SHA-256 hash of a fixed prefix plus the stored
     * hashed account id, so the account id should be set first; a password sync is then requested
     * so the server side follows.
     */
    public synchronized void setHashedPassword(String password) {
        if (password == null || password.length() == 0) {
        	Log.e(TAG, "setHashed null Password");
        	password = HashUtil.hashString("12345678" + getHashedAccountId(), "SHA-256");
        	// NetworkJobManager is called while this helper's lock is held.
        	NetworkJobManager.getInstance(appContext).requestPasswordSync(false);
        }
        prefs.edit().putString(HASHED_PASSWORD, password).commit();
    }

    public synchronized String getAuthKey() {
        return prefs.getString(AUTH_KEY, "");
    }

    public synchronized void setAuthKey(String key) {
        prefs.edit().putString(AUTH_KEY, key).commit();
    }

    public synchronized String getOriginalAccount() {
        return prefs.getString(ORIGINAL_ACCOUNT, "");
    }

    public synchronized void setOriginalAccount(String account) {
    	// A null account is ignored and the previous value is kept; an empty string is still
    	// stored.
    	if (account != null) prefs.edit().putString(ORIGINAL_ACCOUNT, account).commit();
    }
    
    public synchronized String getEncryptPassword() {
        return readEncrypted(ENCRYPT_PASSWORD);
    }

    /**
     * Returns "" when the key is absent or its stored value is empty, and also when decryptString
     * returns null; otherwise it returns the plain text. Example: nothing saved under SUPERKEY, so
     * getSuperKey() gives "".
     */
    private synchronized String readEncrypted(String key){
    	String encryptedV = prefs.getString(key, "");
        String decryptVV = "";
        if (encryptedV.length() == 0)
        	decryptVV = "";
        else {
	        decryptVV = Encryption.decryptString("com.trend.tmms", encryptedV);
	        if (decryptVV == null) decryptVV = "";
        }
        return decryptVV;
    }
    
    public synchronized void setEncryptPassword(String ePassword) {
        // Stored as the hex form returned by encryptToHex; getEncryptPassword reverses it with the
        // same key string.
        String encryptedV = Encryption.encryptToHex("com.trend.tmms", ePassword);
        prefs.edit().putString(ENCRYPT_PASSWORD, encryptedV).commit();
    }

    public synchronized String getSuperKey() {
        return readEncrypted(SUPERKEY);
    }

    public synchronized void setSuperKey(String key) {
    	// Same fallback as setHashedPassword, but the default is built from the device license
    	// hash and a super key change is requested instead.
    	if (key == null || key.length() == 0) {
    		Log.e(TAG, "set superKey is null");
    		key = HashUtil.hashString("12345678" + com.pelsavio.tmmssuite.util.LicenseHashUtil.getLicenseHash(appContext), "SHA-256");
    		NetworkJobManager.getInstance(appContext).requestSuperKeyChange(false);
    	}
    	String encryptedV = key;    	
        // After the fallback the key is normally non-empty, so this branch encrypts; the two logs
        // only record an empty value before or after encryption, and whatever encryptedV holds is
        // still written.
        if (key != null && key.length() > 0)
        	encryptedV = Encryption.encryptToHex("com.trend.tmms", key);
    	else 
    		Log.e(TAG, "set superKey is still null before encrypt");    		
        if (encryptedV == null || encryptedV.length() == 0) 
        	Log.e(TAG, "set superKey is null after encrypt");    		        
        prefs.edit().putString(SUPERKEY, encryptedV).commit();
    }

    /** @return the device locale, mapped by LocaleMapper. */
    public synchronized String getLocale() {
    	// Reads appContext, so getInstance must have run; the locale's toString (such as "en_US")
    	// is what LocaleMapper receives.
    	return com.pelsavio.tmmssuite.util.LocaleMapper.mapLocale(appContext.getResources().getConfiguration().locale.toString());
    }

    public synchronized String getModel() {
        // Falls back to the device's Build.MODEL when no MODEL value is stored.
        return prefs.getString(MODEL, android.os.Build.MODEL);
    }

    /** The id the servers know this device by: the hash of its IMEI. */
    public synchronized String getUniqueId() {
        // A null hash becomes "", so callers always get a non-null string.
        String id = com.pelsavio.tmmssuite.util.LicenseHashUtil.getLicenseHash(appContext);
        return id == null ? "" : id;
    }

    public synchronized String getUid() {
        return prefs.getString(UID, "");
    }

    public synchronized NetworkJobManager.JobInfo getLicenseInfo() {
    	// Each of the four fields is decrypted on its own, so any that is missing comes back as ""
    	// while the others keep their values.
    	return new NetworkJobManager.JobInfo(readEncrypted(LICENSE_STATUS), readEncrypted(BIZ_TYPE), readEncrypted(EXPIREDATE), readEncrypted(AUTORENEW));
    }

    /** use jobName/jobType/jobKey/jobData to store */
    public synchronized void saveLicenseInfo(NetworkJobManager.JobInfo info) {
    	// Four separate commits, not one transaction; the method lock keeps other callers of this
    	// helper from reading a half-written set.
    	prefs.edit().putString(LICENSE_STATUS, Encryption.encryptToHex("com.trend.tmms", info.jobName)).commit();
    	prefs.edit().putString(BIZ_TYPE, Encryption.encryptToHex("com.trend.tmms", info.jobType)).commit();
    	prefs.edit().putString(EXPIREDATE, Encryption.encryptToHex("com.trend.tmms", info.jobKey)).commit();
    	prefs.edit().putString(AUTORENEW, Encryption.encryptToHex("com.trend.tmms", info.jobData)).commit();
    }

    public synchronized void setEosKey(boolean eos) {
    	prefs.edit().putBoolean(EOSKEY, eos).commit();
    }

    public synchronized boolean isEosKey() {
    	return prefs.getBoolean(EOSKEY, false);
    }

    public synchronized void setEolKey(boolean eol) {
    	prefs.edit().putBoolean(EOLKEY, eol).commit();
    }

    public synchronized boolean isEolKey() {
    	return prefs.getBoolean(EOLKEY, false);
    }
    
    public synchronized void setTransferable(boolean to) { // true/false - transferable/untransferable
    	prefs.edit().putBoolean(isTransferable, to).commit();
    }
    
    public synchronized void setLastAppInventoryTime(long mm) {
    	prefs.edit().putLong(LAST_APP_INVENTORY_TIME, mm).commit();
	}

	public synchronized long getLastAppInventoryTime() {
    	// 0 means no inventory upload time has been recorded.
    	return prefs.getLong(LAST_APP_INVENTORY_TIME, 0);
	}
	
	public synchronized void setLastPopupName(String name) {
    	prefs.edit().putString(LastPopupName, name).commit();
	}

	public synchronized String getLastPopupName() {
    	return prefs.getString(LastPopupName, "");
	}
	public synchronized void setLastPopupDate(String date) {
    	prefs.edit().putString(LastPopupDate, date).commit();
	}

	public synchronized String getLastPopupDate() {
    	return prefs.getString(LastPopupDate, "");
	}
		
	/** Saves the serial. When the email was prefilled, a non-empty email 
	 * takes precedence over the registration serial. */
	public synchronized void saveSerial(String registrationSerial, String email) {
		if (isEmailPrefilled()) {
			if (email == null || email.length() == 0) {
				if (registrationSerial != null && registrationSerial.length() != 0)
					email = registrationSerial;
				else email = "";
			} 
		} else {
			if (registrationSerial != null && registrationSerial.length() != 0)
				email = registrationSerial;
			else 
				if (email == null || email.length() == 0) email = "";
		}
		prefs.edit().putString(Serial, email).commit();
	}

	public synchronized String getSerial() {
    	return prefs.getString(Serial, "");
	}
	
	public synchronized void setPreFillEmail(String email) {
		// Values without "@" and empty values are ignored, and the previous prefill email is kept.
		if (email != null && email.length() != 0 && email.contains("@"))
    		prefs.edit().putString(PreFillEmail, email).commit();
	}
	
	/** @return true if the original account matches the prefilled email */
	public synchronized boolean isEmailPrefilled() {
		// An unset original account is "", which never matches a non-empty prefill.
		return matchesPreFillEmail(getOriginalAccount());
	}
	
	public synchronized boolean matchesPreFillEmail(String email) {
		String prefilled = prefs.getString(PreFillEmail, "");
		// With no prefill email stored, nothing counts as prefilled.
		if (prefilled == null || prefilled.length() == 0) return false;
		if (email.compareToIgnoreCase(prefilled) != 0) {
			Log.d(TAG, "prefill " + prefilled + " but actual is " + email);
			return false;
		} 
		return true;
	}
	
	public synchronized void setLatestAk(String ak) {
		if (ak != null)
    		prefs.edit().putString(LatestAK, ak).commit();
	}
	
	public synchronized String getLatestAk() {
		return prefs.getString(LatestAK, "");
	}

	/** Null counts are kept as they were. */
	public synchronized void setAvailableLicenses(String tmmsLicenses, String tiLicenses) {
		// One editor and one commit, so both counts are written together.
		SharedPreferences.Editor editor = prefs.edit();
		if (tmmsLicenses != null) editor.putString(AvailableTmmsLicense, tmmsLicenses);
		if (tiLicenses != null) editor.putString(AvailableTiLicense, tiLicenses);
		editor.commit();
	}

	public synchronized void setLicenseSyncPending(boolean pending) {
		prefs.edit().putBoolean(LicenseSyncPending, pending).commit();
	}

	public synchronized boolean isRegisterPending() {
		// Boolean flags in this file read as false until they are set.
		return prefs.getBoolean(RegisterPending, false);
	}

	public synchronized void setAuthKeyValid(boolean valid) {
		prefs.edit().putBoolean(AuthKeyValid, valid).commit();
	}

	public synchronized void setLicensed(boolean licensed) {
		prefs.edit().putBoolean(Licensed, licensed).commit();
	}

	public synchronized boolean isLicensed() {
		return prefs.getBoolean(Licensed, false);
	}

	public synchronized void setLicenseAcquired(boolean acquired) {
		prefs.edit().putBoolean(LicenseAcquired, acquired).commit();
	}

	public synchronized void setLicenseCheckDone(boolean done) {
		prefs.edit().putBoolean(LicenseCheckDone, done).commit();
	}

	public synchronized void setLicenseQueryDone(boolean done) {
		prefs.edit().putBoolean(LicenseQueryDone, done).commit();
	}

	public synchronized void setAccountActivated(boolean activated) {
		prefs.edit().putBoolean(AccountActivated, activated).commit();
	}

	public synchronized void setLoggedIn(boolean loggedIn) {
		prefs.edit().putBoolean(LoggedIn, loggedIn).commit();
	}

	public synchronized void setFinishRegister(boolean finish) {
    	prefs.edit().putBoolean(FinishRegister, finish).commit();
	}
	
	public synchronized boolean isFinishRegister() {
    	return prefs.getBoolean(FinishRegister, false);
	}
	
	public synchronized void setNoLicenseSelectPopup(boolean finish) {
    	prefs.edit().putBoolean(NoLicenseSelectPopup, finish).commit();
	}

}
