/*
 * Scans QR codes with the camera and adds the encoded profile as a friend on the server.
 * handleResult accepts only text that starts with "DorviRa/User/" and has more after it. The
 * remainder must pass PhoneEmailValidator as type 1 or 2 before the add request is sent. The
 * scanner pauses after each decode and is resumed only when the text or profile is rejected; once
 * a request is sent, the screen finishes on failure, or after the success dialog is confirmed. The
 * camera runs between onResume and onPause, and a missing CAMERA permission is requested once from
 * onCreate while the application's nActiveStatus is raised.
 */
package com.dorvira.android.activity.settings;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.zxing.Result;
import com.dorvira.android.R;
import com.dorvira.android.Utility.PhoneEmailValidator;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import retrofit2.Call;

/**
 * Scans QR codes and adds a friend from a payload of the form "DorviRa/User/<profile>".
 */
public class SettingAddfriendQRActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * Holds this activity as the context for the error and success dialogs.
     */
    SettingAddfriendQRActivity mSelf;

    /**
     * The scanner view both shows the camera preview and delivers the decoded results to
     * handleResult.
     */
    private ZXingScannerView mScannerView;

    //PERMISSION
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;

    //API
    ApiServiceImpl apiService;
    ProgressDialog progressDialog;  // progress modal dialog for call

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_addfriend_qr);

        mSelf = this;

        setTitleString("Scan QR Codes");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mScannerView = new ZXingScannerView(this);
        // Replaces the layout set just above, so the scanner view fills the content area.
        setContentView(mScannerView);

        // The request is made only in onCreate, and the increment is paired with the decrement in
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            ((DorviRaApplication)getApplication()).nActiveStatus++;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before starting the camera, so every decode reaches handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is not in the foreground.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        LogHelper.log("scanner result ", rawResult.getText());
        String strResult = rawResult.getText();
        String prefix = "DorviRa/User/";

        if(strResult.length() > prefix.length()) {
            if (strResult.startsWith(prefix)) {
                String profile = strResult.substring(prefix.length(), strResult.length());
                LogHelper.log("scanner result profile ", profile);
                // Returns without resuming the preview, so no further codes are read while this
                // profile is being handled.
                functionAddFriendByEmailphoneCall(profile);
                return;
            }
        }

        // Text that does not match resumes scanning so the user can try another code.
        mScannerView.resumeCameraPreview(this);

    }

    /**
     * Accepts only validator types 1 and 2; any other value shows an error and restarts scanning
     * instead of calling the server.
     */
    void functionAddFriendByEmailphoneCall(String strEmailphone)
    {
        {
            //Add friend into friend list.
            int emailphoneType = PhoneEmailValidator.getPhoneEmailType(strEmailphone);

            //check paramater validation
            if(emailphoneType == 1 || emailphoneType == 2)
            {


            }
            else
            {
                DialogHelper.showErrorAlertDialog("Email address or phone number invalid", mSelf);
                // handleResult left the scanner paused for this code
                mScannerView.resumeCameraPreview(this);
                return;
            }
        }

        int nUserId = ((DorviRaApplication)getApplication()).mCurrentUser.nUserId;
        // set up service for call
        apiService = ((DorviRaApplication)getApplication()).apiService;
        // The raw profile string is sent without the type computed above.
        Call<NCommonObject> apiCall = apiService.getSettingAddFriendEmailphoneCall(nUserId, strEmailphone);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        new CallHelper<NCommonObject>().callWithProgress(this, progressDialog, apiCall, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                LogHelper.log(nObject.toString());

                // The screen closes only when the user presses the dialog's button.
                DialogHelper.showAlertDialog("", "Successfully added.", mSelf, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });


            }
        }, new OnResultRunnable() {
            @Override
            public void run(NObject nObject) {
                {
                    // A failed add closes the screen immediately, so the user must reopen it to
                    // scan again.
                    finish();

                }
            }
        },true);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the camera request code is handled here.
        if(requestCode == CAMERA_PERMISSION_REQUEST_CODE)
        {
            ((DorviRaApplication)getApplication()).nActiveStatus--;

            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // The camera starts in onResume, which follows this answer; the start in onCreate's
                // first resume ran without the permission.
                mScannerView.setResultHandler(this);
            }
            else
            {
                // The activity stays open after this error dialog.
                DialogHelper.showErrorAlertDialog("You did not allowed to access camera, and cannot scan QR code", mSelf);
            }

            return;
        }
    }

}
