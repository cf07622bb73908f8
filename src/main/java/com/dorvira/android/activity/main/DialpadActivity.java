/*
 * Each key press appends the button's label to the number text, and Del drops the last character.
 * After either change the per-minute price is looked up again for the whole text. Call passes the
 * typed text, unchanged, to the outgoing call screen.
 */
package com.dorvira.android.activity.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.Utility.CountryChecking;
import com.dorvira.android.activity.base.BaseActivity;

import java.util.Locale;

/**
 * Keypad for calling a phone number. The price per minute for the typed number's country shows
 * under it; Call dials the number through the phone token Home has stored.
 */
public class DialpadActivity extends BaseActivity {
    /**
     * Keys whose label is appended as typed; Del and Call are registered separately in onCreate.
     */
    private static final int[] KEYS = {R.id.btn_dial_0, R.id.btn_dial_1, R.id.btn_dial_2, R.id.btn_dial_3, R.id.btn_dial_4,
            R.id.btn_dial_5, R.id.btn_dial_6, R.id.btn_dial_7, R.id.btn_dial_8, R.id.btn_dial_9,
            R.id.btn_dial_star, R.id.btn_dial_pound, R.id.btn_dial_plus};

    private TextView textNumber, textPrice;
    private final CountryChecking countryChecking = new CountryChecking();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialpad);
        setTitleString("Dial Pad");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textNumber = (TextView) findViewById(R.id.text_dial_number);
        textPrice = (TextView) findViewById(R.id.text_dial_price);
        for (int key : KEYS) setTouchEffect(key);
        setTouchEffect(R.id.btn_dial_del);
        setTouchEffect(R.id.btn_dial_call);
    }

    @Override
    public void onClick(View v) {
        String number = textNumber.getText().toString();
        if (v.getId() == R.id.btn_dial_call) {
            // An empty number is ignored and no call screen opens.
            if (number.length() > 0) {
                OutgoingCallScreenActivity.startCallingActivity(this, -1, number, "");
            }
            return;
        }
        if (v.getId() == R.id.btn_dial_del) {
            if (number.length() > 0) number = number.substring(0, number.length() - 1);
        } else {
            // Appends the button's visible label, so "+", "*" and "#" enter the text as shown;
            // PriceForCall strips them before matching prefixes.
            number += ((Button) v).getText();
        }
        textNumber.setText(number);
        // With seconds = 1 the result is the per-minute price itself, so 0.015 shows "$0.015 /
        // min"; a result of 0 (no known prefix, or an empty number after Del) clears the label.
        float perMinute = countryChecking.PriceForCall(number, 1);
        textPrice.setText(perMinute > 0 ? String.format(Locale.US, "$%.3f / min", perMinute) : "");
    }
}
