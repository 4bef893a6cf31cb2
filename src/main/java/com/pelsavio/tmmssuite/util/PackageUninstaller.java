/*
 * Builds a "package:" URI from the context's package name and starts an ACTION_DELETE activity for
 * it.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the system uninstall screen for the caller's own package.
 */
public class PackageUninstaller {

    /**
     * Overwritten on each call, so it only ever holds the last package name used.
     */
    private static String packageName = null;

    public static void uninstall( Context context ) {
        packageName = context.getPackageName();
        Uri packageUri = Uri.parse( "package:" + packageName );
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        // NEW_TASK lets a context that is not an Activity start the screen; without it such a
        // context throws.
        uninstallIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity( uninstallIntent );
    }
	

}
