/*
 * Shows one photo in a zoomable PhotoView. The image URL comes from the KEY_PHOTO_URL intent
 * extra, and Picasso loads it through PicaImageLoader, showing a placeholder drawable until the
 * image arrives.
 */
package com.dorvira.android.activity.main;

import android.os.Bundle;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.custom.PicaImageLoader;
import com.dorvira.android.helper.LogHelper;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewerActivity extends BaseActivity {

    /**
     * Intent extra key that callers set to the photo URL; if the extra is missing, null reaches
     * the loader.
     */
    public static String KEY_PHOTO_URL = "KEY_PHOTO_URL";

    PhotoView imageView;
    String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleString("Photo Viewer");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_photo_viewer);
        String photoUrl = getIntent().getStringExtra(KEY_PHOTO_URL);
        LogHelper.log("image path", photoUrl);
        imageView = (PhotoView) findViewById(R.id.photo_viewer);
        LogHelper.log(TAG, "detail photo url = " + photoUrl);
        PicaImageLoader.loadImageWithPicasso(this, imageView, photoUrl, R.drawable.ic_photo_placeholder);
    }
}
