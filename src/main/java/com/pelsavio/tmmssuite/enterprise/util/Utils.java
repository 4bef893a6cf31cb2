/*
 * Gathers app-wide helpers: a background tiling workaround for old Android releases, two checks of
 * the installed package's signing certificate, a colon-separated hex formatter used by the second
 * check, a stored agreement flag and an update prompt. checkUpdate compares the running version
 * with the update info held by PolicySharedPreference and, when the offered one is newer, shows a
 * dialog whose OK button starts UpdatingProcessActivity with the download URL and version. Each
 * helper takes the Context it needs and keeps no state of its own.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.updateproduct.UpdatingProcessActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Utils {
	private static final String LOG_TAG = LogTagUtil.getLogTag(Utils.class);

    /**
     * Re-applies REPEAT tiling to the view's bitmap background and returns at once when SDK_INT
     * exceeds 10; mutate() gives this view its own drawable state so the change does not reach
     * other views sharing the same drawable.
     */
    public static void fixTileMode(View view){
    	if (Build.VERSION.SDK_INT > 10){
    		Log.d(LOG_TAG, "No need to fix background bug above android 2.3");
    		return;
    	}
    	
    	try{
	        Drawable drawable = view.getBackground();
	        if(drawable != null && drawable instanceof BitmapDrawable){
	            BitmapDrawable bbd = (BitmapDrawable)drawable;
	            bbd.mutate();
	            bbd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        }
    	} catch(Exception ex){
    		Log.e(LOG_TAG, "Error occurred while fix tile mode bug.", ex);
    	}
    }
    

	/**
	 * Returns true when some signature of the running package equals the expected certificate
	 * string for its package name; the name is compared ignoring case, and each of the two
	 * accepted names has its own expected string.
	 */
	public static boolean  checkSignature(Context context){
		Log.d(LOG_TAG, "Checking signature for TMMS agent.");
		boolean ret = false;
		
		try {
			String name = context.getPackageName();
			PackageManager pm = context.getPackageManager();
	
			Log.d(LOG_TAG, "Get signature.");
		    PackageInfo packageInfo = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
		    // toCharsString gives the certificate's encoded bytes as lowercase hex; the loop stops
		    // at the first match, and any exception is logged and leaves the result false.
		    for(Signature sign: packageInfo.signatures){
		    	if(name.equalsIgnoreCase("com.pelsavio.tmmssuite.enterprise") && "3082021c3082018502044c145a63300d06092a864886f70d01010405003054310b300906035504061302434e310b3009060355040813024a53310b3009060355040713024e4a310d300b060355040a1304746d6d73310d300b060355040b1304746d6d73310d300b06035504031304746d6d733020170d3130303631333034313131355a180f32303635303331363034313131355a3054310b300906035504061302434e310b3009060355040813024a53310b3009060355040713024e4a310d300b060355040a1304746d6d73310d300b060355040b1304746d6d73310d300b06035504031304746d6d7330819f300d06092a864886f70d010101050003818d003081890281810084911292052fbbfa7357cab7cd606e2ef684b856d4e5cc0509d2d7e855163403855cb109fd3bdf5505f371611b04906a47260b578958fe68cfe6630ff607088bb67233b0791ead8f97f522f434ba2ca8b0c59e79942243816a5e083269d6e594f54008a0b5e142a65c2c9a8622650fa9357f64c8a5b343f23d9eabaf86ff4a770203010001300d06092a864886f70d01010405000381810050bd6cc014f7bd756b3620635f4d2c0bdb79271c131ce2a9ba52e9d5f7a4df2c9e046d63491fe826a659369f78bf45bb4bb58c54b8a34eaa323212ae50a9300f4b51cea90ec51832ec64188b3734e738dba8851b2b9b3e59b2693c44cbb05194ab0836b25111416e58d4b1f633d9e9a6e85ee1eb4046d4f27a4734ef127b441d".equals(sign.toCharsString())){
					Log.d(LOG_TAG, "Checking signature for TMMS Ent agent successfully.");
		    		ret = true;
		    		break;
		    	}
		    	if(name.equalsIgnoreCase("com.pelsavio.tmmssuite.mdm") && "3082035a30820242a00302010202044e48ec12300d06092a864886f70d0101050500306f310b3009060355040613025457310f300d0603550408130654616977616e310f300d06035504071306546169706569311a3018060355040a13115472656e64204d6963726f2c20496e632e310f300d060355040b13064d6f62696c653111300f060355040313086a61636b206c6975301e170d3131303831353039353131345a170d3338313233313039353131345a306f310b3009060355040613025457310f300d0603550408130654616977616e310f300d06035504071306546169706569311a3018060355040a13115472656e64204d6963726f2c20496e632e310f300d060355040b13064d6f62696c653111300f060355040313086a61636b206c697530820122300d06092a864886f70d01010105000382010f003082010a0282010100a56b106bf71d093dc3147e21cbf9b0ae14b0b613f733c8b1600bf357aad53347e7725c0c6eec75846584f1ba4ae2a4941ede784d23d2a7a73617cc13223ebf916d16d69bf4cfa7d6bf721e0e01605649890732c5e9fc51c0389b7e696e91817c8953690f04fc0e8a26643e31cad612d19feffb131796cdb03e3e8a5e55a44811597ff76a37be29b9a9125ece952e46e486656f338261976257f109923aaf6b44dd6a0d60042620c685591b0cd59973dbb5f5b3f4205e14f455ddb7b5cd2f4b878d9cd0c67bc06e24123bd04b5e86e90a760f0bd2565eaa431fd931c2913bbf18110a70fef20fdb399f10828c67049b5b2fe1d8b984d68f59abdd46918e087f910203010001300d06092a864886f70d0101050500038201010054380329c4be27c750b6e2e3f13fa78eca14ba18e0e3424abbec0ddd34ace69f62c41d1e72dc930897610fc69fdea2d1b86069bd7602fec9afb6864619db1c961a231ed43ad8965cecb09e0a1f2f8e025c5042bbeca7e5225fa39361b140d542e3db9e174653a4cbaed282a46d44e523d4899aea67b4e9d2863d3d2f031085cf94f86c223aefe213579ce5ce13eec21f18438f4c92d187464e7dea64ea8d783eff2e3bb870f4fbdce1bc2bb80881cbbddf5fb1a95d57a3f9447c8afefae3604f4dc50c8834cc4e53c6ffae4022dd30f7e9b694540e05bdf1412cfc52995802c5c9dd692263fe39068837aebf4c9bb0bd3749c0cc66fb5a9fcdf656d30eb5fedc".equals(sign.toCharsString())){
					Log.d(LOG_TAG, "Checking signature for TMMS Ent google play agent successfully.");
		    		ret = true;
		    		break;
		    	}
		    }
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Error occurred while check signature due to:" + ex.getMessage(), ex);
		}	

		if (!ret) {
			Log.d(LOG_TAG, "Checking signature for TMMS agent falied.");
		}
	    
	    return ret;
	}
	
	/**
	 * Takes the first signing certificate, hashes its DER encoding with SHA-1 and compares the
	 * colon-hex fingerprint to a fixed value; a parse failure returns false, and a digest failure
	 * leaves hexString null, which compares unequal.
	 */
	public static boolean checkCertInfo(Context context){
		Log.d(LOG_TAG, "Checking cert info for customized TMMS agent.");
		boolean res = false;
		
		PackageManager pm = context.getPackageManager();
		String name = context.getPackageName();
	    PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		byte[] certBytes = packageInfo.signatures[0].toByteArray();
		ByteArrayInputStream certStream = new ByteArrayInputStream(certBytes);
		X509Certificate cert = null;	
		CertificateFactory certFactory = null;
		try {
			certFactory = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		
		try {
			cert = (X509Certificate) certFactory.generateCertificate(certStream);
		} catch (CertificateException e) {
			e.printStackTrace();
			return false;
		}

		String hexString = null;
		try {
			// The fingerprint comes out as 20 bytes in toColonHex form, such as "AB:01:...".
			hexString = toColonHex(MessageDigest.getInstance("SHA1").digest(cert.getEncoded()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		if("31:27:3E:0C:9D:52:48:3B:84:BB:EE:32:FC:F6:3A:94:1B:2A:29:15".equals(hexString)){
			Log.d(LOG_TAG, "Checking cert info for customized TMMS agent successfully.");
			res = true;
		}else{
			Log.d(LOG_TAG, "Checking cert info for customized TMMS agent failed.");
			Log.d(LOG_TAG, "The cert hexString is: " + hexString);
		}
		
		return res;
	}
	
	/**
	 * Formats each byte as two uppercase hex digits joined by colons, with no trailing colon:
	 * {0x0A, (byte)0xF3} gives "0A:F3", and an empty array gives "".
	 */
	public static String toColonHex(byte[] sealTag) {
		StringBuilder sb = new StringBuilder(sealTag.length * 2);
		for (int i = 0; i < sealTag.length; i++) {
			// Integer.toHexString sign-extends negative bytes, so (byte)0xF3 gives "fffffff3";
			// keeping the last two characters yields "f3", and a single digit such as "a" or "0"
			// is padded to "0a" or "00".
			String toAppend = Integer.toHexString(sealTag[i]);
			int len = toAppend.length();
			
			if (len == 1)
				toAppend = "0" + toAppend;
				
			if (len > 2)
				toAppend = toAppend.substring(len -2, len);
			
			sb.append(toAppend.toUpperCase());
			if (i < sealTag.length - 1)
				sb.append(':');
		}
		return sb.toString();
	}
    
	/**
	 * Stored under APP_AGREEMENT, which isAppAgreement reads back as false until it is first set.
	 */
	public static void setAppAgreement(Context context, boolean agree) {
		SharedPreferences perferences = context.getSharedPreferences("TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = perferences.edit();
		editor.putBoolean("APP_AGREEMENT", agree);
		editor.commit();
	}
	
	public static boolean isAppAgreement(Context context) {
		SharedPreferences perferences = context.getSharedPreferences("TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);
		return perferences.getBoolean("APP_AGREEMENT", false);
	}
	
	public static void checkUpdate(Context context){
		final String[] downInfo = PolicySharedPreference.getUpdateInfo(context);
		// Does nothing when no update info is stored.
		if(downInfo != null ){
			String VersionCode = VersionInfo.getVersion();
			// downInfo[0] is the download url, downInfo[1] the version code
			try {
				// The prompt shows only when the running version compares lower than the offered
				// one; a differing non-numeric part makes compareVersions throw, which is printed
				// and skips the dialog.
				if(VersionComparator.compareVersions(VersionCode, downInfo[1])<0){
					showUpdateDialog(context, downInfo[0], downInfo[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    
    /**
     * The dialog cannot be cancelled, so it closes only through its two buttons.
     */
    private static void showUpdateDialog(final Context context,final String downInfoUrl,final String versionCode){
		new AlertDialog.Builder(context)
			.setTitle(R.string.update_title)
			.setMessage(R.string.update_msg)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  	Intent intent = new Intent(context,UpdatingProcessActivity.class);
		    	  	// FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the context is not an
		    	  	// Activity.
		    	  	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	  	intent.putExtra("Patch_Download_Url", downInfoUrl);
		    	  	intent.putExtra("Patch_Update_Version", versionCode);
					context.startActivity(intent);
		
					dialog.dismiss();
		      	}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {

		    	  dialog.dismiss();
		      	}
			})
			.create().show();

    }
}
