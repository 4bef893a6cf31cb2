/*
 * Asks DataTaskFactory for a task matching the configured dump source, gives it the context, the
 * automation flag and the OS name as its tag, and runs it on the caller's thread. Then it sends
 * empty message 3 to the handler. If the factory returns null, nothing runs and nothing is sent.
 */
package com.pelsavio.tmmssuite.supporttool.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.data.base.DataTask;
import com.pelsavio.tmmssuite.supporttool.data.impl.DataTaskFactory;
import com.pelsavio.tmmssuite.supporttool.report.SupportInfo;
import com.pelsavio.tmmssuite.supporttool.util.LogTagHelper;

public class Dumpper {
	private SupportInfo info;
	private Handler handler;
	private Context context;
	private final String TAG = LogTagHelper.getTag(Dumpper.class);

	public Dumpper(Handler handler, SupportInfo info, Context context) {
		this.handler = handler;
		this.info = info;
		this.context = context;
	}

	public void dump() {
		Log.d(TAG, "I'm going dump info ......");
		// 每次根据品牌型号实例化对应的Task
		DataTask taskImpl = DataTaskFactory.createTask(info.getDumpDataSource());
		if (null != taskImpl) {
			taskImpl.setContext(context);
			taskImpl.setEnabled(info.isAutomation().booleanValue());
			taskImpl.setTag(info.getOsName());
			taskImpl.run();
			// Sent only after run() returns, so the handler learns the dump has finished.
			handler.sendEmptyMessage(3);
		}
	}
}
