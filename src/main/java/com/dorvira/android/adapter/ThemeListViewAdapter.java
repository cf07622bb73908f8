package com.dorvira.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.Utility.ThemeColor;

public class ThemeListViewAdapter extends ArrayAdapter<ThemeListViewAdapter.ThemeObject> {

    /**
     * Our custom constructor (since we are overriding the default constructor of ArrayAdapter).
     * The package of data we are passing in here is `ThemeObject[]`.
     */
    public ThemeListViewAdapter(Context context, ThemeObject[] themeObjects) {
        // In this case, we are passing a reference to `ThemeObject[]`
        // to the superclass, which will store it in its `mObjects` field.
        // This is why, in this class, we don't need to create a field to
        // keep track of the data source.
        super(context, 0, themeObjects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = getContext();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The ArrayAdapter has an internal field, `mObjects` to store the data passed
        // to the constructor.

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_item_theme, null);
        }

        ThemeObject themeObject = getItem(position);

        final View v_upper_sep = convertView.findViewById(R.id.upper_separator);
        if (position == 0)
            v_upper_sep.setVisibility(View.VISIBLE);
        else v_upper_sep.setVisibility(View.GONE);

        ImageView ivTheme = (ImageView) convertView.findViewById(R.id.iv_img_theme);
        ImageView ivChecked = (ImageView) convertView.findViewById(R.id.iv_img_checked);
        TextView tvTheme = (TextView) convertView.findViewById(R.id.text_theme_name);

        ThemeColor color = ThemeColor.themeColors()[themeObject.getThemeId()];

        int colors[] = {Color.parseColor(color.getFirstcolor()), Color.parseColor(color.getEndcolor())};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(0f);

        tvTheme.setText(color.getName());
        ivTheme.setImageDrawable(gd);

        if (themeObject.getChecked())
            ivChecked.setVisibility(View.VISIBLE);
        else
            ivChecked.setVisibility(View.INVISIBLE);

        return convertView;
    }

    public static class ThemeObject implements Parcelable{

        int themeId;
        boolean themeChecked;

        public ThemeObject(int themeId, boolean themeChecked) {
            this.themeId = themeId;
            this.themeChecked = themeChecked;
        }

        public boolean getChecked(){ return themeChecked; }

        public void setChecked(boolean checked) { themeChecked = checked; }

        public int getThemeId(){ return themeId; }

        protected ThemeObject(Parcel in) {
            themeId = in.readInt();
            themeChecked = in.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(themeId);
            dest.writeInt(themeChecked ? 1 : 0);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ThemeObject> CREATOR = new Parcelable.Creator<ThemeObject>() {
            @Override
            public ThemeObject createFromParcel(Parcel in) {
                return new ThemeObject(in);
            }

            @Override
            public ThemeObject[] newArray(int size) {
                return new ThemeObject[size];
            }
        };
    }
}
