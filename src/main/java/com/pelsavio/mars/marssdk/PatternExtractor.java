/*
 * Copies every asset in the scan asset folder into the app's private files directory, and skips
 * this on later calls once a boolean in the private "pattern" preferences records success.
 * extractPattern checks that flag, then lists and opens each asset and hands each stream to
 * extract. extract writes the stream to a private file of the same name and reports whether it
 * reached end of stream. The flag is set only when every asset is copied, so a partial failure
 * repeats the whole copy on the next call.
 */
package com.pelsavio.mars.marssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PatternExtractor {
    private static final String TAG        = "PatternExtractor";
    /**
     * Asset subfolder whose entries are copied; the output files keep the bare entry names,
     * without this prefix.
     */
    private static final String root       = "scan";
    private Context             mContext   = null;

    public PatternExtractor(Context context) {
        mContext = context;
    }

    /**
     * Returns false when the preference has never been written, so a fresh install always
     * extracts.
     */
    private boolean extracted() {
        SharedPreferences sp = mContext.getSharedPreferences("pattern",
                Context.MODE_PRIVATE);
        return sp.getBoolean("extracted", false);
    }

    /**
     * commit() writes synchronously, so the flag is stored before extractPattern returns; its
     * boolean result is not checked, and an unstored flag just means the copy runs again.
     */
    private void markExtracted() {
        SharedPreferences sp = mContext.getSharedPreferences("pattern",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("extracted", true);
        editor.commit();
    }

    public void extractPattern() {
        if (extracted()) {
            return;
        }

        AssetManager assetManager = mContext.getAssets();

        try {
            // list() returns names relative to root, so root is prefixed again to open each one.
            // An empty folder gives no iterations, allCopied stays true, and extraction is marked
            // done.
            String[] list = assetManager.list(root);
            boolean allCopied = true;
            for (final String name : list) {
                InputStream in = assetManager.open(root + File.separator
                        + name);
                // extract catches its own stream errors and returns false, which is recorded here
                // without stopping the loop, so the flag stays unset and the copy retries later.
                if (!extract(in, name)) {
                    allCopied = false;
                }
                in.close();
            }

            if (allCopied) {
                markExtracted();
            }
        } catch (IOException ex) {
            Log.e(TAG, "exception:", ex);
        } catch (Exception ex) {
            Log.e(TAG, "Extract pattern failed", ex);
        }

    }

    /**
     * Returns true only when the input is read to end of stream. MODE_PRIVATE replaces any
     * existing file of that name, so a retried copy does not add to bytes left by an earlier
     * attempt.
     */
    private boolean extract(InputStream in, String name) {
        FileOutputStream out = null;
        boolean ret = false;

        try {
            out = mContext.openFileOutput(name, Context.MODE_PRIVATE);
            // Copies in 4096-byte chunks; a 10000-byte asset gives reads of 4096, 4096 and 1808
            // bytes, and the next read returns -1, which sets ret.
            byte[] buffer = new byte[4096];
            int size = 0;
            for (;;) {
                size = in.read(buffer, 0, buffer.length);
                if (size != -1) {
                    out.write(buffer, 0, size);
                    continue;
                } else {
                    ret = true;
                    break;
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "exception:", ex);
        } catch (Exception ex) {
            Log.e(TAG, "Extract failed", ex);
        } finally {
            // Closing in finally releases the file on every path; a close failure is only logged
            // and leaves ret as it was.
            if (null != out)
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.e(TAG, "exception:", ex);
                }
        }

        return ret;
    }
}
