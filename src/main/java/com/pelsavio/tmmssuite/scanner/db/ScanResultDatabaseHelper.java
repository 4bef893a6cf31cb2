/*
 * Keeps the results of app security scans in a local SQLite file that holds four tables with the
 * same columns: an installed-app list plus add, update and delete lists. saveScanResult adjusts
 * each scan result by white-list status and feature flags, then compares it with the stored
 * installed row to decide whether to insert it, update it, or only clear its deleted mark. Added
 * and updated apps are also copied into their own lists, which getAppListByType reads back as
 * JSON. The is_deleted column gives a soft delete: after setAllAppsDeleted(true), saving each
 * scanned app sets its flag back to 0, so rows still at 1 are the ones getDeletedApps returns and
 * clearDeletedInstalledApps removes. getScanStatus folds stored risk levels and device settings
 * from SharedPreferences into one status code.
 */
package com.pelsavio.tmmssuite.scanner.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelsavio.tmmssuite.scanner.security.AppRiskDetails;
import com.pelsavio.tmmssuite.scanner.security.AppScanInfo;
import com.pelsavio.tmmssuite.scanner.security.SecurityInfo;
import com.pelsavio.tmmssuite.util.WhiteListUtil;
import feature.config.app.flags.FeatureSwitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton that owns one writable database handle; callers reach it only through
 * getInstance.
 */
@SuppressLint("LongLogTag")
public class ScanResultDatabaseHelper {
    private static final String TAG = "ScanResultDatabaseHelper";
    private ScanResultDatabaseOpenHelper dbOpenHelper = null;
    /**
     * Opened once in the constructor and shared by every query and write below.
     */
    private SQLiteDatabase database = null;
    private static ScanResultDatabaseHelper instance;
    /**
     * Static and replaced on each getInstance call; getScanStatus and saveScanResult read it, so
     * getInstance must run before them.
     */
    private static Context appContext;
    /**
     * Only getScanStatus uses this shared field; the other queries keep their cursor in a local
     * variable.
     */
    private Cursor cursor = null;

    /**
     * Builds the four tables the first time the database file is opened.
     */
    private static class ScanResultDatabaseOpenHelper extends SQLiteOpenHelper {
        public ScanResultDatabaseOpenHelper(Context context) {
            // Schema version 1 is passed here, so onUpgrade runs only if this number is raised.
            super(context, ScanResultDatabaseHelper.databaseFileName, null, 1);
        }

        /**
         * All four tables have the same columns, so the one ContentValues built in saveScanResult
         * can be inserted into any of them.
         */
        private void createInstalledAppTable(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE scannedinstalledapplist" + "(_id INTEGER PRIMARY KEY, "
                    + "PackageName TEXT, " + "VersionCode TEXT, " + "AppName TEXT, " + "Version TEXT, "
                    + "FileSize TEXT, " + "Permission TEXT, " + "InstallTime INTEGER, "
                    + "MarsLastScanTime INTEGER, " + "FormattedPublicKey TEXT, " + "DexDigestString TEXT, "
                    + "MarsMaliciousRiskLevel INTEGER, " + "MarsMaliciousType INTEGER, "
                    + "MarsVulnerabilityRiskLevel INTEGER, " + "MarsPrivacyRiskLevel INTEGER, "
                    + "MarsIsRepacked INTEGER, " + "MarsVulnerabilityBitmap TEXT, "
                    + "MarsPrivacyBitmap TEXT, "
                    + "is_deleted INTEGER DEFAULT 0 " + "); ");
        }

        private void createAddAppTable(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE scannedaddapplist" + "(_id INTEGER PRIMARY KEY, "
                    + "PackageName TEXT, " + "VersionCode TEXT, " + "AppName TEXT, " + "Version TEXT, "
                    + "FileSize TEXT, " + "Permission TEXT, " + "InstallTime INTEGER, "
                    + "MarsLastScanTime INTEGER, " + "FormattedPublicKey TEXT, " + "DexDigestString TEXT, "
                    + "MarsMaliciousRiskLevel INTEGER, " + "MarsMaliciousType INTEGER, "
                    + "MarsVulnerabilityRiskLevel INTEGER, " + "MarsPrivacyRiskLevel INTEGER, "
                    + "MarsIsRepacked INTEGER, " + "MarsVulnerabilityBitmap TEXT, "
                    + "MarsPrivacyBitmap TEXT, "
                    + "is_deleted INTEGER DEFAULT 0 " + "); ");
        }

        private void createUpdateAppTable(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE scannedupdateapplist" + "(_id INTEGER PRIMARY KEY, "
                    + "PackageName TEXT, " + "VersionCode TEXT, " + "AppName TEXT, " + "Version TEXT, "
                    + "FileSize TEXT, " + "Permission TEXT, " + "InstallTime INTEGER, "
                    + "MarsLastScanTime INTEGER, " + "FormattedPublicKey TEXT, " + "DexDigestString TEXT, "
                    + "MarsMaliciousRiskLevel INTEGER, " + "MarsMaliciousType INTEGER, "
                    + "MarsVulnerabilityRiskLevel INTEGER, " + "MarsPrivacyRiskLevel INTEGER, "
                    + "MarsIsRepacked INTEGER, " + "MarsVulnerabilityBitmap TEXT, "
                    + "MarsPrivacyBitmap TEXT, "
                    + "is_deleted INTEGER DEFAULT 0 " + "); ");
        }

        private void createDeleteAppTable(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE scanneddeleteapplist" + "(_id INTEGER PRIMARY KEY, "
                    + "PackageName TEXT, " + "VersionCode TEXT, " + "AppName TEXT, " + "Version TEXT, "
                    + "FileSize TEXT, " + "Permission TEXT, " + "InstallTime INTEGER, "
                    + "MarsLastScanTime INTEGER, " + "FormattedPublicKey TEXT, " + "DexDigestString TEXT, "
                    + "MarsMaliciousRiskLevel INTEGER, " + "MarsMaliciousType INTEGER, "
                    + "MarsVulnerabilityRiskLevel INTEGER, " + "MarsPrivacyRiskLevel INTEGER, "
                    + "MarsIsRepacked INTEGER, " + "MarsVulnerabilityBitmap TEXT, "
                    + "MarsPrivacyBitmap TEXT, "
                    + "is_deleted INTEGER DEFAULT 0 " + "); ");
        }

        /**
         * Called by SQLiteOpenHelper only when the file does not exist yet, triggered here by the
         * constructor's getWritableDatabase call.
         */
        @Override
        public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
            createInstalledAppTable(paramSQLiteDatabase);
            createAddAppTable(paramSQLiteDatabase);
            createUpdateAppTable(paramSQLiteDatabase);
            createDeleteAppTable(paramSQLiteDatabase);
            Log.d(TAG, "create db " + databaseFileName);
        }

        @Override
        public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVersion, int newVersion) {
            Log.d(TAG, "database will upgrade");
            // Only the installed-app table is dropped before onCreate runs again.
            paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS scannedinstalledapplist");
            onCreate(paramSQLiteDatabase);
        }
    }

    /**
     * Private so that only getInstance creates the object; getWritableDatabase creates the file
     * and tables on first use.
     */
    private ScanResultDatabaseHelper(Context context) {
        dbOpenHelper = new ScanResultDatabaseOpenHelper(context);
        database = dbOpenHelper.getWritableDatabase();
    }

    /**
     * The singleton is built from the application context, and appContext is overwritten on every
     * call with the caller's application context; later SharedPreferences and white-list lookups
     * use it.
     */
    public static synchronized ScanResultDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the helper does not hold on to a short-lived
            // Activity context.
            instance = new ScanResultDatabaseHelper(context.getApplicationContext());
        }
        appContext = context.getApplicationContext();
        return instance;
    }

    /**
     * Read by the open-helper constructor, so assigning a new name changes the file only if it
     * happens before the first getInstance call.
     */
    public static String databaseFileName = "scannedresult.dat";

    /**
     * Removes the rows for a package from the installed list outright, with no soft delete; a null
     * or empty name does nothing.
     */
    public void deleteInstalledApp(String pkgName) {
        if (pkgName != null && pkgName.isEmpty() == false) {
            String whereClauses = "PackageName = ?";
            String[] args = { pkgName };
            database.delete("scannedinstalledapplist", whereClauses, args);
        }
    }

    /*
     * mark the given package as not deleted in the installed app list
     */
    public synchronized void restoreInstalledApp(String pkg) {
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 0);
        String whereClauses = "PackageName = ?";
        String[] args = { pkg };
        database.update("scannedinstalledapplist", cv, whereClauses, args);
    }

    /*
     * get all installed app records that are not marked as deleted
     */
    public JSONArray getInstalledApps() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        String sql = "";

        // Permission is stored as bracketed text, so it is turned back into a JSON array of
        // integers by parseIntArray.
        sql = "SELECT PackageName, AppName, VersionCode, AppName, Version, FileSize, Permission, InstallTime, MarsLastScanTime, FormattedPublicKey, DexDigestString, MarsMaliciousRiskLevel, MarsMaliciousType, MarsVulnerabilityRiskLevel, MarsPrivacyRiskLevel, MarsIsRepacked, MarsVulnerabilityBitmap, MarsPrivacyBitmap FROM "
                + "scannedinstalledapplist" + " where is_deleted = 0";

        try {

            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("PackageName", cursor.getString(cursor.getColumnIndex("PackageName")));
                obj.put("VersionCode", cursor.getString(cursor.getColumnIndex("VersionCode")));
                obj.put("AppName", cursor.getString(cursor.getColumnIndex("AppName")));
                obj.put("Version", cursor.getString(cursor.getColumnIndex("Version")));
                obj.put("FileSize", cursor.getString(cursor.getColumnIndex("FileSize")));
                obj.put("Permission", parseIntArray(cursor.getString(cursor.getColumnIndex("Permission"))));

                // Integer columns are read with getLong or getInt, so a NULL column (for example
                // InstallTime when saveScanResult had no packageInfo) comes out as 0.
                obj.put("InstallTime", cursor.getLong(cursor.getColumnIndex("InstallTime")));
                obj.put("MarsLastScanTime", cursor.getLong(cursor.getColumnIndex("MarsLastScanTime")));

                obj.put("FormattedPublicKey", cursor.getString(cursor.getColumnIndex("FormattedPublicKey")));

                obj.put("DexDigestString", cursor.getString(cursor.getColumnIndex("DexDigestString")));

                obj.put("MarsMaliciousRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsMaliciousRiskLevel")));
                obj.put("MarsMaliciousType", cursor.getInt(cursor.getColumnIndex("MarsMaliciousType")));
                obj.put("MarsVulnerabilityRiskLevel",
                        cursor.getInt(cursor.getColumnIndex("MarsVulnerabilityRiskLevel")));
                obj.put("MarsPrivacyRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")));
                obj.put("MarsIsRepacked", cursor.getInt(cursor.getColumnIndex("MarsIsRepacked")));

                obj.put("MarsPrivacyRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")));

                obj.put("MarsVulnerabilityBitmap", cursor.getString(cursor.getColumnIndex("MarsVulnerabilityBitmap")));
                obj.put("MarsPrivacyBitmap", cursor.getString(cursor.getColumnIndex("MarsPrivacyBitmap")));

                array.put(obj);
            }

        } catch (JSONException e) {
            // A JSONException ends the loop early; the objects already added are still returned,
            // and the finally block closes the cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return array;
    }

    /*
     * get all deleted apps records,
     */

    public synchronized JSONArray getDeletedApps() {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        String sql = "";

        sql = "SELECT PackageName, AppName, VersionCode, AppName, Version, FileSize, Permission, InstallTime, MarsLastScanTime, FormattedPublicKey, DexDigestString, MarsMaliciousRiskLevel, MarsMaliciousType, MarsVulnerabilityRiskLevel, MarsPrivacyRiskLevel, MarsIsRepacked, MarsVulnerabilityBitmap, MarsPrivacyBitmap FROM "
                + "scannedinstalledapplist" + " where is_deleted = 1";

        try {

            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();
                obj.put("PackageName", cursor.getString(cursor.getColumnIndex("PackageName")));
                obj.put("VersionCode", cursor.getString(cursor.getColumnIndex("VersionCode")));
                obj.put("AppName", cursor.getString(cursor.getColumnIndex("AppName")));
                obj.put("Version", cursor.getString(cursor.getColumnIndex("Version")));
                obj.put("FileSize", cursor.getString(cursor.getColumnIndex("FileSize")));
                obj.put("Permission", parseIntArray(cursor.getString(cursor.getColumnIndex("Permission"))));

                obj.put("InstallTime", cursor.getLong(cursor.getColumnIndex("InstallTime")));
                obj.put("MarsLastScanTime", cursor.getLong(cursor.getColumnIndex("MarsLastScanTime")));

                obj.put("FormattedPublicKey", cursor.getString(cursor.getColumnIndex("FormattedPublicKey")));

                obj.put("DexDigestString", cursor.getString(cursor.getColumnIndex("DexDigestString")));

                obj.put("MarsMaliciousRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsMaliciousRiskLevel")));
                obj.put("MarsMaliciousType", cursor.getInt(cursor.getColumnIndex("MarsMaliciousType")));
                obj.put("MarsVulnerabilityRiskLevel",
                        cursor.getInt(cursor.getColumnIndex("MarsVulnerabilityRiskLevel")));
                obj.put("MarsPrivacyRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")));
                obj.put("MarsIsRepacked", cursor.getInt(cursor.getColumnIndex("MarsIsRepacked")));

                obj.put("MarsPrivacyRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")));

                obj.put("MarsVulnerabilityBitmap", cursor.getString(cursor.getColumnIndex("MarsVulnerabilityBitmap")));
                obj.put("MarsPrivacyBitmap", cursor.getString(cursor.getColumnIndex("MarsPrivacyBitmap")));

                array.put(obj);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return array;
    }

    /*
     * 1 -- no risk found, 2 -- risks found, 3 -- malware or malicious certificate found
     */
    public synchronized int getScanStatus() {

        new JSONArray();
        String sql = "SELECT MarsMaliciousRiskLevel, MarsIsRepacked, MarsVulnerabilityRiskLevel, MarsPrivacyRiskLevel FROM "
                + "scannedinstalledapplist";

        // This query uses the shared cursor field and is closed right after the loop.
        cursor = database.rawQuery(sql, null);
        boolean risky_malware = false;
        boolean mitm = false;
        boolean floweracle = false;
        boolean riskyprivacy = false;
        boolean repack = false;

        while (cursor.moveToNext()) {
            int marsMaliciousRiskLevel = cursor.getInt(cursor.getColumnIndex("MarsMaliciousRiskLevel"));
            int marsPrivacyRiskLevel = cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel"));
            int marsVulnerabilityRiskLevel = cursor.getInt(cursor.getColumnIndex("MarsVulnerabilityRiskLevel"));
            int marsIsRepacked = cursor.getInt(cursor.getColumnIndex("MarsIsRepacked"));

            // A single row at a matching level is enough to set a flag. For example, one row with
            // MarsMaliciousRiskLevel 300 sets mitm, and no row is needed at 400.
            if (marsMaliciousRiskLevel == 400)
                risky_malware = true;

            if (marsMaliciousRiskLevel == 300)
                mitm = true;

            if (marsPrivacyRiskLevel == 300)
                riskyprivacy = true;

            if (marsVulnerabilityRiskLevel == 300)
                floweracle = true;

            // The same -1 value for repackedFlag counts as a finding in saveScanResult.
            if (marsIsRepacked == -1)
                repack = true;

        }
        cursor.close();
        // Device-level findings are read as ints, and any value above zero counts as a finding in
        // the checks below.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences(SecurityInfo.RESULT_EXTRA_KEY,
                Context.MODE_PRIVATE);
        int usbDebug = sharedPreferences.getInt("usb_debug", SecurityInfo.TYPE_NONE);
        int developMode = sharedPreferences.getInt("develop_mode", SecurityInfo.TYPE_NONE);
        int rooted_ = sharedPreferences.getInt("rooted", SecurityInfo.TYPE_NONE);
        int mitm_setting = sharedPreferences.getInt("mitm", SecurityInfo.TYPE_NONE);
        int badcert_ = sharedPreferences.getInt("malicious_cert", SecurityInfo.TYPE_NONE);
        int badaccess_ = sharedPreferences.getInt("rogue_access", SecurityInfo.TYPE_NONE);

        // The highest status wins. A stored malicious level of 400 or a positive malicious_cert
        // setting returns 3 before the broader check runs.
        if (risky_malware || (badcert_ > 0))
            return 3;

        // Example: no row at 400 and malicious_cert not positive, but one app has MarsIsRepacked
        // -1, gives 2. If nothing matches, the result is 1.
        if (risky_malware || mitm || floweracle || riskyprivacy || (usbDebug > 0) || (developMode > 0)
                || (rooted_ > 0) || (badaccess_ > 0) || (mitm_setting > 0) || repack)
            return 2;

        return 1;

    }

    /**
     * Hard-deletes the rows that are still soft-deleted, i.e. the ones getDeletedApps would
     * return.
     */
    public synchronized void clearDeletedInstalledApps() {
        String sql = "DELETE FROM " + "scannedinstalledapplist" + " where is_deleted = 1";
        database.execSQL(sql);
    }

    /**
     * Stores 1 or 0 in is_deleted for every installed row.
     */
    public synchronized void setAllAppsDeleted(boolean isDeleted) {
        ContentValues cv = new ContentValues();
        if (isDeleted) {
            cv.put("is_deleted", 1);
        } else {
            cv.put("is_deleted", 0);
        }

        // A null where clause with null args makes update apply to every row in the table.
        String whereClauses = null;
        String[] args = null;
        database.update("scannedinstalledapplist", cv, whereClauses, args);
    }

    /**
     * Empties the three change lists but keeps the installed list, so the next scan is compared
     * against the stored installed rows.
     */
    public synchronized void clearAddUpdateDeleteLists() {
        database.execSQL("DELETE FROM scannedaddapplist");
        database.execSQL("DELETE FROM scannedupdateapplist");
        database.execSQL("DELETE FROM scanneddeleteapplist");
    }

    /**
     * Adjusts the risk fields of scanObj in place, builds one row, and uses getChangeType to
     * decide how the installed list and the change lists are updated. Exceptions are caught and
     * printed, so a failed save leaves no trace for the caller.
     */
    public synchronized void saveScanResult(AppScanInfo scanObj, String permission, int markType) {
        Log.e(TAG, "addResultRecord: " + scanObj.summary);

        Log.w(TAG, "addResultRecord: " + scanObj.packageName);
        boolean inWhiteList = false;
        // A white-listed package has each finding cleared below: privacy and vulnerability levels
        // become 100, repackedFlag becomes 1, the malicious level becomes 0 and the type becomes
        // 400.
        if (WhiteListUtil.isWhiteListed(scanObj.packageName, appContext)) {
            Log.d(TAG, "package: " + scanObj.packageName + " is in white list");
            inWhiteList = true;
        }

        int featureSwitch = FeatureSwitch.getFlags();
        boolean permissionExists = false;
        if (null == scanObj.riskDetails) {
            // Gives later steps a details object to read and change when the scanner supplied
            // none.
            scanObj.riskDetails = new AppRiskDetails();
        }

        if ((null != scanObj.permissionInfo) && (0 != scanObj.permissionInfo.length())) {
            permissionExists = true;
        }

        // Each feature bit enables one kind of finding: 1 for permission, 2 for privacy, 4 for
        // vulnerability and 8 for repack. Example: flags 6 keep privacy and vulnerability
        // findings, reset a repack finding of -1 to 1, and zero the malicious level when
        // permissionInfo is non-empty.
        boolean permissionSwitchOn = (0 != (featureSwitch & 1));
        boolean findPrivacy = (0 != scanObj.riskDetails.privacyRiskLevel);
        boolean privacySwitchOn = (0 != (featureSwitch & 2));
        boolean findVulnerability = (100 != scanObj.riskDetails.vulnerabilityRiskLevel);
        boolean findSwitchOn = (0 != (featureSwitch & 4));
        boolean findRepacked = (-1 == scanObj.riskDetails.repackedFlag);
        boolean repackSwitchOn = (0 != (featureSwitch & 8));

        // A privacy level of 0 counts as no finding and a vulnerability level of 100 counts as
        // none, so each disabled finding is reset to that category's neutral value.
        if ((findPrivacy && !privacySwitchOn) || inWhiteList) {
            scanObj.riskDetails.privacyRiskLevel = 100;
        }
        if ((findVulnerability && !findSwitchOn) || inWhiteList) {
            scanObj.riskDetails.vulnerabilityRiskLevel = 100;
        }
        if ((findRepacked && !repackSwitchOn) || inWhiteList) {
            scanObj.riskDetails.repackedFlag = 1;
        }

        try {
            ContentValues cv = new ContentValues();

            cv.put("PackageName", scanObj.packageName);
            cv.put("VersionCode", scanObj.versionCode);
            cv.put("AppName", scanObj.appName);
            // Without packageInfo, Version and InstallTime are left out, so inserted rows get NULL
            // there and updated rows keep their old values.
            if (scanObj.packageInfo != null) {
                cv.put("Version", scanObj.packageInfo.versionName);
                cv.put("InstallTime", scanObj.packageInfo.firstInstallTime);
            }
            cv.put("FileSize", scanObj.fileSize);
            cv.put("Permission", permission);
            cv.put("MarsLastScanTime", System.currentTimeMillis());

            cv.put("FormattedPublicKey", scanObj.formattedPublicKey);
            cv.put("DexDigestString", scanObj.dexDigest);

            // Precedence: an explicit nonzero malicious level wins, then isMalware gives 400, then
            // isRisky gives 300; an app with both flags set and no explicit level is stored as
            // 400.
            if (scanObj.riskDetails.maliciousRiskLevel != 0) {
                cv.put("MarsMaliciousRiskLevel", scanObj.riskDetails.maliciousRiskLevel);
            } else if (scanObj.isMalware == true) {
                cv.put("MarsMaliciousRiskLevel", 400);
            } else if (scanObj.isRisky == true) {
                cv.put("MarsMaliciousRiskLevel", 300);
            } else {
                cv.put("MarsMaliciousRiskLevel", scanObj.riskDetails.maliciousRiskLevel);
            }

            // This override runs after the precedence chain, so it wins over all of it. For
            // example, a malware app (400) with permission data and bit 1 off is stored with level
            // 0.
            if ((permissionExists && !permissionSwitchOn)

            || inWhiteList) {
                cv.put("MarsMaliciousRiskLevel", 0);
            }

            // The caller's markType is stored unless the package is white-listed.
            cv.put("MarsMaliciousType", inWhiteList ? 400 : markType);

            cv.put("MarsVulnerabilityRiskLevel", scanObj.riskDetails.vulnerabilityRiskLevel);
            cv.put("MarsPrivacyRiskLevel", scanObj.riskDetails.privacyRiskLevel);
            cv.put("MarsIsRepacked", scanObj.riskDetails.repackedFlag);

            cv.put("MarsVulnerabilityBitmap", scanObj.riskDetails.vulnerabilityBitmap);
            cv.put("MarsPrivacyBitmap", scanObj.riskDetails.privacyBitmap);

            // Saving an app always clears its deleted mark, which is how it survives an earlier
            // setAllAppsDeleted(true).
            cv.put("is_deleted", 0);
            // The decision compares this row, after every override above, with what is already
            // stored.
            int changeType = getChangeType(scanObj.packageName, cv);

            if (changeType == 2) {
                String whereClauses = "PackageName = ?";
                String args[] = { scanObj.packageName };
                // The installed row is overwritten and a copy is appended to the update list,
                // which is not deduplicated, so each update adds one more row there.
                database.update("scannedinstalledapplist", cv, whereClauses, args);

                database.insert("scannedupdateapplist", null, cv);
            } else if (changeType == 1) {
                // A package that is new to the installed list is inserted there and also recorded
                // in the add list.
                database.insert("scannedinstalledapplist", null, cv);

                database.insert("scannedaddapplist", null, cv);
            } else if (changeType == 0) {
                // An unchanged app only has is_deleted cleared; the new scan time and other fields
                // of cv are not written.
                restoreInstalledApp(scanObj.packageName);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * if pkg is null, treat this application as added return 0 -- unchanged 1 -- added 2 -- updated
     */
    private int getChangeType(String pkg, ContentValues cv) {
        Cursor cursor = null;
        int result = 0;
        String sql = "SELECT * FROM " + "scannedinstalledapplist" + " WHERE " + "PackageName = ?";

        if (pkg == null) {
            Log.d(TAG, "app is considered added.");
            // Returns before the query, so a null package is always inserted as a new row.
            return 1;

        }

        try {
            cursor = database.rawQuery(sql, new String[] { pkg });
            // Only the first stored row with this package name is compared.
            if (cursor != null && cursor.moveToFirst()) {
                // getAsInteger converts a stored string such as "42" to 42. If a value cannot be
                // converted, unboxing null throws, and the catch leaves result at 0, so the app is
                // treated as unchanged.
                int VersionCode = cv.getAsInteger("VersionCode");
                int MarsMaliciousRiskLevel = cv.getAsInteger("MarsMaliciousRiskLevel");
                int MarsMaliciousType = cv.getAsInteger("MarsMaliciousType");
                int MarsVulnerabilityRiskLevel = cv.getAsInteger("MarsVulnerabilityRiskLevel");
                int MarsPrivacyRiskLevel = cv.getAsInteger("MarsPrivacyRiskLevel");
                int MarsIsRepacked = cv.getAsInteger("MarsIsRepacked");

                // Every field must match. For example, the same version but a stored privacy level
                // of 300 against a new 100 returns 2.
                if (

                (VersionCode == cursor.getInt(cursor.getColumnIndex("VersionCode")))
                        && (MarsMaliciousRiskLevel == cursor.getInt(cursor.getColumnIndex("MarsMaliciousRiskLevel")))
                        && (MarsMaliciousType == cursor.getInt(cursor.getColumnIndex("MarsMaliciousType")))
                        && (MarsVulnerabilityRiskLevel == cursor
                                .getInt(cursor.getColumnIndex("MarsVulnerabilityRiskLevel")))
                        && (MarsPrivacyRiskLevel == cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")))
                        && (MarsIsRepacked == cursor.getInt(cursor.getColumnIndex("MarsIsRepacked")))) {
                    Log.d(TAG, "app is considered unchanged.");
                    result = 0;
                } else {
                    Log.d(TAG, "app is considered updated.");
                    result = 2;
                }
            } else {
                Log.d(TAG, "app is considered added.");
                result = 1;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e.getCause());
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return result;

    }

    /**
     * Type 0 reads the add list, type 1 the update list, and any other value returns null rather
     * than an empty array.
     */
    public synchronized JSONArray getAppListByType(int type) {
        String tableName = "";

        if (type == 0) {
            tableName = "scannedaddapplist";
        } else if (type == 1) {
            tableName = "scannedupdateapplist";
        } else {
            return null;
        }

        JSONArray array = new JSONArray();
        Cursor cursor = null;
        String sql = "";

        // Reuses the column list and JSON conversion of getInstalledApps; these tables have no
        // is_deleted filter, so every row is returned.
        sql = "SELECT PackageName, AppName, VersionCode, AppName, Version, FileSize, Permission, InstallTime, MarsLastScanTime, FormattedPublicKey, DexDigestString, MarsMaliciousRiskLevel, MarsMaliciousType, MarsVulnerabilityRiskLevel, MarsPrivacyRiskLevel, MarsIsRepacked, MarsVulnerabilityBitmap, MarsPrivacyBitmap FROM "
                + tableName;

        try {

            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                JSONObject obj = new JSONObject();

                obj.put("PackageName", cursor.getString(cursor.getColumnIndex("PackageName")));
                obj.put("VersionCode", cursor.getString(cursor.getColumnIndex("VersionCode")));
                obj.put("AppName", cursor.getString(cursor.getColumnIndex("AppName")));
                obj.put("Version", cursor.getString(cursor.getColumnIndex("Version")));
                obj.put("FileSize", cursor.getString(cursor.getColumnIndex("FileSize")));
                obj.put("Permission", parseIntArray(cursor.getString(cursor.getColumnIndex("Permission"))));

                obj.put("InstallTime", cursor.getLong(cursor.getColumnIndex("InstallTime")));
                obj.put("MarsLastScanTime", cursor.getLong(cursor.getColumnIndex("MarsLastScanTime")));

                obj.put("FormattedPublicKey", cursor.getString(cursor.getColumnIndex("FormattedPublicKey")));
                obj.put("DexDigestString", cursor.getString(cursor.getColumnIndex("DexDigestString")));

                obj.put("MarsMaliciousRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsMaliciousRiskLevel")));
                obj.put("MarsMaliciousType", cursor.getInt(cursor.getColumnIndex("MarsMaliciousType")));
                obj.put("MarsVulnerabilityRiskLevel",
                        cursor.getInt(cursor.getColumnIndex("MarsVulnerabilityRiskLevel")));
                obj.put("MarsPrivacyRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")));
                obj.put("MarsIsRepacked", cursor.getInt(cursor.getColumnIndex("MarsIsRepacked")));

                obj.put("MarsPrivacyRiskLevel", cursor.getInt(cursor.getColumnIndex("MarsPrivacyRiskLevel")));

                obj.put("MarsVulnerabilityBitmap", cursor.getString(cursor.getColumnIndex("MarsVulnerabilityBitmap")));
                obj.put("MarsPrivacyBitmap", cursor.getString(cursor.getColumnIndex("MarsPrivacyBitmap")));

                array.put(obj);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Strips the first and last characters and parses the comma-separated parts as integers. For
     * example, "[3, 17]" becomes [3,17] and "[5]" becomes [5], while any string of two characters
     * or fewer, such as "[]", gives an empty array. A null str throws, and a non-numeric part
     * throws NumberFormatException, which the JSON readers above do not catch.
     */
    public JSONArray parseIntArray(String str) {
        JSONArray array = new JSONArray();
        if (str.length() > 2) {
            String[] strArray = null;
            strArray = str.substring(1, str.length() - 1).split(",");
            for (String s : strArray) {
                array.put(Integer.parseInt(s.trim()));
            }
        }

        return array;
    }

    /**
     * Unlike clearAddUpdateDeleteLists, this also empties the installed list, so the next save of
     * each package counts it as added.
     */
    public synchronized void clearAllTables() {
        database.execSQL("DELETE FROM scannedaddapplist");
        database.execSQL("DELETE FROM scannedupdateapplist");
        database.execSQL("DELETE FROM scanneddeleteapplist");
        database.execSQL("DELETE FROM scannedinstalledapplist");
    }

}
