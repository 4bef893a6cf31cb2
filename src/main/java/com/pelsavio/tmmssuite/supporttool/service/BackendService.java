/*
 * Runs log collection, system-info dumps and upload requests in the background for the support
 * tool. onCreate starts two HandlerThreads and builds a SupportInfo config. Each onStartCommand
 * maps the intent action to an integer message posted to collectorHandler or dumpHandler, and the
 * ServiceHandler class runs the matching step on that thread. The collectors and the dumper do
 * their long work on a shared thread pool and get mainHandler or collectorHandler to post back to.
 * Message 4 shows a result toast, quits both threads and stops the service.
 */
package com.pelsavio.tmmssuite.supporttool.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.supporttool.report.MailInfo;
import com.pelsavio.tmmssuite.supporttool.report.ReportInfo;
import com.pelsavio.tmmssuite.supporttool.report.SupportInfo;
import com.pelsavio.tmmssuite.supporttool.report.SupportMode;
import com.pelsavio.tmmssuite.supporttool.report.TextItem;
import com.pelsavio.tmmssuite.supporttool.task.Collector;
import com.pelsavio.tmmssuite.supporttool.task.Collector_General;
import com.pelsavio.tmmssuite.supporttool.task.Dumpper;
import com.pelsavio.tmmssuite.supporttool.task.base.LogTask;
import com.pelsavio.tmmssuite.supporttool.util.FileUtil;
import com.pelsavio.tmmssuite.supporttool.util.LogConfig;
import com.pelsavio.tmmssuite.supporttool.util.LogTagHelper;
import com.pelsavio.tmmssuite.supporttool.util.Logger;
import com.pelsavio.tmmssuite.supporttool.util.StringUtils;
import com.pelsavio.tmmssuite.util.LicenseHashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackendService extends Service {
	private final String TAG = LogTagHelper.getTag(BackendService.class);
	/**
	 * Static cached pool shared by all service instances: it reuses idle threads and adds a new
	 * one when collect, dump and general-collect runs overlap.
	 */
	private static final Executor executor = Executors.newCachedThreadPool();

	private boolean running = false;
	private Collector collector;
	private Collector_General generalCollector;
	private Dumpper dumper;
	private Handler collectorHandler, dumpHandler, mainHandler;
	private HandlerThread handlerThread1, handlerThread2;
	private SupportInfo config;
	/**
	 * Token from the latest log-collect intent; handleIntent posts message 6 only when it is
	 * non-empty, and messages 6 and 8 branch on whether it equals "SimLock".
	 */
	private String collectCode;
	private String fileName;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The handlers must exist before any onStartCommand posts to them, and config before
	 * handleIntent reads it, so both are set up here.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startHandlerThreads();
		configure();

        logConfig();
	}

	/**
	 * Fills config with built-in defaults: startup mode "All", collect and dump size limits and
	 * timeouts, temp file count, log filter and level, storage paths and the identity account. A
	 * log-collect intent later replaces several of these through applyCollectParams.
	 */
	private void configure() {
		config = new SupportInfo();
		config.setDefaultStartup("All");
		config.setCollectSizeLimit(524288);
		config.setDumpSizeLimit(1048576);

		config.setDumpTimeout(5);
		config.setCollectTimeout(180);
		config.setTempFileAmount(5);
		config.setDumpDataSource("All");
        config.setLogFilter("TMMS");
        config.setLogLevel("*:V");
        config.setAutomation(false);
        config.setOsName("/mnt/sdcard/TMMS/supporttool/");
        config.setCollectPath("/data/data/com.pelsavio.tmmssuite.consumer/files/collect");
        config.setDumpPath("/data/data/com.pelsavio.tmmssuite.consumer/files/dump");
		config.setErrorCode(1);
		LogConfig.init(this);
		TextItem textItem = new TextItem();
		MailInfo mailInfo = new MailInfo();
		mailInfo.setSubject("post");
		mailInfo.setRecipient("https");
		mailInfo.setBody("support@mail.example");
		ReportInfo reportInfo = new ReportInfo();
		reportInfo.setTitle("465");
		reportInfo.setSummary("smtp.gmail.com");
		reportInfo.setCount(0);
		// The result is the stored account or, if that is empty, the license hash; if lookup fails
		// it is null and is still stored in config.
		String identity = getIdentifyAccount();
		if (StringUtils.isEmpty(identity)) {
			Log.d(TAG, "get identity account is failed");
		}
		config.setIdentityAccount(identity);
		config.setSelected(true);
		reportInfo.setPath(identity);
		textItem.setText("SFTP");
		config.setDetail(textItem);
	}

	private void logConfig() {
		if (config != null) {
			Logger.log(TAG, "getDefaultStartup:" + config.getDefaultStartup());
            Logger.log(TAG, "getDumpDataSource:" + config.getDumpDataSource());
            Logger.log(TAG, "getCollectTimeout:" + String.valueOf(config.getCollectTimeout()));
            Logger.log(TAG, "getcSizeLimit:" + String.valueOf(config.getCollectSizeLimit()));
            Logger.log(TAG, "getdSizeLimit:" + String.valueOf(config.getDumpSizeLimit()));
            Logger.log(TAG, "getDumpTimeout:" + String.valueOf(config.getDumpTimeout()));
            Logger.log(TAG, "getTempFileAmount:" + String.valueOf(config.getTempFileAmount()));
			Logger.log(TAG, "getCommDataObject().getDefaultStartup:"
					+ config.getDetail().getText());
			Logger.log(TAG, "getDefaultLogFilter:" + config.getLogFilter());
			Logger.log(TAG, "getIsAutomation:" + config.isAutomation());
			Logger.log(TAG, "getCollectTimeout:" + config.getCollectTimeout());
		}
	}

	/**
	 * An exception from handleIntent stops the service instead of crashing it, and the return
	 * value is whatever the base Service gives for these flags.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			handleIntent(intent);
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null intent is ignored, while a missing or unknown action quits both threads and stops the
	 * service. Manual and automatic start/stop actions differ only in the automation flag, which
	 * later decides in message 5 whether a dump follows and whether logs are mailed.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (action == null) {
				stopThreads();
				stopServices();
			} else {
				Log.d(TAG, "get action " + action);

				if (action
						.equals("com.pelsavio.mobile.tool.STARTUP_TASK")) {
					config.setAutomation(false);
					startStartupTask();
				} else if (action
						.equals("com.pelsavio.mobile.tool.STOP_TASK")) {
					config.setAutomation(false);
					sendStopMessage();
				} else if (action
						.equals("com.pelsavio.mobile.tool.AUTO_STARTUP_TASK")) {
					config.setAutomation(true);
					startAutoCollect();
				} else if (action
						.equals("com.pelsavio.mobile.tool.AUTO_STOP_TASK")) {
					config.setAutomation(true);
					sendStopMessage();
				} else if (action
						.equals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")) {
					config.setAutomation(false);
					collectCode = intent
							.getStringExtra(LogTask.tCodeKey);
					fileName = intent
							.getStringExtra(LogTask.fNameKey);
					if(collectCode != null){
						Logger.log(TAG, "get collector tCode: "+ collectCode);
					}
					
					// The log file name falls back to the collect code when the file-name extra is
					// empty; with no fName and tCode "SimLock" the file is named "SimLock".
					if (!StringUtils.isEmpty(fileName)) {
						Logger.log(TAG, "get collector fName: "+ fileName);
						config.setLogFileName(fileName);
					} else {
						config.setLogFileName(collectCode);
					}
					// Parameters are applied before the empty-code check, so config is refreshed
					// even when the service then stops.
					applyCollectParams();
					if (StringUtils.isEmpty(collectCode)) {
						Logger.log(TAG,
								"get collector tCode: is null, stop service ...");
						stopThreads();
						stopServices();
					} else {
						collectorHandler
								.sendEmptyMessage(6);
					}
				} else if (action
						.equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
					// Leaves config and the automation flag untouched; message 8 only acts if a
					// general collector is running.
					collectorHandler
							.sendEmptyMessage(8);

				} else if (action
						.equals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")) {
					config.setAutomation(false);
					// LogConfig is reloaded so the retry count reflects current settings, and the
					// upload type is forced to SFTP before message 7 goes to the dump thread.
					LogConfig.init(this);
					config.setUploadRetryTime(LogConfig.getUploadRetryTime());
					config.getDetail().setText("SFTP");
					dumpHandler
							.sendEmptyMessage(7);
				} else {
					Logger.log(TAG, "action not found");
					stopThreads();
					stopServices();
				}
			}
		}
	}

	/**
	 * Replaces the configure defaults with current LogConfig values, re-initialising LogConfig on
	 * every call so that each collect request reads fresh settings.
	 */
	private void applyCollectParams() {
		if (config != null) {
			LogConfig.init(this);
			config.setUploadRetryTime(LogConfig.getUploadRetryTime());
			config.setErrorCode(LogConfig.getCollectTimeout());
			config.setCollectSizeLimit(LogConfig.getCollectLimit());
			config.setLogFilter(LogConfig.getLogFilter());
			config.setLogLevel(LogConfig.getLogLevel());
			config.setTempFileAmount(LogConfig.getTempAmount());
			config.setLogFilterEnabled(LogConfig.isLogFilterEnabled());
			config.setDebugEnabled(LogConfig.isDebugEnabled());
		}
	}

	private void startAutoCollect() {
		if (config != null) {
			collectorHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * CollectLog posts message 1 to the collector thread, DumpInfo posts 2 to the dump thread, and
	 * All posts both. configure sets "All", and any unmatched value only logs.
	 */
	private void startStartupTask() {
		if (config != null) {
			String defaultStartup = config.getDefaultStartup();

			if (defaultStartup.equals(SupportMode.CollectLog.toString())) {
				collectorHandler.sendEmptyMessage(1);
			} else if (defaultStartup.equals(SupportMode.DumpInfo.toString())) {
				dumpHandler.sendEmptyMessage(2);
			} else if (defaultStartup.equals(SupportMode.All.toString())) {
				collectorHandler.sendEmptyMessage(1);
				dumpHandler.sendEmptyMessage(2);
			} else {
				Logger.log(TAG, "no suit startup params");
			}
		} else {
			Logger.log(TAG, "get params error");
		}
	}

	/**
	 * Message 5 is queued on the collector thread, so it runs after any collector messages already
	 * waiting there.
	 */
	private void sendStopMessage() {
		collectorHandler.sendEmptyMessage(5);
	}

	/**
	 * Each HandlerThread is started before getLooper, which waits until that thread's looper
	 * exists. The two worker handlers and mainHandler share ServiceHandler, so one message code
	 * behaves the same on any of them.
	 */
	private void startHandlerThreads() {
		handlerThread1 = new HandlerThread("HandlerThread1");
		handlerThread2 = new HandlerThread("HandlerThread2");
		handlerThread1.start();
		handlerThread2.start();

		collectorHandler = new ServiceHandler(handlerThread1.getLooper());
		dumpHandler = new ServiceHandler(handlerThread2.getLooper());
		mainHandler = new ServiceHandler(getMainLooper());
	}

	/**
	 * Called only from message 4; the shown code posts 4 through mainHandler, so the toast is
	 * created on the main thread.
	 */
	private void showToast(String toast) {
		Logger.log(TAG, "showResultToast");
		Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Stopping through an explicit intent for this class ends the service whatever start ids are
	 * pending; onDestroy then calls stopThreads again, which finds both fields null and does
	 * nothing.
	 */
	private void stopServices() {
		Logger.log(TAG, "stopServices");
		Intent intent = new Intent();
		intent.setClass(this, BackendService.class);
		stopService(intent);
	}

	/**
	 * quit drops messages still queued on each thread. Each field is nulled before interrupt, so a
	 * second call skips it; the handlers keep their old loopers, and messages sent to them
	 * afterwards are not run.
	 */
	private void stopThreads() {
		Logger.log(TAG, "stopThread");
		if (handlerThread1 != null) {
			handlerThread1.quit();

			Thread thread = handlerThread1;
			handlerThread1 = null;
			thread.interrupt();
		}
		if (handlerThread2 != null) {
			handlerThread2.quit();
			Thread thread = handlerThread2;
			handlerThread2 = null;
			thread.interrupt();
		}
	}

	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Each case runs on the thread of whichever handler the message was posted to.
			switch (msg.what) {
			case 1:
				// At most one Collector per service instance, so a repeated message 1 does
				// nothing. collect runs on the pool, keeping this thread free to handle stop
				// messages.
				if (collector == null) {
					collector = new Collector(mainHandler, BackendService.this,
							config);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							collector.collect();
						}
					});
				}
				break;
			case 3:
				// Does nothing when no collector has been started.
				if (collector != null) {
					collector.setRunning(true);
				}
				break;
			// Ends the session: shows the RESULT string if the message carries one, then quits
			// both threads and stops the service.
			case 4:
				String result = msg.getData().getString("RESULT");

				if (result != null) {
					showToast(result);
				}

				stopThreads();
				stopServices();
				break;
			// An automatic stop first queues a dump (message 2) on the dump thread and then stops
			// and saves. A manual stop instead mails the saved logs and posts 4 to finish. Without
			// a collector, message 5 has no effect.
			case 5:
				Log.d(TAG, "STOP_COLLECT");
				if (collector != null) {
					if (config.isAutomation()) {
						dumpHandler.sendEmptyMessage(2);
					}
					collector.stop();
					
					collector.saveToLocal();
					if (!config.isAutomation()) {
						Log.d(TAG, "Send log by mail app");
						sendLogByMail();
						mainHandler.sendEmptyMessage(4);
					}
				}
				break;
			case 2:
				// The dumper gets collectorHandler, so the messages it sends back are handled on
				// the collector thread.
				if (dumper == null) {
					dumper = new Dumpper(collectorHandler, config,
							BackendService.this);
					executor.execute(new Runnable() {
						@Override
						public void run() {
							dumper.dump();
						}
					});
				}
				break;
			case 6:
				Logger.log(TAG, "TMMS_LOG_COLLECT");
				// A repeated message 6 while a general collector exists only saves a SimLock
				// snapshot and switches collectCode to "General". It then returns without reaching
				// super.handleMessage.
				if (generalCollector != null) {
					Logger.log(TAG, "log collection already start");
					if (collectCode.equals("SimLock")) {
						generalCollector.saveToLocalForSimLock();
						collectCode = "General";
					}
					return;
				} else {
					generalCollector = new Collector_General();
					if (generalCollector != null) {
						generalCollector.setSupportInfo(config);
						generalCollector.setContext(BackendService.this);
						generalCollector.setHandler(mainHandler);
						generalCollector.applySupportInfo();
						// Continuous collection is switched on only when the code is not "SimLock"
						// and the SD card is available.
						if (!collectCode.equals("SimLock")
								&& FileUtil.isSdCardAvailable()) {
							generalCollector.setCollecting(true);
						} else {
							generalCollector.setCollecting(false);
						}
					}
					executor.execute(new Runnable() {
						@Override
						public void run() {
							generalCollector.start();
						}
					});
				}
				// When that same condition holds, collection runs until an explicit stop.
				// Otherwise message 8 follows 1.5 s later; for example, tCode "SimLock" schedules
				// it even with an SD card present.
				if (FileUtil.isSdCardAvailable()
						&& !collectCode.equals("SimLock")) {
					break;
				}
				// nothing to keep collecting: stop and save shortly
				collectorHandler.sendEmptyMessageDelayed(8, 1500L);
				break;
			case 8:
				Logger.log(TAG, "TMMS_LOG_COLLECT_STOP_AND_SAVE");
				// The sleep blocks this thread for 500 ms between stop and save. The save code is
				// 103 for SimLock, 102 when the SD card is unavailable, and 100 otherwise.
				// Clearing the field lets the next message 6 create a new collector.
				if (generalCollector != null) {
					generalCollector.stop();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int obj = 100;
					if (collectCode.equals("SimLock")) {
						obj = 103;
					} else {
						if (!FileUtil.isSdCardAvailable()) {
							obj = 102;
						} else {
							obj = 100;
						}
					}

					generalCollector.saveToLocal(obj);
					generalCollector = null;
				}
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * Copies each log file into the SupportToolMail folder and attaches the copies to a send
	 * intent. If no copy succeeds, it returns without starting anything. The chooser needs
	 * FLAG_ACTIVITY_NEW_TASK because it is started from a service context.
	 */
	private void sendLogByMail() {
	    FileUtil fileUtil = new FileUtil(this);
	    File[] files = fileUtil.getLogFiles();
        if (files != null && files.length > 0) {
            Intent intent = null;
            if (files.length > 1) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            } else {
                intent = new Intent(Intent.ACTION_SEND);
            }

            intent.setType("plain/text");
            String[] tos = { "replace_it@gmail.com" };
            intent.putExtra(Intent.EXTRA_EMAIL, tos);
            intent.putExtra(Intent.EXTRA_SUBJECT,"Collect log by Support Tool");
            intent.putExtra(Intent.EXTRA_TEXT, "As attachment");

            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < files.length; i++) {
                String newPath = copyToMailFolder(files[i].getName(), files[i]);
                if (newPath != null) {
                    uris.add(Uri.fromFile(new File(newPath)));
                }
            }
            if (uris.isEmpty()) {
                return;
            }

            // The choice follows the file count, not the successful copies: with 3 files but only
            // 1 copy, the single URI is still sent as a list under ACTION_SEND_MULTIPLE.
            if (files.length > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }

            Intent chooser = Intent.createChooser(intent, "Send mail...");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(chooser);
        }
	}

    /**
     * Copies the file under its own name, replacing an earlier copy with that name, and creates
     * the folder on first use. It returns the new path, or null if opening or copying fails; both
     * streams are closed in finally either way.
     */
    private String copyToMailFolder(String fileName, File file) {
        OutputStream out = null;
        InputStream in = null;
        String path = Environment.getExternalStorageDirectory().toString()
                + File.separator + "SupportToolMail";
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            try {
                dirFile.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String newPath = path + File.separator + fileName;
        try {
            out = new FileOutputStream(new File(newPath));
            in = new FileInputStream(file);
            copyStream(in, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return newPath;
    }

    /**
     * Reads 1024-byte chunks until read returns -1, writing only the bytes actually read; the
     * caller closes both streams.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        final int BUF_SIZE = 1024;
        byte[] buf = new byte[BUF_SIZE];
        while (true) {
            int read = in.read(buf);
            if (read == -1) {
                break;
            }
            out.write(buf, 0, read);
        }
    }

	@Override
	public void onDestroy() {
		stopThreads();
		super.onDestroy();
	}

	private String getStoredAccount() {
		Context context = getApplicationContext();
		return PreferenceHelper.getInstance(context).getOriginalAccount();
	}

	/**
	 * Prefers the stored original account and falls back to the license hash when that is empty.
	 * An exception leaves whatever value was reached so far, possibly null.
	 */
	private String getIdentifyAccount() {
		String identity = null;
		try {
			identity = getStoredAccount();
			if (StringUtils.isEmpty(identity)) {
				identity = LicenseHashUtil.getLicenseHash(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "get getIdentifyAccount failed");
		}
		return identity;
	}
}
