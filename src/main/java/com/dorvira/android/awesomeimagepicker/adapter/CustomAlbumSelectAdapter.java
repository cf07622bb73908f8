/*
 * Fills the album picker grid: each cell shows a square cover thumbnail and the album name, loaded
 * with Glide. Cells are reused through a ViewHolder stored in the view's tag. An album named
 * exactly "Take Photo" has its cover value passed to Glide as it stands. Every other album's cover
 * is treated as a local file path and loaded through a file Uri.
 */
package com.dorvira.android.awesomeimagepicker.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvira.android.R;
import com.dorvira.android.awesomeimagepicker.models.Album;

import java.io.File;
import java.util.ArrayList;

public class CustomAlbumSelectAdapter extends CustomGenericAdapter<Album>
{

    public CustomAlbumSelectAdapter(Activity activity, Context context, ArrayList<Album> arrayList)
    {
        super(activity, context, arrayList);
    }


    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder viewHolder;

        // A new cell is inflated only when no recycled view is offered; its child views are looked
        // up once and cached in the tag.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.grid_view_item_album_select, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.image_view_album_image);
            viewHolder.textView = (TextView) view.findViewById(R.id.text_view_album_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Both sides are set to the inherited size on every call, so recycled cells stay square at
        // the current size.
        viewHolder.imageView.getLayoutParams().width = size;
        viewHolder.imageView.getLayoutParams().height = size;
        viewHolder.textView.setText(arrayList.get(position).name);

        // The comparison is exact and case-sensitive, so only this literal name skips the
        // file-path conversion.
        if (arrayList.get(position).name.equals("Take Photo"))
        {
            Glide.with(context).load(arrayList.get(position).cover).placeholder(R.color.colorAccent).override(200, 200).crossFade().centerCrop().into(viewHolder.imageView);
        } else {
            // The cover string must be a filesystem path here, since it is wrapped in a File
            // before loading.
            Uri uri = Uri.fromFile(new File(arrayList.get(position).cover));
            Glide.with(context)
                    .load(uri)
                    .placeholder(R.color.colorAccent)
                    .override(200, 200)
                    .crossFade()
                    .centerCrop()
                    .into(viewHolder.imageView);
        }

        return view;
    }


    private static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
