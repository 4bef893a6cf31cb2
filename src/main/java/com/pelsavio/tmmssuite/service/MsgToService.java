package com.pelsavio.tmmssuite.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to TmmsSuiteService and sends it messages (what, arg1, arg2) through its Messenger.
 * Messages sent before the connection is up are delivered once it is.
 */
public class MsgToService {
    private static final String TAG = ServiceConstants.logTag(MsgToService.class);

    private final Context context;
    private final Class<?> serviceClass;
    private Messenger messenger = null;
    private boolean bound = false;
    private final List<Message> pending = new ArrayList<Message>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (pending) {
                messenger = new Messenger(service);
                for (Message msg : pending) {
                    deliver(msg);
                }
                pending.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (pending) {
                messenger = null;
            }
        }
    };

    public MsgToService(Context context) {
        this(context, TmmsSuiteService.class);
    }

    protected MsgToService(Context context, Class<?> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    public void bindService() {
        bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        synchronized (pending) {
            messenger = null;
            pending.clear();
        }
    }

    public void sendMessage(int what, int arg1, int arg2) {
        Message msg = Message.obtain(null, what, arg1, arg2);
        synchronized (pending) {
            if (messenger == null) {
                pending.add(msg);
            } else {
                deliver(msg);
            }
        }
    }

    private void deliver(Message msg) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot send message " + msg.what, e);
        }
    }
}
