/*
 * Loads an image from a URL into an ImageView through Picasso. Each shorter overload fills in one
 * default and forwards to the next: the placeholder drawable, then the same id for errors, then no
 * center crop and -1 sizes. The full overload sets only the options its arguments ask for. It logs
 * any exception and does not rethrow it.
 */
package com.dorvira.android.custom;

import android.content.Context;
import android.widget.ImageView;

import com.dorvira.android.R;
import com.dorvira.android.helper.LogHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/*
    This file is to support methods to load an image with the Picasso library.
 */
public class PicaImageLoader {
    public static void loadImageWithPicasso(Context ctx, ImageView iv, String url) {
        loadImageWithPicasso(ctx, iv, url, R.drawable.ic_photo_placeholder);
    }

    public static void loadImageWithPicasso(Context ctx, ImageView iv, String url, int resid) {
        loadImageWithPicasso(ctx, iv, url, resid, resid);
    }

    public static void loadImageWithPicasso(Context ctx, ImageView iv, String url
            , int resid, int resid_err) {
        loadImageWithPicasso(ctx, iv, url, resid, resid_err, false, -1, -1);
    }

    public static void loadImageWithPicasso(Context ctx, ImageView iv, String url
            , int resid, int resid_err, boolean bfit, int nwidth, int nheight) {
        try {

            RequestCreator creator = Picasso.with(ctx).load(url);

            // An id of zero or less means no placeholder, and the same rule holds for the error
            // drawable below.
            if (resid > 0) {
                creator.placeholder(resid);
            }

            if (resid_err > 0) {
                creator.error(resid_err);
            }

            if (bfit) {
                creator.centerCrop();
            }

            // Only the width decides whether to resize; the -1 default skips it, and nheight is
            // passed as given.
            if (nwidth > 0) {
                creator.resize(nwidth, nheight);
            }

            creator.into(iv);

        } catch (Exception e) {
            LogHelper.log("Picasso Loader", "error : " + e.toString());
        }
    }
}
