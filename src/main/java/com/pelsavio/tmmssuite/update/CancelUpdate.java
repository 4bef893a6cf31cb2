/*
 * Broadcast receiver that calls UpdateProductService.cancelUpdate for any intent delivered to it;
 * cancelAction holds an action string for that broadcast.
 */
package com.pelsavio.tmmssuite.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.updateproduct.UpdateProductService;

public class CancelUpdate extends BroadcastReceiver {
	public static String cancelAction = "com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING";

	@Override
	public void onReceive(Context context, Intent intent) {
		UpdateProductService.cancelUpdate(context);
	}
}
