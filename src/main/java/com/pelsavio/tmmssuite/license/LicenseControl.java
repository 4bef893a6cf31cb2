/*
 * Keeps the license data (trial flag, AC value and an encrypted install date) in the private
 * LICENSE_SHARED preferences, and mirrors that preferences file to checkAC.xml on external storage
 * so the install date can be recovered from there. The storage methods first call prepareStorage,
 * which refreshes the mount flags, creates the backup directory and sets checkAcFilePath.
 * readLicenseValue relies on that path already being set. Reading back parses the external copy as
 * DOM and decrypts the install-time entry with the same fixed key used when saving it.
 */
package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.util.Encryption;
import com.pelsavio.tmmssuite.util.KeyValueItem;
import com.pelsavio.tmmssuite.util.LicenseInfoParse;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.XmlParserType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class LicenseControl  {
    private static final String LOG_TAG = LogTagUtil.getLogTag(LicenseControl.class);
    static final String mobileEssentialsDir = AppConfig.getSdCardDir() + "data" + File.separator + "mobile_essentials" + File.separator;
    /**
     * Path of the XML file behind the LICENSE_SHARED preferences; copyFileToSdcard copies this
     * file byte for byte.
     */
    static final String licenseSharedPrefsPath = AppConfig.getAppDataDir() + "shared_prefs" + File.separator + "LICENSE_SHARED.xml";

    /**
     * Set by updateStorageState from the current external storage state; both false means no
     * storage can be used.
     */
    boolean sdcardReadable = false;
    boolean sdcardWritable = false;
    /**
     * Null until prepareStorage succeeds.
     */
    private String checkAcFilePath = null;

    /**
     * Returns true when storage is mounted read-write or read-only, after creating the backup
     * directory if it is missing. It returns false only when both flags are false, and then leaves
     * checkAcFilePath as it was.
     */
    private boolean prepareStorage (){
        updateStorageState();
        if (!sdcardReadable && !sdcardWritable) {
            return false;
        } else {
            File file_dir = new File(mobileEssentialsDir);
            if (!file_dir.exists()) {
                file_dir.mkdirs();
            }
            checkAcFilePath = mobileEssentialsDir + "checkAC.xml";
            return true;
        }
    }

    /**
     * A null value is ignored, so an existing install time is never cleared; the date is stored as
     * hex ciphertext under the fixed key that getInstallTime and readInstallTime decrypt with.
     */
    public void saveInstallTime(Context context, String value) {
        if (value != null) {
            final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).edit();
            prefsEditor.putString("KEY_INSTALL_TIME", Encryption.encryptToHex("ExampleCo1", value));
            // commit() writes synchronously, so a following copyFileToSdcard copies a file that
            // already holds this value.
            prefsEditor.commit();
        }
    }

    public void saveAcValue(Context context, String value) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("KEY_AC_VALUE", value);
        prefsEditor.commit();
    }

    public void saveTrialState(Context context, String value) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("KEY_TRIAL_STATE", value);
        prefsEditor.commit();
    }

    /**
     * Returns "N/A" when no state was saved; LicenseStatus.isTrialEnabled treats any value other
     * than "TRUE" or "FALSE" as a first run.
     */
    public String getTrialState(Context context) {
        return context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).getString("KEY_TRIAL_STATE", "N/A");
    }

    /**
     * A missing key gives the default "N/A", which is also passed to decryption; any exception
     * thrown by decryption makes the result null.
     */
    public String getInstallTime(Context context) {
        String rtn = null;
        String installTime = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).getString("KEY_INSTALL_TIME", "N/A");
        if (null != installTime) {
            try {
                rtn = Encryption.decryptString("ExampleCo1", installTime);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Decrypt error.", e);
            }
        }
        return rtn;
    }

    /**
     * "mounted" sets both flags, "mounted_ro" sets only readable, and every other state clears
     * both.
     */
    private void updateStorageState() {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            sdcardReadable = sdcardWritable = true;

        } else if ("mounted_ro".equals(state)) {
            sdcardReadable = true;
            sdcardWritable = false;
        } else {
            sdcardReadable = sdcardWritable = false;
        }
    }

    // Backs up the license preferences file to external storage.
    public void copyFileToSdcard() {
        // Without usable storage nothing is copied; on success this call also sets the destination
        // path.
        if(!prepareStorage()) {
            return;
        }

        File src = new File(licenseSharedPrefsPath);
        File dst = new File(checkAcFilePath);
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(src);
        } catch(FileNotFoundException e) {
            Log.e(LOG_TAG, "CopyFileToSdcard FileInputStream");
            return;
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        try {
            out = new FileOutputStream(dst);
        } catch(FileNotFoundException e) {
            // The destination could not be opened, so the input stream opened above is closed
            // before returning.
            Log.e(LOG_TAG, "CopyFileToSdcard FileOutputStream");
            try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        } catch (IOException e) {
            try {
                in.close();
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Copies in 1024-byte chunks until read returns no more bytes; the finally block closes
        // both streams whether or not the copy failed.
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException ex) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException ex) {
                e.printStackTrace();
            }
            e.printStackTrace();
        }
        finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when storage is unavailable, checkAC.xml is absent, the key is missing, or
     * decryption throws a NullPointerException. The stream opened here only detects a missing
     * file, because parsing reads the file by its path.
     */
    public String readInstallTime() {
        String rtn = null;
        String encryptedTime = null;
        if(!prepareStorage()) {
            return rtn;
        }

        File acFile = new File(checkAcFilePath);
        InputStream in = null;
        try {
            in = new FileInputStream(acFile);
        } catch(FileNotFoundException e) {
            Log.e(LOG_TAG, "readInstallTime FileInputStream");
            return rtn;
        }

        encryptedTime = readLicenseValue("KEY_INSTALL_TIME");

        if (null != encryptedTime) {
            try {
                rtn = Encryption.decryptString("ExampleCo1", encryptedTime);
            }catch (NullPointerException e) {
                Log.e(LOG_TAG, "Decrypt return null pointer result.");
            }
        }

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rtn;
    }

    /**
     * Returns the value of the item whose key equals appDataName; when several items match, the
     * last one wins, and null is returned when none match or the list is null.
     */
    private String readLicenseValue(String appDataName) {
        String rtn = null;
        LicenseInfoParse readLicenseInfoValue = new LicenseInfoParse();
        if (null != readLicenseInfoValue) {
            readLicenseInfoValue.parseLicense(XmlParserType.DOM, checkAcFilePath);
            List<KeyValueItem> list = readLicenseInfoValue.getLicenseItems();

            if (null != list) {
                for (KeyValueItem p : list) {
                    if (null == p) {
                        continue;
                    }

                    if (p.getKey().equals(appDataName)) {
                        rtn = p.getValue();
                        Log.i(LOG_TAG, "string value: "+rtn);
                    }
                }
            }
        }
        return rtn;
    }
};
