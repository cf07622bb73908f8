/*
 * Stand-in for MaterialCamera, which no registry serves: start() hands the shot to the device's
 * camera (CaptureActivity) and the result's data is the Uri of the file the shot was saved to.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;

public class MaterialCamera {
    private final Activity activity;

    public MaterialCamera(Activity activity) {
        this.activity = activity;
    }

    public MaterialCamera stillShot() {
        return this;
    }

    public MaterialCamera primaryColor(int color) {
        return this;
    }

    public void start(int requestCode) {
        activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
    }
}
