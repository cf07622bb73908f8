/*
 * Each time the screen resumes, it fetches the user's level, balance and last subscription date
 * and shows them. Subscribe and Buy Credits first check that billing is enabled, then start a
 * store purchase through IABHelper. When the store reports success, the purchase is logged on the
 * server, and a positive answer reloads the figures. Downgrade asks the server to move the user to
 * the free level and then reloads the same way. Every request goes through the application's
 * apiService, which is fetched again before each one.
 */
package com.dorvira.android.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvira.android.R;
import com.dorvira.android.Utility.IABHelper;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;
import com.dorvira.android.model.UserInfo;
import com.google.gson.JsonObject;

import java.util.Locale;

import retrofit2.Call;

/**
 * The user's level and talk-time balance, with the monthly subscription, credits and the
 * downgrade to the free level. Purchases go through the store's billing (IABHelper).
 */
public class SettingAccountLevelActivity extends BaseActivity {

    /**
     * Log tag equal to this class's fully qualified name.
     */
    private final String TAG = getClass().getName();

    private ApiServiceImpl apiService;
    private int nUserId;
    private TextView mTextLevel, mTextBalance, mTextLastSubscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_account_level);
        setTitleString("Account Level");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The user id is read once at creation and sent with every request on this screen.
        nUserId = ((DorviRaApplication) getApplication()).nUserId;
        mTextLevel = (TextView) findViewById(R.id.text_level);
        mTextBalance = (TextView) findViewById(R.id.text_balance);
        mTextLastSubscribe = (TextView) findViewById(R.id.text_last_subscribe);
        setTouchEffect(R.id.btn_subscribe_monthly);
        setTouchEffect(R.id.btn_buy_credits);
        setTouchEffect(R.id.btn_downgrade);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading in onResume rather than onCreate refreshes the figures whenever the user comes
        // back, for example from the store's purchase screen.
        functionLoadLevel();
    }

    private void functionLoadLevel() {
        apiService = ((DorviRaApplication) getApplication()).apiService;
        Call<NCommonObject> call = apiService.getDurationInformation(nUserId);
        new CallHelper<NCommonObject>().callWithProgress(this, null, call, new OnResultRunnable<NObject>() {
            @Override
            public void run(NObject result) {
                JsonObject info = result.data.getAsJsonObject();
                // Any level other than USER_LEVEL_PRO is shown as "Free".
                int level = info.get("user_level").getAsInt();
                mTextLevel.setText(level == UserInfo.USER_LEVEL_PRO ? "Pro" : "Free");
                // The balance is shown with one decimal, so 45.67 appears as "45.7 minutes" and 12
                // as "12.0 minutes".
                mTextBalance.setText(String.format(Locale.US, "%.1f minutes", info.get("duration").getAsFloat()));
                String subscribeDateStr = info.get("last_monthly_subscribe").getAsString();
                // An empty date from the server leaves the line blank rather than showing a bare
                // label.
                mTextLastSubscribe.setText(subscribeDateStr.length() > 0 ? "Last subscription: " + subscribeDateStr : "");
            }
        });
    }

    private void functionDowngrade() {
        apiService = ((DorviRaApplication) getApplication()).apiService;
        // Downgrading asks for no confirmation; when the server answers, the level is reloaded so
        // the labels show the result.
        Call<NCommonObject> call = apiService.downgradeToFree(nUserId);
        new CallHelper<NCommonObject>().callWithProgress(this, null, call, new OnResultRunnable<NObject>() {
            @Override
            public void run(NObject result) {
                functionLoadLevel();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_subscribe_monthly:
                gotoMonthlySubscribe();
                break;
            case R.id.btn_buy_credits:
                gotoTopUpSubscribe();
                break;
            case R.id.btn_downgrade:
                functionDowngrade();
                break;
        }
    }

    private void gotoTopUpSubscribe() {
        // When billing is off, the method returns right after the warning dialog and no list is
        // shown.
        if(billingUnavailable()) return;

        // Builds one label per credit SKU from the description and duration arrays at the same
        // index, so a description "Pack" with duration 30 reads "Pack(30 mins)"; those arrays must
        // be at least as long as the SKU array.
        String[] strings = new String[Constants.PURCHASE_CREDIT_ITEM_SKU.length];
        for (int i=0; i<Constants.PURCHASE_CREDIT_ITEM_SKU.length; i++) {
            strings[i] = Constants.CREDIT_ITEM_DESCRIPTIONS[i] + "(" + Constants.CREDIT_DURATIONS[i] + " mins)";
        }

        (new AlertDialog.Builder(SettingAccountLevelActivity.this))
                .setTitle("You need to buy credits to use this feature")
                .setItems(strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        IABHelper.startPurchase(
                                SettingAccountLevelActivity.this,
                                Constants.PURCHASE_CREDIT_ITEM_SKU[which],
                                new IABHelper.PurchaseFinishedListener() {
                                    @Override
                                    public void onFinished(String purchaseInfo, int responseCode) {
                                        // 0: purchase succeeded
                                        if(responseCode==0) {
                                            // Sends only the purchased item's minutes from
                                            // CREDIT_DURATIONS to the server.
                                            logMoreCredits(
                                                    Constants.CREDIT_DURATIONS[which]
                                            );
                                        } else {
                                            // Any non-zero response code ends with this message,
                                            // and nothing is sent to the server.
                                            Toast.makeText(
                                                    SettingAccountLevelActivity.this,
                                                    "Failed to buy credits",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        );
                    }
                })
                .create().show();
    }

    private void gotoMonthlySubscribe() {
        if(billingUnavailable()) return;

        (new AlertDialog.Builder(SettingAccountLevelActivity.this))
                .setMessage("Are you sure to subscribe?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The subscription uses one fixed SKU, unlike the credit packs, which come
                        // from Constants.
                        IABHelper.startPurchase(
                                SettingAccountLevelActivity.this,
                                "com.dorvira.android.voice.subscribe",
                                new IABHelper.PurchaseFinishedListener() {
                                    @Override
                                    public void onFinished(String purchaseInfo, int responseCode) {
                                        // 0: purchase succeeded
                                        if(responseCode==0) {
                                            // The server is told of the subscription only after
                                            // the store reports success.
                                            logMonthlySubscribe();
                                        } else {
                                            Toast.makeText(
                                                    SettingAccountLevelActivity.this,
                                                    "Failed to monthly subscribe",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                        );
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    /** Says so when the store's billing is not set up on this device. */
    private boolean billingUnavailable() {
        // The flag lives on the application object, so every screen reads the same billing
        // availability.
        if(((DorviRaApplication)getApplication()).billingServiceEnabled) return false;
        (new AlertDialog.Builder(SettingAccountLevelActivity.this))
                .setMessage("Oops!, It seems billing is not enabled on this device.")
                .setPositiveButton("OK", null)
                .create().show();
        return true;
    }

    private void logMoreCredits(float duration) {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        // Both logging methods share logPurchase and differ only in the request and the two
        // messages.
        logPurchase(apiService.topUpFeature(nUserId, duration), "Succeeded to buy more credits", "Failed to buy more credits");
    }

    private void logMonthlySubscribe() {
        apiService = ((DorviRaApplication)getApplication()).apiService;
        logPurchase(apiService.subscribeMonthly(nUserId), "Succeeded to upgrade your account", "Failed to upgrade your account");
    }

    /** Records a paid purchase on the server, then shows the new level and how it went. */
    private void logPurchase(Call<NCommonObject> call, final String succeeded, final String failed) {
        // Unlike the other requests on this screen, this one hands CallHelper a ProgressDialog
        // instead of null.
        ProgressDialog progressDialog = new ProgressDialog(SettingAccountLevelActivity.this);
        CallHelper<NCommonObject> callHelper = new CallHelper<>();
        callHelper.callWithProgress(SettingAccountLevelActivity.this, progressDialog, call, new OnResultRunnable<NObject>() {
            @Override
            public void run(NObject result) {
                LogHelper.log(result.toString());
                // The server's data is read as an integer: above 0, the level is reloaded and the
                // success message shows, so 17 reloads and shows succeeded while 0 shows failed
                // with no reload.
                int resVal = result.data.getAsInt();
                if(resVal>0) {
                    Log.d(TAG, "Log succeeded: "+resVal);
                    functionLoadLevel();
                }
                Toast.makeText(SettingAccountLevelActivity.this, resVal > 0 ? succeeded : failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
