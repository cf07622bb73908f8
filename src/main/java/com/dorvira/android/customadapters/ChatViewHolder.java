/*
 * Binds one chat message to a RecyclerView row. It shows exactly one of the text, photo, audio or
 * call sub-views, chosen by nMsgMediaType (0 text, 1 photo, 2 audio, 3 to 5 call records), and
 * themes the bubbles by a theme number read from app info. For audio rows each bind creates a
 * MediaPlayer, prepares it asynchronously, and drives the play button and seek bar from a Handler
 * task that polls the player. Retract and photo clicks, and read receipts for unread incoming
 * messages, go to the hosting ChatActivity, which the row's context must be. bindData must run
 * before any click, because the click handlers read the bound message.
 */
package com.dorvira.android.customadapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import com.dorvira.android.R;
import com.dorvira.android.Utility.TimeUtility;
import com.dorvira.android.activity.main.ChatActivity;
import com.dorvira.android.activity.main.PhotoViewerActivity;
import com.dorvira.android.application.Constants;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.android.custom.PicaImageLoader;
import com.dorvira.android.helper.LogHelper;
import com.dorvira.android.model.MessageObject;

public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    /**
     * Player for the currently bound audio message. It is null for non-audio rows, for empty media
     * and after a failed setup, and bindData releases it on the next bind.
     */
    MediaPlayer mMediaPlayer = null;
    /**
     * A no-argument Handler posts to the looper of the thread that builds the holder, so the
     * polling task runs on that thread.
     */
    private Handler mUpdateProgressHandler = new Handler();
    /**
     * Polling loop: each run refreshes the icon and seek bar once, then re-posts itself.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            updateProgressBarOnce();
            // Re-posting keeps the loop alive indefinitely, and only removeCallbacks with this
            // same runnable stops it.
            mUpdateProgressHandler.postDelayed(this, 200);
        }
    };

    /**
     * Taken from the item view and cast to ChatActivity in the click and read paths, so the row
     * must be inflated in that activity.
     */
    Context mContext;
    boolean bIncoming = false;
    /**
     * Set by bindData and read later by the retract, photo and read calls, which all use its
     * nMsgId or strMsgMedia.
     */
    MessageObject message;

    TextView mTextUserName;
    ImageView mImageUserPhoto;

    TextView mTextMsgText;
    ImageView mImageMsgStatus;
    ImageView mImageCallState;
    TextView mTextMsgTime;
    TextView mTextCallMsg;

    RelativeLayout mRelativeMsgPhoto;
    ImageView mImageMsgPhoto;
    ImageView mImageMsgPhotoClip;

    RelativeLayout mRelativeMsgAudio;
    ImageView mImageMsgAudio;
    LinearLayout mLinearCallMsgView;

    CircleButton mAudioAction;
    SeekBar mAudioSeek;
    TextView mTextAudioDuration;
    TextView mTextRetract;

    /**
     * Looks up every child view once. The retract label and the photo view get this holder as
     * their click listener, so the layout must contain both ids or the constructor throws.
     */
    public ChatViewHolder(View itemView) {
        super(itemView);
        mContext = itemView.getContext();
        bIncoming = bIncoming;

        mTextUserName = (TextView) itemView.findViewById(R.id.text_chat_user_name);
        mImageUserPhoto = (ImageView) itemView.findViewById(R.id.iv_chat_user_photo);

        mTextMsgText = (TextView) itemView.findViewById(R.id.text_chat_msg_text);
        mImageMsgStatus = (ImageView) itemView.findViewById(R.id.iv_chat_msg_status);
        mImageCallState = (ImageView) itemView.findViewById(R.id.iv_call_msg_status);
        mTextMsgTime = (TextView) itemView.findViewById(R.id.text_chat_msg_time);
        mTextCallMsg = (TextView) itemView.findViewById(R.id.text_call_msg_text);
        mRelativeMsgPhoto = (RelativeLayout) itemView.findViewById(R.id.relative_chat_msg_photo);
        mImageMsgPhoto = (ImageView) itemView.findViewById(R.id.iv_chat_msg_photo);
        mImageMsgPhotoClip = (ImageView) itemView.findViewById(R.id.iv_chat_msg_photo_clip);
        mRelativeMsgAudio = (RelativeLayout) itemView.findViewById(R.id.relative_chat_msg_audio);
        mImageMsgAudio = (ImageView) itemView.findViewById(R.id.iv_chat_msg_audio);
        mLinearCallMsgView = (LinearLayout) itemView.findViewById(R.id.ll_call_view);

        mAudioAction = (CircleButton) itemView.findViewById(R.id.btn_audio_action);
        mAudioSeek = (SeekBar) itemView.findViewById(R.id.seek_audio);
        mTextAudioDuration = (TextView) itemView.findViewById(R.id.text_audio_duration);

        mTextRetract = (TextView) itemView.findViewById(R.id.text_msg_retract);
        mTextRetract.setOnClickListener(this);
        mImageMsgPhoto.setOnClickListener(this);
    }

    /**
     * nViewType 1 is a sent row and 2 a received row. strRecipientName labels the other party,
     * strUserName is used in outgoing call text, and strUserPhoto picks the avatar.
     */
    @SuppressLint("ResourceAsColor")
    public void bindData(MessageObject msg, String strRecipientName, String strUserName, String strUserPhoto, int nViewType) {
        message = msg;
        // Releases the player left from this holder's previous bind, whatever this message is, so a
        // holder never keeps a player that is not its message's.
        if (mMediaPlayer != null) {
            LogHelper.log("ChatViewHolder", "Release media player --- ");
            mMediaPlayer.release();
        }
        mMediaPlayer = null;

        LogHelper.log("ChatViewHolder", "bind data message text = " + msg.strMsgText + " media = " + msg.strMsgMedia);
        // The theme number is appended to drawable names, so theme 3 on a received row selects
        // chat_bubble_recv3.
        int nThemeNumber = ((DorviRaApplication)mContext.getApplicationContext()).appInfo.getIntWithKey("ThemeNumber");
        LogHelper.log("ChatViewHolder", "theme number = " + nThemeNumber);

        // Reset to the default avatar first
        mImageUserPhoto.setImageResource(Constants.getAvatarResource(strUserPhoto));
        // Only received rows whose sender id is 1 load the avatar remotely (100x100, default
        // avatar "0" as fallback). All other rows keep the resource set just above.
        if (nViewType == 2 && message.nSenderId == 1) {
            PicaImageLoader.loadImageWithPicasso(mContext, mImageUserPhoto, strUserPhoto, Constants.getAvatarResource("0"), 0, true, 100, 100);
        }
        mTextUserName.setText(strRecipientName);
        mTextMsgTime.setText(TimeUtility.getLocalTimeStringForChat(message.strMsgTime));

        // msg status sender only
        if (message.nMsgRead == -1) mImageMsgStatus.setImageResource(R.drawable.ic_arrow_left);
        else if (message.nMsgRead == 0) mImageMsgStatus.setImageResource(R.drawable.ic_checker);
        else if (message.nMsgRead == 1) mImageMsgStatus.setImageResource(R.drawable.ic_checker2);

        // A retracted message hides the retract label. A non-retracted received row leaves the
        // label as the recycled view had it.
        if(message.nRetracted == 1) {
            mTextRetract.setVisibility(View.INVISIBLE);
        } else if (nViewType == 1) {
            mTextRetract.setVisibility(View.VISIBLE);
        }

        // Notice: view type == 1 -> sender, 2 -> recipient
        if (nViewType == 2)  mImageMsgStatus.setVisibility(View.INVISIBLE);
        else mImageMsgStatus.setVisibility(View.VISIBLE);

        // Every branch sets all four containers, so a recycled row never shows the previous
        // message's type. A media type outside 0 to 5 leaves the previous visibilities and content
        // in place.
        if (message.nMsgMediaType == 0) {
            mTextMsgText.setVisibility(View.VISIBLE);
            mRelativeMsgPhoto.setVisibility(View.GONE);
            mRelativeMsgAudio.setVisibility(View.GONE);
            mLinearCallMsgView.setVisibility(View.GONE);

            mTextMsgText.setText(message.strMsgText);

            if (nViewType == 2) { //recipient
                // getIdentifier returns 0 when no drawable has that name, and
                // setBackgroundResource(0) then clears the background.
                mTextMsgText.setBackgroundResource(mContext.getResources().getIdentifier("chat_bubble_recv"+nThemeNumber,"drawable", mContext.getPackageName()));
                // On received bubbles, themes 0 to 2 use white text and any other theme black.
                // Sent rows keep whatever text colour the view already had.
                if (nThemeNumber == 0 || nThemeNumber == 1 || nThemeNumber == 2) {
                    mTextMsgText.setTextColor(mContext.getResources().getColor(R.color.white));
                } else mTextMsgText.setTextColor(mContext.getResources().getColor(R.color.color_black));
            } else { // sender
                mTextMsgText.setBackgroundResource(mContext.getResources().getIdentifier("chat_bubble_snd"+nThemeNumber,"drawable", mContext.getPackageName()));
            }

            // This is set for normal text bubble paddings
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Converts dp to pixels by densityDpi/160. At 480 dpi, 20 dp becomes 60 px and 10 dp
            // becomes 30 px. These are the system metrics, not the context's.
            int nPadding = Math.round(20 * (metrics.densityDpi / 160f));
            int nPaddingVertical = Math.round(10 * (metrics.densityDpi / 160f));
            mTextMsgText.setPadding(nPadding, nPaddingVertical, nPadding, nPaddingVertical);

        } else if (message.nMsgMediaType == 1) {
            mTextMsgText.setVisibility(View.GONE);
            mRelativeMsgPhoto.setVisibility(View.VISIBLE);
            mRelativeMsgAudio.setVisibility(View.GONE);
            mLinearCallMsgView.setVisibility(View.GONE);

            // Overlays the same bubble name with a "_clip" suffix, for example
            // chat_bubble_snd2_clip for a sent row on theme 2.
            if (nViewType == 2) mImageMsgPhotoClip.setImageResource(mContext.getResources().getIdentifier("chat_bubble_recv"+nThemeNumber+"_clip","drawable", mContext.getPackageName()));
            else mImageMsgPhotoClip.setImageResource(mContext.getResources().getIdentifier("chat_bubble_snd"+nThemeNumber+"_clip","drawable", mContext.getPackageName()));

            // Load Here Photo
            if (message.strMsgMedia.length() > 0)
                PicaImageLoader.loadImageWithPicasso(mContext, mImageMsgPhoto, message.strMsgMedia, R.drawable.ic_photo_placeholder,0,true,300,300);
            else mImageMsgPhoto.setImageResource(R.drawable.ic_photo_placeholder);

        } else if (message.nMsgMediaType == 2) {
            mTextMsgText.setVisibility(View.GONE);
            mRelativeMsgPhoto.setVisibility(View.GONE);
            mRelativeMsgAudio.setVisibility(View.VISIBLE);
            mLinearCallMsgView.setVisibility(View.GONE);

            // The audio row reuses the plain bubble drawable as an image behind the controls.
            if (nViewType == 2) mImageMsgAudio.setImageResource(mContext.getResources().getIdentifier("chat_bubble_recv"+nThemeNumber,"drawable", mContext.getPackageName()));
            else mImageMsgAudio.setImageResource(mContext.getResources().getIdentifier("chat_bubble_snd"+nThemeNumber,"drawable", mContext.getPackageName()));

            // Shows "0:00" until onPrepared fires. When setup fails below, the label stays "0:00"
            // and the row has no player.
            mTextAudioDuration.setText("0:00");
            // config Here Audio
            if (message.strMsgMedia.length() > 0) {
                try {
                    // A fresh player is created for each bind of an audio row; the previous one
                    // was released at the top of bindData.
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    LogHelper.log("ChatViewHolder", "Create media player +++ ");
                    mMediaPlayer.setDataSource(message.strMsgMedia);

                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Load
                            int nDuration = mMediaPlayer.getDuration() / 1000;
                            String strDuration = String.valueOf(nDuration/60) + ":" + String.format("%02d",nDuration%60);
                            mTextAudioDuration.setText(strDuration);

                            // The seek bar max is kept in milliseconds so it matches
                            // getCurrentPosition in updateProgressBarOnce.
                            mAudioSeek.setMax(mMediaPlayer.getDuration());
                        }

                    });
                    mMediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during setup releases the half-built player and nulls it, so a
                    // later play tap returns early.
                    if (mMediaPlayer != null) mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                // Here config play and pause
                mAudioAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        functionClickAudioAction();
                    }
                });
            }

        } else if (message.nMsgMediaType == 3) {
            mTextMsgText.setVisibility(View.GONE);
            mRelativeMsgPhoto.setVisibility(View.GONE);
            mRelativeMsgAudio.setVisibility(View.GONE);
            mLinearCallMsgView.setVisibility(View.VISIBLE);

            if (nViewType == 2) {
                // Incoming call rows name the other party and outgoing rows use strUserName.
                mTextCallMsg.setText("Call from "+ strRecipientName);
                mImageCallState.setImageResource(R.drawable.ic_incoming);
            } else {
                mTextCallMsg.setText("Call to " + strUserName);
                mImageCallState.setImageResource(R.drawable.ic_outgoing);
            }
        } else if (message.nMsgMediaType == 4) {
            mTextMsgText.setVisibility(View.GONE);
            mRelativeMsgPhoto.setVisibility(View.GONE);
            mRelativeMsgAudio.setVisibility(View.GONE);
            mLinearCallMsgView.setVisibility(View.VISIBLE);
            // The ended-call row looks the same on both sides and appends the message text after
            // the fixed prefix.
            mTextCallMsg.setText("Call ended, " + message.strMsgText);
            mImageCallState.setImageResource(R.drawable.ic_end_call);

        } else if (message.nMsgMediaType == 5) {
            mTextMsgText.setVisibility(View.GONE);
            mRelativeMsgPhoto.setVisibility(View.GONE);
            mRelativeMsgAudio.setVisibility(View.GONE);
            mLinearCallMsgView.setVisibility(View.VISIBLE);

            if (nViewType == 2) {
                mTextCallMsg.setText("Missed call from "+ strRecipientName + ", no answer");
                mImageCallState.setImageResource(R.drawable.ic_incoming_no);
            } else {
                mTextCallMsg.setText("Call to " + strUserName + ", no answer");
                mImageCallState.setImageResource(R.drawable.ic_outgoing_no);
            }
        }

        // The read report runs on every bind of a received row while its message still has
        // nMsgRead 0.
        if (message.nMsgRead == 0 && nViewType == 2) functionReadOneCall();
    }

    /**
     * Toggles playback. It does nothing when the row has no player.
     */
    void functionClickAudioAction() {

        if (mMediaPlayer == null) return;

        // The completion listener is attached again on each tap.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer mp) {
                // Ignores completion callbacks from any player this holder no longer holds.
                if (mp != mMediaPlayer) return;

                // Rewinds, stops polling and draws once, so the icon returns to play and the seek
                // bar to 0.
                mMediaPlayer.seekTo(0);
                mUpdateProgressHandler.removeCallbacks(mUpdateTimeTask);
                updateProgressBarOnce();
            }
        });

        // Pausing stops the loop and draws the paused state one last time. Starting begins
        // polling.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mUpdateProgressHandler.removeCallbacks(mUpdateTimeTask);
            updateProgressBarOnce();
        }
        else {
            mMediaPlayer.start();
            updateProgressBar();
        }
    }

    /**
     * Reads playing state and position from the player. Any exception from those queries falls
     * back to the play icon and is logged.
     */
    private void updateProgressBarOnce() {
        if (mMediaPlayer == null) return;
        try {
            if (mMediaPlayer.isPlaying()) mAudioAction.setImageResource(R.drawable.ic_action_pause);
            else mAudioAction.setImageResource(R.drawable.ic_action_play);
            mAudioSeek.setProgress(mMediaPlayer.getCurrentPosition());

        } catch (Exception e) {
            mAudioAction.setImageResource(R.drawable.ic_action_play);
            LogHelper.log("ChatViewHolder MediaP ", e.toString());
        }
    }

    /**
     * Cancels pending runs of the polling task. bindData does not do this itself.
     */
    public void removeMediaUpdater() {
        mUpdateProgressHandler.removeCallbacks(mUpdateTimeTask);
    }
    /**
     * The first refresh comes after 100 ms and the runnable then repeats every 200 ms.
     */
    public void updateProgressBar() {
        mUpdateProgressHandler.postDelayed(mUpdateTimeTask, 100);
    }

    @Override
    public void onClick(View view) {
        // Retracting asks for confirmation first. OK forwards the bound message's id to
        // ChatActivity and Cancel only closes the dialog.
        if (view.getId() == R.id.text_msg_retract) {
            new AlertDialog.Builder(mContext).setTitle("Retract Message?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            functionRetractMessageCall();
                        }}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }}).show();
        } else if (view.getId() == R.id.iv_chat_msg_photo) {
            // PhotoViewer activity
            String strPhotoUrl = message.strMsgMedia;
            LogHelper.log("ChatViewHolder", "Photo detail view > url = " + strPhotoUrl);

            // Opens the full-screen viewer with the bound message's media URL under KEY_PHOTO_URL.
            Intent intentPhotoViewer = new Intent((ChatActivity)mContext, PhotoViewerActivity.class);
            intentPhotoViewer.putExtra(PhotoViewerActivity.KEY_PHOTO_URL, strPhotoUrl);
            ((ChatActivity)mContext).startActivity(intentPhotoViewer);
        }
    }

    /**
     * Passes the bound message id to the activity, which performs the retract.
     */
    void functionRetractMessageCall() {

        ((ChatActivity) mContext).functionMessageRetractOne(message.nMsgId);
    }

    /**
     * Passes the bound message id to the activity, which marks the message read.
     */
    void functionReadOneCall() {
        ((ChatActivity) mContext).functionMessageReadOne(message.nMsgId);
    }
}
