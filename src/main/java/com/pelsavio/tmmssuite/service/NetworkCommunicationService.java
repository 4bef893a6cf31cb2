/*
 * Runs queued network jobs in an Android service. Callers go through startNetworkJob, which takes
 * a shared partial wake lock and starts the service with an intent. onStart posts each intent to a
 * dedicated HandlerThread, where handleIntent picks a branch by action and releases the wake lock
 * in its finally block. Each job's arguments sit in JobStore under an id taken from the last
 * element of the args array, with the retry flag in the first element. executeJob rebuilds the job
 * through JobFactory, then either marks it as waiting for the network or runs it on a thread pool;
 * NetChecker reruns waiting jobs when connectivity returns, and results go out as local
 * broadcasts.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkCommunicationService extends Service {
    
	public static final String TAG = ServiceConstants.logTag(NetworkCommunicationService.class);

	/**
	 * One wake lock for the whole process, shared by the static helpers and every service instance
	 * and always accessed under lock.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * Last connectivity state NetChecker saw, so only a change of state triggers work.
	 */
	private static boolean networkAvailable = false;
	/**
	 * Public hook read only by the syncInfo branch of handleIntent, and only in default mode 1;
	 * while null, sync info is dropped.
	 */
	public static InfoSyncListener infoSyncHandler = null;
	private static Object lock = new Object();

	/**
	 * A thread pool worker is created.
	 */
	private static final BlockingQueue<Runnable> jobQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Names workers "Network Service Worker Thread #1", "#2" and so on, counting up from 1.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "Network Service Worker Thread #" + counter.getAndIncrement());
		}
	};

    /**
     * With an unbounded LinkedBlockingQueue the pool never grows past its core size of 1, so jobs
     * run one at a time and later ones wait in jobQueue; the maximum of 10 and the 10 s keep-alive
     * do not come into play.
     */
    private static final ThreadPoolExecutor jobExecutor = new ThreadPoolExecutor(
            1, 10, 10, TimeUnit.SECONDS, jobQueue, threadFactory);

    /**
     * Written in initService and read in onStart and releaseResources, hence volatile.
     */
    private volatile Looper looper = null;
	private volatile JobHandler handler = null;

	public PreferenceHelper preferences = null;
    public AlarmManager alarmManager = null;
	public JobStore jobStore = null;
	/** The jobs reach the account store and the job store under these names too. */
	public PreferenceHelper accountStore = null;
	/**
	 * jobManager holds the same JobStore instance as jobStore, and accountStore the same
	 * PreferenceHelper as preferences, as assigned in initService.
	 */
	public JobStore jobManager = null;

	/**
	 * Serves both as the registered connectivity receiver and as the availability checker used by
	 * executeJob; releaseResources nulls it so it is unregistered only once.
	 */
	private NetChecker netChecker = new NetChecker();
	private Boolean initialized = false;

	/**
	 * Calls handleIntent on the dispatch thread's looper, so intents are processed one at a time
	 * in arrival order.
	 */
	private final class JobHandler extends Handler {
		public JobHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			handleIntent((Intent) msg.obj);
		}
	}

	/**
	 * Creates the wake lock lazily, once; later calls return without using their context. Android
	 * wake locks are reference counted by default, so each acquire needs its own release.
	 */
	public static void createWakeLock(final Context context)
	{
	    synchronized ( lock )
	    {
	        if( wakeLock == null )
	        {
	            PowerManager powerManager = ( PowerManager )context.getSystemService( Context.POWER_SERVICE );
	            wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "NETWORK_JOB" );
	        }
	    }
	}

	/**
	 * Does nothing until createWakeLock has run; the acquire has no timeout, so the lock stays
	 * held until a matching release.
	 */
	public static void acquireWakeLock()
	{
	    synchronized ( lock )
	    {
	        if( wakeLock != null )
	        {
	            wakeLock.acquire();
	        }
	    }
	}

	/**
	 * The isHeld check keeps a surplus release from throwing; other failures are caught and
	 * logged, so callers in finally blocks never fail here.
	 */
	public static void releaseWakeLock()
    {
        synchronized ( lock )
        {
            if( wakeLock != null )
            {
            	if (wakeLock.isHeld()) {
            		try {
						wakeLock.release();
					} catch (Exception e) {
						Log.w(TAG, "Try to release empty wakeLock!!");
						e.printStackTrace();
					}
            	} else {
            		Log.w(TAG, "Try to release empty wakeLock!");
            	}

            }
        }
    }

	//
	// Service lifecycle methods.
	//

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Network Service onCreate");
		this.initService();
	}

	private void initService() {
		// The flag makes setup run once, although it is called from both onCreate and
		// onStartCommand.
		synchronized (initialized) {
			if (!initialized) {
				initialized = true;
				
				Context context = getApplicationContext();
				
				ServiceConstants.loadConfig(context);
				
				//load default instance of infosync handler for CS/EP, run this code to trigger the inside part
				try {
					// Class.forName initializes the named class and so runs its static
					// initializer; if the class is absent, the exception is swallowed and setup
					// continues.
					if (AppConfig.getDefaultMode() == 1) {
						Class.forName("com.pelsavio.tmmssuite.consumer.service.InfoSyncHelperImpl");
					} else {
						Class.forName("com.pelsavio.tmmssuite.enterprise.service.InfoSyncHelperImpl");
					}
						
				} catch (ClassNotFoundException e) {
					//ignore
				}
				
				// getLooper blocks until the thread has prepared its looper, so start must come
				// first.
				HandlerThread handlerThread = new HandlerThread(
						"NetworkService job dispatch Thread");
				handlerThread.start();
				looper = handlerThread.getLooper();
				handler = new JobHandler(looper);

				// Seeds the cached state so the first connectivity broadcast is compared against
				// the real current state.
				networkAvailable = netChecker
						.isNetworkAvailable(context);

				// Register the connectivity change receiver
				IntentFilter netcheckerIntentFilter = new IntentFilter();
				netcheckerIntentFilter
						.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(netChecker, netcheckerIntentFilter);

				// The licence results are sent locally, so their receiver is registered here too.
				IntentFilter licenseFilter = new IntentFilter("com.pelsavio.tmmssuite.GetLicenseRequest.succ");
				licenseFilter.addAction("com.pelsavio.tmmssuite.GetLicenseRequest.erro");
				// The filter requires the package-name category, which sendJobResult adds to every
				// result intent, so licence results sent through that method match.
				licenseFilter.addCategory(context.getPackageName());
				LocalBroadcastManager.getInstance(context).registerReceiver(new GetLicenseBroadcastReceiver(), licenseFilter);

				alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				// Both names point at the same singleton, as do jobStore and jobManager on the
				// next line.
				preferences = accountStore = PreferenceHelper.getInstance(context);
				jobStore = jobManager = JobStore.getInstance(context);
				// Called last, once the alarm manager and both stores are set.
				jobStore.restartJobs(alarmManager, context);
			}
		}
	}

	/**
	 * Hands the intent to the dispatch thread. The wake lock taken in startNetworkJob stays held
	 * until handleIntent's finally block releases it.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
			Log.d(TAG, "onStart");
			Message msg = handler.obtainMessage();
			msg.obj = intent;
			handler.sendMessage(msg);
	}

	/**
	 * initService is a no-op after the first run, but calling it here guarantees the handler
	 * exists before onStart uses it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		initService();
		onStart(intent, startId);
		// After the process is killed the system may restart the
		// service with a null intent, and handleIntent ignores that.
		return START_STICKY;
	}

	/**
	 * Tears down in releaseResources; after looper.quit, intents still queued on the dispatch
	 * thread are not handled.
	 */
	@Override
	public void onDestroy() {
		releaseResources();
	}

	private void releaseResources() {
		if (netChecker != null) {
			unregisterReceiver(netChecker);
			netChecker = null;
		}
		jobStore.close();
		preferences.setWasStarted(false);
		looper.quit();
	}

	/**
	 * A start-only service: binding returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Intent to start service
	 * @param context
	 * @param intent
	 */
	public static synchronized void startNetworkJob(Context context, Intent intent) {
		// Acquires before startService so the device stays awake until the intent is handled; each
		// call adds one acquisition, matched by the single release in handleIntent. setClass
		// overrides any component, so any action string reaches this service.
		createWakeLock(context);
		acquireWakeLock();
		
		Log.d(TAG, "Network Service receive intent " + intent);
		
		intent.setClass(context, NetworkCommunicationService.class);
		context.startService(intent);
	}
	
	/**
	 * Dispatches an intent delivered to the service and releases the wake lock afterwards.
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		// Every return below still passes through the finally block, which releases one wake-lock
		// acquisition.
		try {
		    
			if (intent == null) {
				Log.w(TAG, "Network service recevice null intent when restart!");
				return;
			}
			Context context = getApplicationContext();
			String action = intent.getAction();
			Log.d(TAG, "Handling intent for action " + action);
			
			if (action == null) {
				return;
			}
			
			// The exact actions must be checked before the broad indexOf test:
			// "com.pelsavio.job.retry" contains "com.pelsavio" at index 0, so it would otherwise
			// fall into the generic branch and read a "job_run" extra it does not carry.
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(context, intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleC2dmMessage(context, intent);
			} else if (action.equals("com.pelsavio.job.retry")) {
				// Reruns every stored job in waitretry status with its saved type and args,
				// holding the store's monitor while executeJob updates statuses.
				synchronized (jobStore) {
					List<JobStore.MemoryJob> waitretryJobs = jobStore.findJobsByStatus("status_waitretry");
					for (JobStore.MemoryJob context1 : waitretryJobs) {
						executeJob(context1.jobType, context1.jobArgs.args);
					}
				}
			} else if (action.equals("com.pelsavio.job.recovery.network")) {
				// Same as the retry branch, but for jobs parked in waitnetwork status by
				// executeJob; NetChecker triggers this action.
				synchronized (jobStore) {
					List<JobStore.MemoryJob> waitNetworkJobs = jobStore.findJobsByStatus("status_waitnetwork");
					for (JobStore.MemoryJob context1 : waitNetworkJobs) {
						executeJob(context1.jobType, context1.jobArgs.args);
					}
				}
			} else if (action.equals("com.pelsavio.tmms.syncInfo")) {
				Serializable object = intent.getExtras().getSerializable("sync_info");
				if (infoSyncHandler != null && AppConfig.getDefaultMode() == 1) {
					infoSyncHandler.handleInfoSync(object,this.getApplicationContext());
				}
			} else if (action.indexOf("com.pelsavio") >= 0) {
				// Generic case: the action itself is the job type, and the args come from the
				// "job_run" extra that dispatchJob put on the intent.
				NetworkJobManager.JobArguments jobObj = (NetworkJobManager.JobArguments) intent.getExtras().getSerializable("job_run");
				executeJob(action, jobObj.args);
			} else {
				Log.e(TAG, "undefined Intent!!");
			}
		} finally {
		    // Releases one acquisition per handled intent, pairing with the acquire in
		    // startNetworkJob.
		    if ( wakeLock == null )
		    {
		        Log.d( TAG, "mWakeLock is null" );
		    }
		    else
		    {
		        releaseWakeLock();
		    }
		}
	}

	/**
	 * Concrete execution of the Intent:
	 * 1] Check if the job exists in the store. If not, return
	 * 2] Based on the external Jobs name, execute the create Job method to create a new Job
	 * 3] Check if network is available. If not, wait. Else, excute the job.
	 * @param action
	 * @param args prepared job args
	 */
	private void executeJob(String action, Object... args) {
		// Args layout: args[0] is the Boolean retry flag and the last element is the job id; for
		// example, {true, "aB3xYz"} from requestSuperKeyChange gives retry true and id "aB3xYz".
		// Other layouts fail these casts.
		String currentId = (String)args[args.length-1];
		boolean isNeedRetry = (Boolean) args[0];
		Log.d(TAG, "will excute job " + currentId + " isRetry " + isNeedRetry);
		
		// A job no longer in the store is skipped, which is how a removed job stops being rerun.
		if (!jobStore.ensureJobInMemory(currentId)) {
			Log.w(TAG, "Excute no exist job " + currentId);
            return;
		}
		
		NetworkBaseJob current = JobFactory.createJobContext(action, args);
		// An unbuildable job is also removed from the store so later retry or recovery passes
		// don't find it again.
		if (current == null) {
			Log.e(TAG, "Wrong createJob Context!");
			jobStore.removeJob(currentId);
			return;
		}
		jobStore.updateJobObject(currentId, current);
		
		// Checks the network fresh instead of trusting the cached networkAvailable field.
		if (!netChecker.isNetworkAvailable(getApplicationContext())) {
			Log.w(TAG, "Network is unavailable when excuting job " + currentId);
			
			// A retryable job waits for the recovery action; a non-retryable one is dropped, and
			// error 1001 is sent to its errorAction when it has one.
			if (isNeedRetry) {
				Log.d(TAG, "Will excute job after network available for " + currentId);
				jobStore.updateJobStatus(currentId, "status_waitnetwork");
			} else {
				Log.w(TAG, "No retry for job " + currentId + "will delete it");
				jobStore.removeJob(currentId);
				String errorActionString = current.errorAction;
				Log.d(TAG, "job's errorActionString is " + errorActionString);
				if (errorActionString != null) {
					sendErrorBroadcast(1001, errorActionString, getApplicationContext());
				}
			}
		} else {
			// Marked as running before the pool gets it. Every job except the C2DM registration
			// takes one more wake-lock acquisition here, on top of the one handleIntent releases
			// when it returns.
			jobStore.updateJobStatus(currentId, "status_run");
			current.attachService(this);
			if(!action.equals("com.pelsavio.tmmssuite.start.registerToC2DM")){//normal job
				Log.d(TAG,"get lock for normal job");
				createWakeLock( this );
				acquireWakeLock();
			}
			jobExecutor.execute(current);
		}

	}

    /**
     * Acts only when the push carries a TransactionID and the user is logged in. It then queues a
     * retryable ConfirmCommandRequest and resets the shared backoff.
     */
    private void handleC2dmMessage(Context context, Intent intent) {
        Log.d(TAG, "Receive C2DM message!");
        String transactionID = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            transactionID = extras.getString("TransactionID");
            Log.w(TAG, "Receving transaction ID " + transactionID);
        }

        if (transactionID == null) {
            Log.e(TAG, "Empty push notification message!");
            return;
        }
        NetworkJobManager manager = NetworkJobManager.getInstance(this);
        if (!manager.isLoggedIn()) {
            Log.e(TAG, "Still not login yet when receiving C2DM!");
            return;
        }
        
        // Retry flag first and a fresh job id last, as executeJob expects.
        enqueueJob("com.pelsavio.tmmssuite.start.ConfirmCommandRequest", new Object[]{true, transactionID, NetworkJobManager.generateJobId()});
        NetworkJobManager.resetBackoff();
    }
    
    /**
     * Reads the retry flag from the stored job with the fixed id "registration_id_job". An
     * "unregistered" extra clears the stored id. An error clears it and then schedules a backoff
     * retry (only for SERVICE_NOT_AVAILABLE with retry on) or drops the job and broadcasts the
     * mapped error code. Otherwise the new id goes to the server in a
     * RegisterDestinationIDRequest.
     */
    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        Log.d(TAG, "handleRegistration: registrationId = " + registrationId + ", error = " + error + ", removed = " + unregistered);
        String jobId = "registration_id_job";
        boolean isRegistrationNeedRetry = false;
        if (!jobStore.ensureJobInMemory(jobId)) {
            Log.w(TAG, "No registration job found in store!");
        } else {
            JobStore.MemoryJob jobContext = jobStore.getJob(jobId);
            if (jobContext != null) {
                isRegistrationNeedRetry = (Boolean) jobContext.jobArgs.args[0];
            } else {
                Log.e(TAG, "jobContext = null");
            }
        }

        Log.d(TAG,"Is retry get registration id " + isRegistrationNeedRetry);

        if (unregistered != null) {
            preferences.setRegistrationId("");
        } else if (error != null) {
            preferences.setRegistrationId("");// if error occurs, will require C2DM registration ID again
            Log.e(TAG,"Registration error " + error);
            // On the first retry nextBackoffDelay returns 30000 ms; the job waits in waitretry
            // status until the retry action reruns it.
            if ("SERVICE_NOT_AVAILABLE".equals(error) && isRegistrationNeedRetry) {
                long backoffDelay = NetworkJobManager.nextBackoffDelay();
                Log.d(TAG,"Scheduling registration retry, backoff = " + backoffDelay);
                jobStore.updateJobStatus(jobId, "status_waitretry");
                NetworkBaseJob.scheduleRetry(backoffDelay, alarmManager, context);
            } else {
                jobStore.removeJob(jobId);
                sendErrorBroadcast(ServiceConstants.errorNameToCode.get(error),"com.pelsavio.tmmssuite.registerToC2DM.erro",context);
            }
        } else {
            Log.d(TAG,"Not store registrationID until send this id to server");
            // The new registration id is only passed as a job argument here, not saved to
            // preferences.
            enqueueJob("com.pelsavio.tmmssuite.start.RegisterDestinationIDRequest", new Object[]{isRegistrationNeedRetry, registrationId, NetworkJobManager.generateJobId()});
            NetworkJobManager.resetBackoff();
            jobStore.removeJob(jobId);
        }
    }
	
	/**
	 * Counterpart of NetworkJobManager.dispatchJob for use inside the service: it stores the job,
	 * then runs executeJob on the calling thread instead of sending an intent, so no wake lock is
	 * taken at this step.
	 */
	public void enqueueJob(String action, Object[] args) {
		NetworkJobManager.JobArguments jobObj = new NetworkJobManager.JobArguments();
		jobObj.args = args;
		String currentId = (String)args[args.length-1];
		Log.d(TAG,"Will excute " + currentId + " for " + action );

		jobStore.reopen(this.getApplicationContext());
		if (ServiceConstants.requestClassNames.contains(action)){
			// Runs before saveJob, so it sees only the jobs stored before this one.
			jobStore.filterJobsByType(action);
		}
		jobStore.saveJob(currentId, action, "status_initial", jobObj);
		executeJob(action, args);
	}
	
	public class NetChecker extends BroadcastReceiver {
		/**
		 * Returns null when there is no ConnectivityManager or no active network.
		 */
		private NetworkInfo getActiveNetworkInfo(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return null;
			NetworkInfo active = cm.getActiveNetworkInfo();
			if (active == null)
				return null;
			return active;
		}
		
		/**
		 * True only if an active network exists and is both available and connected; false in
		 * every other case.
		 */
		public boolean isNetworkAvailable(Context context) {
			boolean result = false;
			NetworkInfo active = getActiveNetworkInfo(context);
			if (active != null) {
				boolean connected = active.isAvailable() && active.isConnected();
				result = connected;
				Log.w(TAG, "Netowrk status is " + result);
			}
			return result; 
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "receive network status notification");
			boolean networkStatus = netChecker.isNetworkAvailable(context);
			// Only a change of state is acted on: going from true to false just records it, while
			// false to true also starts the recovery action.
			if (NetworkCommunicationService.networkAvailable != networkStatus) {
				NetworkCommunicationService.networkAvailable = networkStatus;
				if (NetworkCommunicationService.networkAvailable) {
					Log.d(TAG, "Will restart jobs waitting network");
					// Started like a job, so the service's dispatch thread resumes the waiting jobs.
					startNetworkJob(context, new Intent("com.pelsavio.job.recovery.network"));
				}
			}
		}
	}
	
	/**
	 * Wraps the bare error code in an otherwise empty JobErrorInfo and sends it the same way as a
	 * normal result.
	 */
	public static void sendErrorBroadcast(int errorCode, String actionName,Context context) {
		JobErrorInfo<?> info = new JobErrorInfo<Object>();
		info.errorCode = errorCode;
		Log.w(TAG, "send error " + errorCode + " to action " + actionName);
		sendJobResult(info, actionName, context);
	}
	
	/**
	 * Sent only through LocalBroadcastManager, with the package name as a category, so a
	 * receiver's filter must also list that category to match.
	 */
	public static void sendJobResult(JobErrorInfo<?> jobResult, String jobActionString,Context context) {
		Log.d(TAG, "send broadcase job result for " + jobActionString);
		Intent intent = new Intent(jobActionString);
		intent.addCategory(context.getPackageName());
		intent.putExtra("job_result", jobResult);
		intent.setPackage(context.getPackageName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Sends a local broadcast, not a service start, so only receivers registered with
	 * LocalBroadcastManager for this action and the package category get it.
	 */
	public void sendBroadcastToService(String intentAction, NetworkJobManager.JobArguments jobArg) {
	    Log.d(TAG, "sendBroadCast2Service "+intentAction);
        Intent intent = new Intent(intentAction);
        intent.addCategory(this.getPackageName());
        if (jobArg != null) {
        	intent.putExtra("job_run", jobArg);
        }
        intent.setPackage(getPackageName());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

}
