/*
 * An ImageView that always measures itself square, taking its height from the width spec whichever
 * constructor created it.
 */
package com.dorvira.android.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareAvatarImageView extends ImageView {
    public SquareAvatarImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public SquareAvatarImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareAvatarImageView(Context context) {
        super(context);
    }

    // Uses the width spec for both dimensions to keep the view square
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec the parent offered is ignored, so a row giving exactly 120px of width
        // yields a 120px-tall view.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
