/*
 * Android started service that keeps one XMPConnection running on its own looper thread.
 * onStartCommand calls start(), which creates that thread only when none is alive; the thread
 * prepares a Looper, makes a Handler and calls initConnection, which retries every 300 ms while
 * the service is active. stop(), also called from onDestroy, posts the disconnect and the looper's
 * quit to that thread. The connection and its state are static so other code can send through the
 * static methods without binding; onBind returns null.
 */
package com.dorvira.android.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.xmpp.XMPConnection.ConnectionState;
import com.dorvira.android.xmpp.XMPConnection.LoggedInState;

import org.jivesoftware.smackx.chatstates.ChatState;

public class XMPConnectionService extends Service {
    static String TAG = "XMPConnectionService";
    /**
     * Static so the static send methods can reach it; written on the worker thread and read from
     * callers' threads.
     */
    private static XMPConnection mConnection;
    /**
     * Written by XMPConnection's listener callbacks; stays null until the first callback, which
     * getState reports as DISCONNECTED.
     */
    public static ConnectionState sConnectionState;
    public static LoggedInState sLoggedInState;
    private Thread mThread;
    private Handler mTHandler;
    /**
     * Volatile because start() and stop() write it on the service's thread while retry runnables
     * read it on the worker thread.
     */
    private volatile boolean mActive;

    public static ConnectionState getState() {
        if (sConnectionState == null) {
            return ConnectionState.DISCONNECTED;
        }
        return sConnectionState;
    }

    public static LoggedInState getLoggedInState() {
        if (sLoggedInState == null) {
            return LoggedInState.LOGGED_OUT;
        }
        return sLoggedInState;
    }

    /**
     * The field is copied once, so a stop() nulling it after the check does not affect this call.
     * A null state is not DISCONNECTED, so it passes, and XMPConnection.sendMessage then checks
     * the live connection itself.
     */
    public static boolean sendMessage(String to, String message) {
         XMPConnection connection = mConnection;
         if (connection != null && sConnectionState != ConnectionState.DISCONNECTED) {
            return connection.sendMessage(to, message);
         } else {
            return false;
        }
    }

    public static boolean sendTyping(String to, ChatState st) {
        XMPConnection connection = mConnection;
        if (connection != null && sConnectionState != ConnectionState.DISCONNECTED) {
            return connection.sendTyping(to, st);
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
    }

    /**
     * Runs on the worker thread. After a failure the XMPConnection is dropped, so the next attempt
     * builds a new one and rereads the preferences.
     */
    private void initConnection() {
        Log.d(TAG, "initConnection()");
        if (mConnection == null) {
            mConnection = new XMPConnection(this);
        }
        try {
            mConnection.connect();
        } catch (Exception e) {
            Log.d(TAG, "Something went wrong while connecting ,make sure the credentials are right and try again");
            e.printStackTrace();
            try {
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
            } catch (Exception e1) {
            }
            // new Handler() uses the calling thread's looper, the worker's, so the retry runs
            // there; once stop() clears mActive the retry chain ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mActive) initConnection();
                }
            }, 300);
        }
    }

    public void start() {
        Log.d(TAG, " Service Start() function called. mactive = " + mActive);
        // Repeated start commands while active do nothing.
        if (!mActive) {
            mActive = true;

            if (mThread == null || !mThread.isAlive()) {
                LogHelper.log(TAG, "mThread is null or inactive");
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The looper must be prepared before the Handler is made; loop() then
                        // blocks until stop() quits it.
                        Looper.prepare();
                        mTHandler = new Handler();
                        initConnection();
                        Looper.loop();
                    }
                });

                mThread.start();
            }
        }
    }

    public void stop() {
        Log.d(TAG, "stop()");
        // Cleared first so any pending retry in initConnection does nothing.
        mActive = false;
        // The thread may not have made its handler yet when the service is stopped right after its start
        if (mTHandler != null) mTHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnection != null) {
                    mConnection.disconnect();
                    mConnection = null;
                }
                // the thread ends with the service; start() makes a new one
                Looper.myLooper().quit();
            }
        });
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 300);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        start();
        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand and so start() again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        stop();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
