package com.dorvira.android.activity.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.DialogHelper;
import com.dorvira.android.helper.QRCodeHelper;
import com.dorvira.android.model.UserInfo;

public class SettingQRShowActivity extends BaseActivity {
	
    TextView textUsername;
	ImageView ivQRCode;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_qrshow);
		
		setTitleString("My QR Code");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textUsername = (TextView)findViewById(R.id.text_username);
        ivQRCode = (ImageView)findViewById(R.id.iv_qr_code);
        
        UserInfo myInfo = ((DorviRaApplication) getApplication()).mCurrentUser;
        textUsername.setText(myInfo.strUserName);
        
        // The payload is "DorviRa/User/" plus the "profile" extra. A missing extra concatenates as
        // "DorviRa/User/null".
        String myProfile = getIntent().getStringExtra("profile");
        Bitmap bitmapQRCode = null;
        // If generation throws, the bitmap stays null, no QR code is shown and an alert says so.
        try {
			bitmapQRCode = QRCodeHelper.generateQrCode("DorviRa/User/" + myProfile);
		} catch (Exception e) {
			DialogHelper.showErrorAlertDialog("Cannot make your QR code.", this);
		}
        
        ivQRCode.setImageBitmap(bitmapQRCode);
	}

}
