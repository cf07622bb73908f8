/*
 * Shows one help topic fetched from the server. The topic id comes from the "topic_id" extra, or 1
 * when the extra is absent, and the title and body start empty. The application's ApiServiceImpl
 * builds the topic-detail call, which CallHelper.callWithProgress runs with a non-cancelable
 * ProgressDialog. Gson parses the result's data into MTopicData, and its title and text fill the
 * two views.
 */
package com.dorvira.android.activity.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.api.ApiServiceImpl;
import com.dorvira.android.api.CallHelper;
import com.dorvira.android.api.OnResultRunnable;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.NCommonObject;
import com.dorvira.android.model.NObject;

import retrofit2.Call;

public class SettingSupportActivity extends BaseActivity {
	
	int nTopicId;
	
	TextView textTitle;
	TextView textContent;
	
	ApiServiceImpl apiService;
	ProgressDialog progressDialog;
	
	SettingSupportActivity mSelf;
	
	MTopicData topicData;
		
    /**
     * Gson fills these fields by their names, so spt_id, spt_title and spt_text must match the
     * keys in the returned data.
     */
    public class MTopicData {
        int spt_id;
        String spt_title;
        String spt_text;
        
        public MTopicData(int id, String title, String text) {
        	spt_id = id;
            spt_title = title;
            spt_text = text;
        }
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_support);
		
		nTopicId = getIntent().getIntExtra("topic_id", 1);
		setTitleString("Help Support");
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		mSelf = this;
		
        textTitle = (TextView)findViewById(R.id.text_support_title);
        textContent = (TextView)findViewById(R.id.text_support_content);
        
        // Left empty until the result arrives, so nothing shows in either view before the callback
        // fills them.
        textTitle.setText("");
        textContent.setText("");
        
		apiService = ((DorviRaApplication) getApplication()).apiService;
		Call<NCommonObject> topic = apiService.getTopicDetailCall(nTopicId);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		CallHelper<NCommonObject> callHelper = new CallHelper<NCommonObject>();
		
		callHelper.callWithProgress(mSelf, progressDialog, topic, new OnResultRunnable() {

            @Override
            public void run(NObject result) {
                LogHelper.log(result.toString());
                // A new Gson is made for each result; spt_id is parsed but not displayed.
                topicData = new Gson().fromJson(result.data, MTopicData.class);
                
                textTitle.setText(topicData.spt_title);
                textContent.setText(topicData.spt_text);
            }
		});
	}
}
