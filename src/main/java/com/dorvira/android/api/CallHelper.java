/*
 * Runs a Retrofit Call asynchronously and sends its outcome to optional callbacks, optionally
 * tying a ProgressDialog to the request. The callWithProgress overloads all lead to the
 * ten-argument form. That form shows the dialog, wraps each caller callback so the dialog is
 * dismissed first, and hands the wrappers to call. call enqueues the request and chooses what
 * runs: runResponse for every HTTP reply, runSuccess or runUnsuccess by status, then result or
 * resultFalse by the body's code, and runFail for transport failure or cancellation. Dismissing
 * the dialog cancels the Call.
 */
package com.dorvira.android.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.model.NObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallHelper<T> {

    static final String TAG =  CallHelper.class.getCanonicalName();
    public CallHelper () {
    }
    /**
     * Defaults are no plain Runnables, no failure handler and successDismiss true, so a body whose
     * code is not ok ends in DialogHelper's error alert showing data.msg.
     */
    public void callWithProgress(final Activity activity,
                                 final ProgressDialog dialog, final Call<T> call, OnResultRunnable result) {
        callWithProgress(activity, dialog, call, result, true);
    }

    public void callWithProgress(final Activity activity,
                                 final ProgressDialog dialog, final Call<T> call, OnResultRunnable result, boolean successDismiss) {
        callWithProgress(activity, dialog, call, null, null, null, null, result, null, successDismiss);
    }

    public void callWithProgress(final Activity activity,
                                 final ProgressDialog dialog, final Call<T> call, OnResultRunnable result, OnResultRunnable resultFailed, boolean successDismiss) {
        callWithProgress(activity, dialog, call, null, null, null, null, result, resultFailed, successDismiss);
    }

    public void callWithProgress(final Activity activity,
                                 final ProgressDialog progressDialog, final Call<T> call, final Runnable runResponse,
                                 final Runnable runFail,  final Runnable runSuccess, final Runnable runUnsuccess,
                                 final OnResultRunnable result, final OnResultRunnable resultFalse) {
        callWithProgress(activity, progressDialog, call, runResponse, runFail, runSuccess, runUnsuccess, result, resultFalse, true);
    }

    public void callWithProgress(final Activity activity,
                                 final ProgressDialog progressDialog, final Call<T> call, final Runnable runResponse,
                                 final Runnable runFail,  final Runnable runSuccess, final Runnable runUnsuccess,
                                 final OnResultRunnable result, final OnResultRunnable resultFalse, final boolean successDismiss){
        // The listener is set before show, so any dismissal, whether by the user or by the
        // wrappers below, calls cancel. Dismissing before the reply arrives aborts the request,
        // and Retrofit then reports onFailure, which leads to runFail. A dialog that is already
        // showing is not shown again, but its listener is replaced.
        if (progressDialog != null ) {
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    call.cancel();
                }
            });
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                Log.d(TAG, "CallWithProgressm ProgressDialog.show is called");
            }
        }
        call(activity, call, new Runnable() {
            @Override
            public void run() {
                if(runResponse != null) {
                    runResponse.run();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Transport-failure path: the dialog is dismissed only while it is still showing
                // and the activity is not finishing.
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                if(runFail != null){
                    runFail.run();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Runs before the body's code is checked. With successDismiss false the dialog
                // stays open after a 2xx reply and the caller must close it. Example:
                // successDismiss true with code "error" dismisses the dialog here, so the
                // resultFalse wrapper later finds it not showing.
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    if (successDismiss) {
                        progressDialog.dismiss();
                    }
                }
                if(runSuccess != null){
                    runSuccess.run();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                if(runUnsuccess != null){
                    runUnsuccess.run();
                }
            }
        }, new OnResultRunnable() {
            // No dismissal here: for code ok the dialog was already handled by the success
            // wrapper, according to successDismiss.
            @Override
            public void run(NObject data) {
                if(result != null){
                    result.run(data);
                }
            }
        }, new OnResultRunnable() {
            @Override
            public void run(NObject data) {
                // Reached only after a 2xx reply whose code is not ok; with successDismiss false,
                // this is where the dialog closes. This wrapper is never null, so call's own
                // fallback alert is never used from callWithProgress, and the fallback happens
                // here instead.
                if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                if(resultFalse != null){
                    resultFalse.run(data);
                } else {
                    DialogHelper.showErrorAlertDialog(data.msg, activity);
                }
            }
        });
    }
    /**
     * Retrofit on Android delivers onResponse and onFailure on the main thread, so these callbacks
     * may touch dialogs and views. activity is used only as the host for DialogHelper's dialogs.
     */
    public void call(final Activity activity, final Call<T> call, final Runnable runResponse,
                     final Runnable runFail, final Runnable runSuccess, final Runnable runUnsuccess,
                     final OnResultRunnable result, final OnResultRunnable resultFalse) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                Log.d(TAG, "OnResponse call");
                // runResponse runs for every HTTP reply, error statuses included, and always
                // before any other callback.
                if(runResponse != null) {
                    runResponse.run();
                }
                Log.d(TAG, "OnResponse call 2");
                // isSuccessful means a status from 200 to 299; any other status shows the
                // server-connection error before runUnsuccess runs.
                if(response.isSuccessful()) {
                    Log.d(TAG, "OnResponse call 3");
                    if (runSuccess != null) {
                        runSuccess.run();
                    }
                    Log.d(TAG, "OnResponse call 4");
                    T data = response.body();
                    // A body that is not an NObject, including a null body, leads to no further
                    // callback after runSuccess.
                    if(data instanceof  NObject){
                        // Only the exact string ok counts as success. Any other code goes to
                        // resultFalse, or, when resultFalse is null, to an error alert with the
                        // server's msg.
                        if(((NObject) data).code.equals("ok")){
                            Log.d(TAG, "OnResponse call 5");
                            if(result != null){
                                result.run(((NObject) data));
                            }
                            Log.d(TAG, "OnResponse call 6");
                        } else {
                            Log.d(TAG, "OnResponse call 7");
                            if(resultFalse != null){
                                resultFalse.run(((NObject) data));
                            } else {
                                DialogHelper.showErrorAlertDialog(((NObject) data).msg, activity);
                            }
                            Log.d(TAG, "OnResponse call 8");
                        }
                    }
                } else {
                    Log.d(TAG, "OnResponse call 9");
                    DialogHelper.showServerConnectError(activity);
                    if(runUnsuccess != null){
                        runUnsuccess.run();
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.d(TAG, "OnResponse call 12");
                if(runFail != null) {
                    runFail.run();
                }
                Log.d(TAG, "OnResponse call 13");
                Log.e(TAG, "OnResponse call " +  t.getLocalizedMessage());
            }
        });
    }
}
