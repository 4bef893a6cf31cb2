/*
 * Packs and applies credential syncs between packages. infoSyncFactory wraps the sender package,
 * hashed password, super key and hashed account id into a Serializable InfoSyncData.
 * handleInfoSync stores the password and key from a received object into PreferenceHelper, but
 * only when the object comes from another package under the same hashed account id. Loading the
 * class installs an instance as NetworkCommunicationService.infoSyncHandler.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.service.InfoSyncListener;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.Serializable;

public class InfoSyncHelperImpl implements InfoSyncListener {

    private static final String TAG = LogTagUtil.getLogTag(InfoSyncHelperImpl.class);

    static {
        // Set the static instance of the info sync handler.
        NetworkCommunicationService.infoSyncHandler = new InfoSyncHelperImpl();
    }

    @Override
    public Serializable infoSyncFactory(String senderPackage, String hashedPassword, String superKey, String hashedAccountId) {
        return new InfoSyncData(senderPackage, hashedPassword, superKey, hashedAccountId);
    }

    @Override
    public void handleInfoSync(Serializable obj, Context context) {
        PreferenceHelper prefs = PreferenceHelper.getInstance(context);
        // The cast assumes obj was made by infoSyncFactory; a Serializable of any other type
        // throws ClassCastException.
        InfoSyncData sync = (InfoSyncData) obj;
        if (sync.getSenderPackage().equals(context.getPackageName())){
            Log.d(TAG, "Omit the sync sent from the current package");
        }
        else if (!sync.getHashedAccountId().equals(prefs.getHashedAccountId())){
            Log.w(TAG, "Omit the sync sent from another account");
        }
        else {
            Log.w(TAG, "Store the information from other package!");
            // Null fields are skipped, so a sync carrying only one value leaves the other stored
            // value unchanged.
            if (sync.getHashedPassword() != null)
                prefs.setHashedPassword(sync.getHashedPassword());
            if (sync.getSuperKey() != null)
                prefs.setSuperKey(sync.getSuperKey());
        }
    }

}
