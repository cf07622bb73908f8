/* Stand-in for Android-Image-Cropper's CropImageView (see CropImage): an ImageView whose crop window is a centred rectangle of the picture. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    private Bitmap bitmap;
    private float cropFraction = 1f;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /** The share of the width and height kept, around the centre; 1 keeps the whole picture. */
    public void setCropFraction(float fraction) {
        cropFraction = Math.max(0.1f, Math.min(1f, fraction));
    }

    public Bitmap getCroppedImage() {
        int width = Math.round(bitmap.getWidth() * cropFraction);
        int height = Math.round(bitmap.getHeight() * cropFraction);
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }
}
