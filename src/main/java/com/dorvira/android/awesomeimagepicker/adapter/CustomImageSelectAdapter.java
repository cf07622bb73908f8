/*
 * Fills the image picker grid: each cell shows a square thumbnail loaded with Glide from the
 * image's file path. An overlay view sits on top of the thumbnail. Selected images get an overlay
 * at half opacity and a check-mark foreground, while unselected images get a transparent overlay
 * and no foreground. Because cells are reused through a ViewHolder stored in the tag, both
 * branches set both properties. A recycled cell therefore never keeps the selection look of the
 * image it showed before.
 */
package com.dorvira.android.awesomeimagepicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorvira.android.R;
import com.dorvira.android.awesomeimagepicker.models.Image;

import java.io.File;
import java.util.ArrayList;

public class CustomImageSelectAdapter extends CustomGenericAdapter<Image> {

    public CustomImageSelectAdapter(Activity activity, Context context, ArrayList<Image> arrayList) {
        super(activity, context, arrayList);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CustomImageSelectAdapter.ViewHolder viewHolder;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.grid_view_image_select, null);

            viewHolder = new CustomImageSelectAdapter.ViewHolder();

            viewHolder.imageView = (ImageView) view.findViewById(R.id.image_view_image_select);
            viewHolder.view = view.findViewById(R.id.view_alpha);

            view.setTag(viewHolder);
        } else {
            viewHolder = (CustomImageSelectAdapter.ViewHolder) view.getTag();
        }

        ImageView imageView = viewHolder.imageView;
        View updated_view = viewHolder.view;
        // The thumbnail and the overlay get the same inherited size, so the overlay covers the
        // thumbnail exactly.
        imageView.getLayoutParams().width = size;
        imageView.getLayoutParams().height = size;

        updated_view.getLayoutParams().width = size;
        updated_view.getLayoutParams().height = size;

        // The else branch is needed because a recycled cell may still show the previous image's
        // selection state.
        if (arrayList.get(i).isSelected) {
            // Set foreground for selected images.
            updated_view.setAlpha(0.5f);
            ((FrameLayout) view).setForeground(context.getResources().getDrawable(R.drawable.ic_done_white));
        } else {
            updated_view.setAlpha(0.0f);
            ((FrameLayout) view).setForeground(null);
        }

        // The image path is wrapped in a File and converted to a Uri before being handed to Glide.
        Uri uri = Uri.fromFile(new File((arrayList.get(i)).path));
        Glide.with(context)
                .load(uri)
                .placeholder(R.color.colorAccent)
                .override(200, 200)
                .crossFade()
                .centerCrop()
                .into(imageView);

        return view;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public View view;
    }
}
