/*
 * Implements CallOper with hidden telephony interfaces reached by reflection, AudioManager for the
 * ringer and the call log provider for deletions. The constructor obtains one ITelephony from
 * TelephonyManager.getITelephony, a second from ServiceManager, and the telephony registry.
 * endCall tries both hidden endCall methods; from Android M on it then stops, and from P on it
 * uses TelecomManager. Older versions also get an idle-state notification and timed retries
 * through endCallIfRinging. muteRinger saves the ringer state only when nothing is saved, and
 * restoreRingerMode puts it back and clears it, so the two work as a pair.
 */
package com.pelsavio.tmmssuite.antispam.telephony;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.ITelephonyRegistry;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class CallOperImpl implements CallOper {
    private static final String LOG_TAG = LogTagUtil.getLogTag(CallOperImpl.class);
    
    protected AudioManager audioManager; 
    protected int lastState = -1; 
    /**
     * -1 means no ringer state is saved; muteRinger and restoreRingerMode test and reset this.
     */
    protected int savedVolume = -1;
    protected int savedRingerMode = -1;
    protected Context context;
    ITelephony telephony;
    boolean isCdmaPhone = false;
     
    /**
     * Shared by endCall, which resets it, and endCallIfRinging, which skips further attempts once
     * a hidden endCall returned true.
     */
    private boolean endCallResult = false;

    // Ends the call while it still rings (always on CDMA phones)
    private void endCallIfRinging() throws RemoteException {
		if ((isRinging() && !endCallResult) || isCdmaPhone) {
			Log.d(LOG_TAG, "Begin to endcall  " + isRinging());
			if (telephony != null) {  
				endCallResult = Boolean.TRUE.equals(invokeHidden(telephony, "endCall"));
			}
			// The ServiceManager interface is tried only if the first attempt did not stop the
			// ringing, or always on CDMA.
			if ((isRinging() && !endCallResult) || isCdmaPhone) {
				endCallResult = Boolean.TRUE.equals(invokeHidden(phoneService, "endCall"));
			}
			Log.d(LOG_TAG, "after to endcall  " + isRinging() + "  " + endCallResult);
		}
    }
    
    ITelephonyRegistry telephonyRegistry;
	
    ITelephony phoneService;
    
    @SuppressWarnings("deprecation")
	public CallOperImpl(Context context) {
    	telephony = null;
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        loadTelephonyService();
        
		TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // On CDMA phones, endCallIfRinging repeats its attempts whether or not the phone still
        // reports ringing.
        isCdmaPhone = (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
        try {
			Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");  
			Method getServiceMethod = serviceManagerClass.getMethod("getService", new Class[] {String.class});  
			IBinder phoneServiceBinder = (IBinder)getServiceMethod.invoke(null, Context.TELEPHONY_SERVICE); 
			phoneService = ITelephony.Stub.asInterface(phoneServiceBinder);
			int delayIndex = 0;
			// Repeats the lookup up to 5 times with 1 s pauses, so construction can block for
			// about 5 seconds when the service is missing.
			while (phoneService == null && delayIndex < 5) {
				Log.d(LOG_TAG, "mTel == null" + String.valueOf(delayIndex));
				phoneService = ITelephony.Stub.asInterface((IBinder)getServiceMethod.invoke(null, Context.TELEPHONY_SERVICE));
				delayIndex++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					
				}
				
			}
			
			// The registry is used only for the pre-M idle-state notification in endCall.
			IBinder telephonyRegistryBinder = (IBinder) getServiceMethod.invoke(null, "telephony.registry");  
			telephonyRegistry = ITelephonyRegistry.Stub.asInterface(telephonyRegistryBinder);  
			if (telephonyRegistry == null) {
				Log.d(LOG_TAG, "mRegistry == null");
				
			}
		} catch (ClassNotFoundException e) {  
			// Any reflection failure leaves the remaining fields null; endCall and invokeHidden
			// skip null targets.
			e.printStackTrace();  
		} catch (SecurityException e) {  
			e.printStackTrace();  
		} catch (NoSuchMethodException e) {  
			e.printStackTrace();  
		} catch (IllegalArgumentException e) {  
			e.printStackTrace();  
		} catch (IllegalAccessException e) {  
			e.printStackTrace();  
		} catch (InvocationTargetException e) {  
			e.printStackTrace();  
		} 
    }
    
	@Override
	public void endCall(String phoneNumber) {
		Context context = this.context;
		
        // Reset so that endCallIfRinging makes fresh attempts for this call.
        endCallResult = false;
		
		// Both hidden interfaces are tried, whatever the result of the first.
		if (phoneService != null) {
			Log.i(LOG_TAG, "try use mTel to end call.");
			invokeHidden(phoneService, "endCall");
		}

        if (telephony != null) {
            Log.i(LOG_TAG, "try use telephonyService to end call.");
            invokeHidden(telephony, "endCall");
        }
        // From Android M on only the direct endCall attempts are made; the registry notification
        // and retries below are skipped. The hidden endCall is gone from Android P on, where the
        // public TelecomManager call ends the ringing call instead.
        if (isMarshmallowOrNewer()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                try {
                    // TelecomManager.endCall needs the ANSWER_PHONE_CALLS permission and throws
                    // SecurityException without it, which is logged and leaves endCallResult
                    // false.
                    endCallResult = telecom != null && telecom.endCall();
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "no permission to end call: " + e);
                }
            }
            return;
        }
       
		// The pre-M sequence needs both the ServiceManager interface and the registry.
		if (phoneService != null && telephonyRegistry != null) {
			try {
				// Reports the idle state with the number; invokeHidden picks the registry method
				// by name and the two-argument count, and the int is boxed for the call.
				invokeHidden(telephonyRegistry, "notifyCallState", TelephonyManager.CALL_STATE_IDLE, phoneNumber);
				
				// The pauses add up to 720 ms on the calling thread, spread between three
				// endCallIfRinging checks.
				Thread.sleep(100);
				endCallIfRinging();
				Thread.sleep(220);
				Log.d("LOG_TAG", "isringing: " + isRinging() + " result: " + endCallResult);

				//For LG, send extra
				context.sendBroadcast(new Intent("com.lge.phone.action.CALL_END"));
	            
				Thread.sleep(200);
				endCallIfRinging();
				Thread.sleep(200);
				endCallIfRinging();
				// Before Lollipop, the missed-call notification is also cleared through both
				// interfaces.
				if (isLegacySdk()) {
					invokeHidden(telephony, "cancelMissedCallsNotification");
		            invokeHidden(phoneService, "cancelMissedCallsNotification");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    private void loadTelephonyService()
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        Class c;
        try
        {
            Log.v(LOG_TAG, "Get getTeleService...");
            // Looks up getITelephony on the runtime class of TelephonyManager and opens it with
            // setAccessible; on failure telephony stays null and the error is logged.
            c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephony = (ITelephony) m.invoke(tm);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(LOG_TAG, "FATAL ERROR: could not connect to telephony subsystem");
            Log.e(LOG_TAG, "Exception object: " + e);
        }

    }

	@Override
	public boolean removeCallLog(String phoneNumber, long timeInMS, StringBuffer nameBuffer) {
		final Uri callLog = android.provider.CallLog.Calls.CONTENT_URI;
		Cursor cursor = null;
		boolean callRemoved = false;
		try {			
			// Reads the whole call log newest first and stops at the first matching entry.
			cursor = context.getContentResolver().query(callLog, new String[] {Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE, Calls.NEW, Calls._ID, Calls.DATE}, null, null, "date DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int nType = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
					int nDeleteId = cursor.getInt(cursor.getColumnIndex(Calls._ID));
					String strPhoneNumber = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
					// '-' and '+' are stripped from stored numbers before the exact comparison, so
					// phoneNumber must come in the same stripped form; a stored "+1-555-0100" only
					// matches "15550100".
					strPhoneNumber = strPhoneNumber.replaceAll("[\\-\\+]", "");
					long actualTime = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
					
					Log.d(LOG_TAG, "actualTime=" + String.valueOf(actualTime) + "  now=" + String.valueOf(timeInMS));
					// Only incoming or missed entries dated at or after timeInMS qualify.
					if ((nType == Calls.INCOMING_TYPE || nType == Calls.MISSED_TYPE) 
							&& (strPhoneNumber.compareTo(phoneNumber)==0 || strPhoneNumber.equalsIgnoreCase("1")) 
							&& actualTime >= timeInMS) {
						String callerName = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
						// Deletes the entry by its _ID, then appends its cached name to
						// nameBuffer, or nothing when there is no cached name.
						context.getContentResolver().delete(callLog, android.provider.CallLog.Calls._ID + "='" + String.valueOf(nDeleteId) + "'", null);
						Log.d(LOG_TAG, " - " + new Date().toString() + " - Remove Call Log - " + phoneNumber + " - Id = "
								+ String.valueOf(nDeleteId));
						nameBuffer.append(callerName == null? "" : callerName);
						callRemoved = true;
						break;
					}
				}
			}

			
			
		} catch (Exception e) {
			// any failure counts as nothing removed
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return callRemoved;
	}
	@Override
    public void muteRinger() {
         // Volumn control
        if (savedVolume == -1) {
        	// The ringer mode and ring volume are saved first, so restoreRingerMode can put them
        	// back; a second mute before a restore keeps the first saved values.
        	savedRingerMode = audioManager.getRingerMode();
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING); 
	        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT); 
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0); 
        }
    }
    
	@Override
    public void restoreRingerMode() {
		Log.d(LOG_TAG, "RestoreRingMode");
        if (savedVolume != -1) {
			try {
				// the volume is restored three times with short pauses
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
				
				Thread.sleep(100);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
				Thread.sleep(100);
				audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 

			// Clearing the saved state makes a repeated restore do nothing until the next mute.
			savedVolume = -1;
        }
        if (savedRingerMode != -1) {
            try {
            		audioManager.setRingerMode(savedRingerMode);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        savedRingerMode = -1;
        }
    }
	
	private boolean isLegacySdk() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

    private boolean isRinging() {
        // Reports false when phoneService is null or the hidden call fails, because invokeHidden
        // then returns null.
        return Boolean.TRUE.equals(invokeHidden(phoneService, "isRinging"));
    }

    /**
     * Calls a hidden telephony method by name and argument count. These methods are missing from
     * the interfaces of current SDKs, so they are looked up at run time; null means the method is
     * absent or failed.
     */
    private static Object invokeHidden(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        // Arguments are matched by count only; when an overload with the same count throws, the
        // search continues with the next such method.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    return method.invoke(target, args);
                } catch (Exception e) {
                    Log.d(LOG_TAG, name + " failed: " + e);
                }
            }
        }
        return null;
    }

    private boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    }
}
