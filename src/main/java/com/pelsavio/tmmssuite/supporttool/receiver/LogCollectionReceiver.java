/*
 * Filters support-tool broadcasts and forwards three actions to BackendService by retargeting the
 * same intent, so its action and extras reach the service unchanged. A log-collect request is
 * dropped when its token extra is empty. Send-file and stop requests pass without a check, and any
 * other action is ignored.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.service.BackendService;
import com.pelsavio.tmmssuite.supporttool.task.base.LogTask;
import com.pelsavio.tmmssuite.supporttool.util.StringUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class LogCollectionReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = LogTagUtil
			.getLogTag(LogCollectionReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "receive action " + action);

		if (action
				.equals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")) {
			String token = intent.getStringExtra(LogTask.tCodeKey);
			if (StringUtils.isEmpty(token)) {
				return;
			}
			// setClass makes the broadcast an explicit service intent without touching its action
			// or extras.
			intent.setClass(context, BackendService.class);
			context.startService(intent);
		} else if (action
				.equals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")
				|| action
						.equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
			intent.setClass(context, BackendService.class);
			context.startService(intent);
		}
	}
}
