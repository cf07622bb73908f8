/*
 * Picks images from the device's media store in one grid, in two steps: albums first, then the
 * images of the tapped album. The showingImages flag decides whether a tap opens an album or
 * toggles an image, and whether Back returns to the albums or leaves. Each step queries the media
 * store anew and swaps in a new adapter. Selection lives on the current album's Image objects, so
 * opening another album resets it.
 */
package com.dorvira.android.awesomeimagepicker.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activity.base.BaseActivity;
import com.dorvira.android.awesomeimagepicker.adapter.CustomAlbumSelectAdapter;
import com.dorvira.android.awesomeimagepicker.adapter.CustomImageSelectAdapter;
import com.dorvira.android.awesomeimagepicker.models.Album;
import com.dorvira.android.awesomeimagepicker.models.Image;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the device's image albums, then the chosen album's images. Once "limit" images (extra,
 * default 1) are picked, returns RESULT_OK with them in the ParcelableArrayList extra "images".
 */
public class AlbumSelectActivity extends BaseActivity {

    private final ArrayList<Album> albums = new ArrayList<>();
    private final ArrayList<Image> images = new ArrayList<>();
    private GridView gridView;
    private TextView textTitle;
    /**
     * True while the grid shows images; showImages sets it and showAlbums clears it.
     */
    private boolean showingImages;
    /**
     * How many images must be picked before the result is returned.
     */
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_select);
        setTitleString("Photos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        limit = getIntent().getIntExtra("limit", 1);
        gridView = (GridView) findViewById(R.id.grid_view_album_select);
        textTitle = (TextView) findViewById(R.id.text_album_title);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showingImages) onImageClicked(position);
                else showImages(albums.get(position).name);
            }
        });
        showAlbums();
    }

    private int cellSize() {
        // Half the screen width, so album cells fill two columns, and image cells use half of
        // that. Example: a screen 1080 px wide gives 540 px album cells and 270 px image cells.
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    private void showAlbums() {
        showingImages = false;
        albums.clear();
        Map<String, String> covers = new LinkedHashMap<>();
        // Rows come newest first, so the first row of each bucket is its newest image and becomes
        // the cover. LinkedHashMap keeps buckets in that order, so the album holding the latest
        // image is listed first. A null cursor skips the loop, and try-with-resources does not
        // close a null resource.
        try (Cursor cursor = query(null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                if (!covers.containsKey(bucket)) covers.put(bucket, cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            }
        }
        for (Map.Entry<String, String> entry : covers.entrySet()) albums.add(new Album(entry.getKey(), entry.getValue()));
        CustomAlbumSelectAdapter adapter = new CustomAlbumSelectAdapter(this, this, albums);
        adapter.setLayoutParams(cellSize());
        gridView.setAdapter(adapter);
        textTitle.setText("Albums");
    }

    private void showImages(String album) {
        showingImages = true;
        images.clear();
        // Only the tapped bucket's images, newest first, and each one starts unselected.
        try (Cursor cursor = query(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", new String[]{album})) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(new Image(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), false));
            }
        }
        CustomImageSelectAdapter adapter = new CustomImageSelectAdapter(this, this, images);
        adapter.setLayoutParams(cellSize() / 2);
        gridView.setAdapter(adapter);
        textTitle.setText(album);
    }

    private Cursor query(String selection, String[] args) {
        return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                selection, args, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    private void onImageClicked(int position) {
        Image image = images.get(position);
        // A tap toggles, so tapping a picked image again unpicks it.
        image.isSelected = !image.isSelected;
        ((CustomImageSelectAdapter) gridView.getAdapter()).notifyDataSetChanged();
        ArrayList<Image> selected = new ArrayList<>();
        for (Image each : images) if (each.isSelected) selected.add(each);
        // With the default limit of 1, the first tap returns at once; with limit 3, the third
        // picked image ends the activity. Only images of the current album can be in the result.
        if (selected.size() >= limit) {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", selected));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the images returns to the album list instead of closing the picker.
        if (showingImages) showAlbums();
        else super.onBackPressed();
    }
}
