/*
 * Stand-in for Glide 3.x, which no registry serves: the calls the image picker's adapters make,
 * handed on to Picasso.
 */
package com.bumptech.glide;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class Glide {
    private final Context context;

    private Glide(Context context) {
        this.context = context;
    }

    public static Glide with(Context context) {
        return new Glide(context);
    }

    /** A Uri, or a String that is a file path or a Uri. */
    public Request load(Object model) {
        Picasso picasso = Picasso.with(context);
        if (model instanceof Uri) return new Request(picasso.load((Uri) model));
        String path = String.valueOf(model);
        return new Request(path.startsWith("/") ? picasso.load(new File(path)) : picasso.load(path));
    }

    public static class Request {
        private final RequestCreator creator;

        Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request placeholder(int resourceId) {
            creator.placeholder(resourceId);
            return this;
        }

        public Request override(int width, int height) {
            creator.resize(width, height);
            return this;
        }

        /** Picasso fades by default. */
        public Request crossFade() {
            return this;
        }

        public Request centerCrop() {
            creator.centerCrop();
            return this;
        }

        public void into(ImageView view) {
            creator.into(view);
        }
    }
}
