/*
 * Records audio into a temp file as soon as its view is created. Tapping the recording image stops
 * the recorder and switches to a preview, where a MediaPlayer plays that file back. The preview
 * button toggles play and pause and drives a self-reposting handler task that refreshes the
 * seekbar and the play/pause icon every 100 ms. The trash and send buttons release the recorder,
 * the progress task and the player before calling back into the host ChatActivity. mAudioRecorder
 * and mMediaPlayer are null whenever nothing is recording or loaded, and the other methods check
 * for that before touching them.
 */
package com.dorvira.android.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.dorvira.android.R;
import com.dorvira.android.Utility.ExtAudioRecorder;
import com.dorvira.android.activity.base.CustomTouchEffect;
import com.dorvira.android.activity.main.ChatActivity;
import com.dorvira.android.application.Constants;
import com.dorvira.android.helper.LogHelper;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AudioRecordingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AudioRecordingFragment extends Fragment {

    /**
     * Static, so one touch-effect listener is shared by the buttons of every instance.
     */
    public static final CustomTouchEffect TOUCH = new CustomTouchEffect();

    private OnFragmentInteractionListener mListener;

    FrameLayout mFrameRecording;
    FrameLayout mFramePreview;

    ImageView mImageRecording;
    SeekBar mAudioPreviewSeekbar;
    TextView mAudioPreviewDuration;
    CircleButton mAudioPreviewAction;

    /**
     * Created with the no-argument constructor, so posted tasks run on the thread that built the
     * fragment, where the seekbar and icon are updated.
     */
    private Handler mAudioPreviewUpdateProgressHandler = new Handler();

    public AudioRecordingFragment() {
        // Required empty public constructor
    }

    public static AudioRecordingFragment newInstance() {
        AudioRecordingFragment fragment = new AudioRecordingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // init rootview
        View rootView = inflater.inflate(R.layout.fragment_audio_recording, container, false);

        // init views for recorder
        mFrameRecording = (FrameLayout) rootView.findViewById(R.id.frame_audio_recording);
        mImageRecording = (ImageView) rootView.findViewById(R.id.image_audio_recording);

        // init click event for stop recording
        mImageRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops recording and hands over to the preview.
                functionStopRecording();
            }
        });

        // init views for preview
        mFramePreview = (FrameLayout) rootView.findViewById(R.id.frame_audio_preview);
        mAudioPreviewAction = (CircleButton) rootView.findViewById(R.id.btn_audio_action);
        mAudioPreviewSeekbar = (SeekBar) rootView.findViewById(R.id.seek_audio);
        mAudioPreviewDuration = (TextView) rootView.findViewById(R.id.text_audio_duration);

        // init click event for preview action
        mAudioPreviewAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                functionAudioPreviewAction();
            }
        });

        // hide the preview
        mFramePreview.setVisibility(View.INVISIBLE);

        // init buttons for controlling
        Button btnTrash = (Button) rootView.findViewById(R.id.frag_photo_trash);
        Button btnSend  = (Button) rootView.findViewById(R.id.frag_photo_send);

        // init all animation effects
        btnSend.setOnTouchListener(TOUCH);
        btnTrash.setOnTouchListener(TOUCH);

        // set click event
        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be a ChatActivity, or the cast throws ClassCastException.
                functionReleaseMedia();
                ((ChatActivity) getActivity()).functionHideMediaFragment();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releasing first ends any running recording, so its file is complete before the
                // activity is asked to send; 2 is passed through as given.
                functionReleaseMedia();
                ((ChatActivity) getActivity()).functionSendMessage(2);
            }
        });

        // start recording
        functionStartRecording();

        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Playback is only paused here and resumes only through the preview button, which also
        // starts the progress updates again.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        // Without this, the update task would keep reposting itself every 100 ms while the
        // fragment is paused.
        mAudioPreviewUpdateProgressHandler.removeCallbacks(mAudioPreviewUpdateTimeTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also runs after the trash or send button has already released everything; the null
        // checks make the second pass do nothing.
        functionReleaseMedia();
    }

    /**
     * Ends what the fragment holds once it is hidden or gone: a recording still running, so that
     * its file is complete and the microphone free, the progress updates and the preview player.
     */
    void functionReleaseMedia() {
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        mAudioPreviewUpdateProgressHandler.removeCallbacks(mAudioPreviewUpdateTimeTask);
        // Callbacks are removed before the release, so no queued tick queries a released player.
        if (mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * Null before recording starts, after it stops, and after a failed prepare or start.
     */
    private ExtAudioRecorder mAudioRecorder = null;

    void functionStartRecording() {

        // show recording frame
        mFrameRecording.setVisibility(View.VISIBLE);
        mFramePreview.setVisibility(View.INVISIBLE);

        // get recorder obj
        mAudioRecorder = ExtAudioRecorder.getInstance(false);

        // set output file for recording
        mAudioRecorder.setOutputFile(Constants.getTempFileRecordFg(getActivity()));

        try {

            mAudioRecorder.prepare();
            mAudioRecorder.start();

        } catch (Exception e) {

            e.printStackTrace();
            LogHelper.toast(getActivity(), "error while prepare recording.");
            mAudioRecorder = null;
        }
    }

    /**
     * The frames switch even when no recorder exists, so a failed recording still shows the
     * preview, with no player behind it.
     */
    void functionStopRecording() {

        // show preview
        mFrameRecording.setVisibility(View.INVISIBLE);
        mFramePreview.setVisibility(View.VISIBLE);

        // stop recording
        if (mAudioRecorder == null) return;
        mAudioRecorder.stop();
        mAudioRecorder.reset();
        mAudioRecorder.release();
        mAudioRecorder = null;

        // prepare preview
        functionPreparePreview();
    }

    private MediaPlayer mMediaPlayer = null;
    /**
     * Releases any earlier player, then loads the temp file. Playback starts at once, but the
     * seekbar maximum and the progress loop are set only by functionAudioPreviewAction.
     */
    void functionPreparePreview() {

        LogHelper.log("voice recorded");

        String audioPath = Constants.getTempFileRecordFg(getActivity());
        if (mMediaPlayer != null) mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        try {

            mMediaPlayer.setDataSource(audioPath);

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Integer division floors the duration. For example, 75400 ms gives 75 s,
                    // which is 1 min and 15 s, shown as "1:15".
                    int duration = mMediaPlayer.getDuration() / 1000; // In seconds
                    int min = duration / 60;
                    int sec = duration % 60;

                    mAudioPreviewDuration.setText(String.valueOf(min) + ":" +
                            String.format("%02d", sec));
                }
            });


            mMediaPlayer.prepare();
            mMediaPlayer.start();


        } catch (Exception e) {

            LogHelper.log( "audio player exception");
            // With the player nulled, later preview-button taps return at once.
            mMediaPlayer.release();
            mMediaPlayer = null;

        }
    }

    /**
     * Re-registers the completion listener on every tap. A player that started by itself is paused
     * by the first tap.
     */
    void functionAudioPreviewAction() {

        if (mMediaPlayer == null) return;

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                // if current media player isnt running
                if (mediaPlayer != mMediaPlayer) return;

                // show seek bar at the beginning
                mMediaPlayer.seekTo(0);
                mAudioPreviewUpdateProgressHandler.removeCallbacks(mAudioPreviewUpdateTimeTask);
                // One redraw shows the play icon and the bar back at the start.
                updateProgressBarOnce();
            }
        });

        // The maximum is set in milliseconds, the same unit that getCurrentPosition uses for
        // progress.
        mAudioPreviewSeekbar.setMax(mMediaPlayer.getDuration());
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mAudioPreviewUpdateProgressHandler.removeCallbacks(mAudioPreviewUpdateTimeTask);
            updateProgressBarOnce();
        } else {
            mMediaPlayer.start();
            updateProgressBar();
        }
    }

    /**
     * Redraws and then reposts itself, so it runs every 100 ms until removeCallbacks stops it.
     */
    private Runnable mAudioPreviewUpdateTimeTask = new Runnable() {
        @Override
        public void run() {

            updateProgressBarOnce();
            mAudioPreviewUpdateProgressHandler.postDelayed(this, 100);
        }
    };

    private void updateProgressBarOnce() {

        // Guards ticks and completions that arrive when no player is loaded.
        if (mMediaPlayer == null) return;

        // update button image resource
        if (mMediaPlayer.isPlaying()) {
            mAudioPreviewAction.setImageResource(R.drawable.ic_action_pause);
        } else {
            mAudioPreviewAction.setImageResource(R.drawable.ic_action_play);
        }

        // update the progress
        mAudioPreviewSeekbar.setProgress(mMediaPlayer.getCurrentPosition());
    }


    public void updateProgressBar() {
        // The first tick comes 100 ms after playback starts, not immediately.
        mAudioPreviewUpdateProgressHandler.postDelayed(mAudioPreviewUpdateTimeTask, 100);
    }

    public void onButtonPressed(Uri uri) {
        // Forwards only when a listener has been set; onDetach clears it.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
