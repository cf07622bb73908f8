/*
 * Previews one photo, passed as a Uri in the fragment arguments, with trash and send buttons that
 * hand control back to the chat screen. It must be hosted by a ChatActivity, because both buttons
 * cast their activity to it.
 */
package com.dorvira.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvira.android.R;
import com.dorvira.android.activity.main.ChatActivity;

/**
 * Shows the cropped photo over the chat before it is sent: trash drops it, send sends it as a
 * photo message.
 */
public class PhotoPickFragment extends Fragment {
    private static final String ARG_PHOTO_URI = "photo_uri";

    /**
     * Keeping the Uri in the arguments lets Android restore it when it recreates the fragment.
     */
    public static PhotoPickFragment newInstance(Uri photoUri) {
        PhotoPickFragment fragment = new PhotoPickFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PHOTO_URI, photoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_pick, container, false);
        ((ImageView) rootView.findViewById(R.id.image_photo_pick)).setImageURI((Uri) getArguments().getParcelable(ARG_PHOTO_URI));

        Button btnTrash = (Button) rootView.findViewById(R.id.frag_photo_trash);
        Button btnSend = (Button) rootView.findViewById(R.id.frag_photo_send);
        // Both buttons share the touch listener that AudioRecordingFragment defines.
        btnSend.setOnTouchListener(AudioRecordingFragment.TOUCH);
        btnTrash.setOnTouchListener(AudioRecordingFragment.TOUCH);
        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatActivity) getActivity()).functionHideMediaFragment();
            }
        });
        // Sends with 1, the photo media type that MessageObject lists; the chat screen does the
        // sending.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatActivity) getActivity()).functionSendMessage(1);
            }
        });
        return rootView;
    }
}
