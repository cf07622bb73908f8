/*
 * Robolectric tests that drive the chat screen's media paths from button to backend: a gallery
 * photo, a camera shot, voice notes, and a friend's photo and voice note. Each test signs Ann in,
 * opens her chat with Bob and clicks real views. Whenever the chat starts another screen for a
 * result, the test builds that screen from the chat's own intent, works it, and then plays its
 * result back into the chat through returnToChat. Photos pass through crop before send or trash
 * can act. The microphone is fed by feedTwoSeconds, and recordings are checked byte for byte as
 * WAV files.
 */
package com.dorvira.android.activity.main;

import static com.dorvira.android.Backend.app;
import static com.dorvira.android.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.application.Constants;
import com.dorvira.android.customadapters.ChatRecyclerAdapter;
import com.dorvira.android.customadapters.ChatViewHolder;
import com.dorvira.android.model.MessageObject;
import com.dorvira.android.awesomeimagepicker.activities.AlbumSelectActivity;
import com.dorvira.backend.BackendStandIn;
import com.afollestad.materialcamera.CaptureActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import android.support.v7.widget.RecyclerView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native graphics mode lets Bitmap compress, decode and eraseColor work on real pixels, which the
 * size check on the uploaded photo relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {
    private BackendStandIn backend;
    private HomeActivity home;
    /**
     * User ids returned by createUser; every test chats as ann with bob.
     */
    private int ann, bob;
    /**
     * Kept so the voice-note test can pause and resume the chat.
     */
    private ActivityController<ChatActivity> controller;
    private ChatActivity chat;

    /** The device's media store: one picture in the album "Camera". */
    public static class MediaStoreProvider extends Backend.DeviceProvider {
        /**
         * Static because the provider is built by Robolectric rather than by the test; the gallery
         * test sets it before registering the provider.
         */
        static String picture;

        /**
         * Each query gets a fresh cursor with the asked-for projection as columns. addRow needs
         * exactly as many values as there are columns, so the single row fits only four-column
         * queries: id 7, name, path, album.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A null args array, as an album-list query has, or the album "Camera" gets the one
            // row; any other album gets an empty cursor.
            if (args == null || args[0].equals("Camera")) cursor.addRow(new Object[]{7L, "big.png", picture, "Camera"});
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        ann = backend.createUser("Ann Lee", "ann@example.com", "secret1").id;
        bob = backend.createUser("Bob Ray", "bob@example.com", "secret2").id;
        // Relation 3 is the value that places Cy under "Friends" in HomeActivityTest.
        backend.setRelation(ann, bob, 3);
        // Granted before the chat opens; the voice-note test denies it and then grants it again to
        // walk the permission path.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // signIn yields the intent Home starts with, and openChat opens the chat from that Home.
        home = Robolectric.buildActivity(HomeActivity.class, Backend.signIn("ann@example.com", "secret1")).setup().get();
        controller = Backend.openChat(home);
        chat = controller.get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Solid colour fill: only the width and height matter to the checks.
     */
    private static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        return bitmap;
    }

    /** Hands the result of the screen the chat started to the chat, as Android does when that screen finishes. */
    private void returnToChat(Activity finished) {
        // The screen must have called finish, or its result code and intent are not final yet.
        assertTrue(finished.isFinishing());
        // Takes the chat's pending request off the queue, so the next peek sees the next request;
        // receiveResult pairs the result with that request's code.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs the work the chat posts while handling the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The crop screen the chat opened: its Crop button, then back to the chat with the preview shown. */
    private void crop() {
        // Peek rather than get, so returnToChat can still take this same request after the crop.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, shadowOf(chat).peekNextStartedActivityForResult().intent).setup().get();
        // The Crop button has no id here; it is reached as the first child of the screen's root
        // layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) layout.getChildAt(0)).performClick();
        returnToChat(crop);
        // The preview frame shows once the cropped picture is back.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.frame_fragment_media).getVisibility());
    }

    private BackendStandIn.Message lastSent() throws InterruptedException {
        // Waits for exactly one send call, then takes the message the backend stored last.
        until(() -> backend.hits("messages/send") == 1);
        return backend.messages().get(backend.messages().size() - 1);
    }

    /**
     * Reads the whole body at the message's media URL, as the app uploaded it.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void photoFromGalleryIsCroppedShrunkSentAndViewed() throws Exception {
        // A 1200×900 PNG in the app's files dir, whose path the provider reports as the only
        // picture.
        File file = new File(app().getFilesDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(1200, 900).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaStoreProvider.picture = file.getPath();
        // Registered under the MediaStore authority, so the picker's queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        chat.findViewById(R.id.btn_photo).performClick();
        Intent pick = shadowOf(chat).peekNextStartedActivityForResult().intent;
        // The picker is asked for one picture at most.
        assertEquals(1, pick.getIntExtra("limit", 0));
        AlbumSelectActivity picker = Robolectric.buildActivity(AlbumSelectActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.grid_view_album_select);
        // The first click opens the album (title "Camera"); the same position clicked again picks
        // its only picture.
        grid.performItemClick(null, 0, 0);
        assertEquals("Camera", ((TextView) picker.findViewById(R.id.text_album_title)).getText().toString());
        grid.performItemClick(null, 0, 0);
        returnToChat(picker);
        crop();

        chat.findViewById(R.id.frag_photo_send).performClick();
        BackendStandIn.Message sent = lastSent();
        assertEquals(1, sent.mediaType);
        Bitmap uploaded = BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(download(sent.media)));
        // 1200×900 arrives as 800×600: both sides scaled by 2/3, so the 4:3 shape is kept.
        assertEquals(800, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());

        // Waits until the server has given the message an id before the row is read.
        until(() -> app().mChatList.get(0).nMsgId > 0);
        View row = Backend.layout(chat.findViewById(R.id.recycler_chat_msgs)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.relative_chat_msg_photo).getVisibility());
        row.findViewById(R.id.iv_chat_msg_photo).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the same URL the backend stored for the message.
        assertEquals(sent.media, viewer.getStringExtra(PhotoViewerActivity.KEY_PHOTO_URL));
    }

    @Test
    public void cameraShotIsCroppedAndTrashSendsNothing() throws Exception {
        chat.findViewById(R.id.btn_camera).performClick();
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, shadowOf(chat).peekNextStartedActivityForResult().intent).setup().get();
        // The camera screen in turn asks the system for an image capture; the test answers it with
        // a 640×480 bitmap in the "data" extra.
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, new Intent().putExtra("data", picture(640, 480)));
        returnToChat(camera);
        crop();

        chat.findViewById(R.id.frag_photo_trash).performClick();
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.frame_fragment_media).getVisibility());
        // Lets any queued send run, so that the zero check below means nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, backend.hits("messages/send"));
    }

    /**
     * 44100 × 2 × 2 = 176400 bytes, the total the microphone hands out and the data size every WAV
     * check expects.
     */
    private static final int TWO_SECONDS = 44100 * 2 * 2;

    /** The microphone: two seconds of sound, then silence; fed counts what it gave. */
    private static AtomicInteger feedTwoSeconds() {
        AtomicInteger fed = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each read gives at most what is left of TWO_SECONDS, and 0 after that. With
                // 4096-byte reads, 43 full reads give 176128 bytes, a 44th gives 272, and every
                // later read gives 0.
                int n = Math.min(size, TWO_SECONDS - fed.get());
                // The pattern 0..49 restarts at every read; any bytes will do, as long as they are
                // not all zero.
                for (int i = 0; i < n; i++) data[offset + i] = (byte) (i % 50);
                fed.addAndGet(n);
                return n;
            }
        });
        // The counter lets a test wait until all two seconds have been taken.
        return fed;
    }

    /** A WAV file whose header gives the sizes of what it holds: two seconds of sound. */
    private static void assertCompleteTwoSecondWav(byte[] file) {
        // RIFF fields are little-endian.
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // Offset 4 holds the RIFF size, which is the file length minus the 8 bytes of "RIFF" and
        // the size itself.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVE", new String(wav.array(), 8, 4));
        // Offset 40 is the data chunk size in a 44-byte header; it must count all 176400 bytes.
        assertEquals(TWO_SECONDS, wav.getInt(40));
        // 44 + 176400 = 176444 bytes in all, so nothing is cut off or left over after the data.
        assertEquals(44 + TWO_SECONDS, wav.capacity());
    }

    @Test
    public void voiceNoteIsRecordedAsWavPreviewedAndSent() throws Exception {
        AtomicInteger fed = feedTwoSeconds();
        // With the permission denied, the mic button must not show the voice-note frame.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.btn_mic).performClick();
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.frame_fragment_media).getVisibility());
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the grant as the system dialog would, under the chat's own request code.
        chat.onRequestPermissionsResult(ChatActivity.MIC_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A pause, a resume and a looper idle come between the grant and the check that the frame
        // shows.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.frame_fragment_media).getVisibility());

        until(() -> fed.get() == TWO_SECONDS);
        String path = Constants.getTempFileRecordFg(chat);
        // Gives the shadow player a 2000 ms duration for the temp recording file, which the
        // preview shows as "0:02".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        chat.findViewById(R.id.image_audio_recording).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:02", ((TextView) chat.findViewById(R.id.text_audio_duration)).getText().toString());

        chat.findViewById(R.id.frag_photo_send).performClick();
        BackendStandIn.Message sent = lastSent();
        // Media type 2 is a voice note.
        assertEquals(2, sent.mediaType);
        assertCompleteTwoSecondWav(download(sent.media));

        // As with the photo, the row is read only after the server has given the message an id.
        until(() -> app().mChatList.get(0).nMsgId > 0);
        View row = Backend.layout(chat.findViewById(R.id.recycler_chat_msgs)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.relative_chat_msg_audio).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_audio_action).getVisibility());
    }

    /** The voice-note screen the mic button opened last. */
    private View lastVoiceNoteScreen() {
        // Each call clicks mic and returns the view of the fragment added last, which is the new
        // voice-note screen.
        chat.findViewById(R.id.btn_mic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List<android.support.v4.app.Fragment> shown = chat.getSupportFragmentManager().getFragments();
        return shown.get(shown.size() - 1).getView();
    }

    @Test
    public void voiceNoteStillRecordingEndsWhenTrashedOrSent() throws Exception {
        AtomicInteger fed = feedTwoSeconds();
        View screen = lastVoiceNoteScreen();
        until(() -> fed.get() == TWO_SECONDS);
        // Trash while the recording is still running must still finish the file: the temp file is
        // a complete two-second WAV, and nothing is sent.
        screen.findViewById(R.id.frag_photo_trash).performClick();
        assertCompleteTwoSecondWav(java.nio.file.Files.readAllBytes(new File(Constants.getTempFileRecordFg(chat)).toPath()));
        assertEquals(0, backend.hits("messages/send"));

        // Resets the counter so the microphone gives two more seconds to the second note.
        fed.set(0);
        View again = lastVoiceNoteScreen();
        until(() -> fed.get() == TWO_SECONDS);
        again.findViewById(R.id.frag_photo_send).performClick();
        assertCompleteTwoSecondWav(download(lastSent().media));
    }

    @Test
    public void friendsPhotoAndVoiceNoteShowInTheChat() throws Exception {
        for (int type = 1; type <= 2; type++) {
            RequestBody file = RequestBody.create(MediaType.parse(type == 1 ? "image/*" : "audio/*"), new byte[]{1, 2, 3});
            app().apiService.getMsgSendCall(bob, ann, " ", type, MultipartBody.Part.createFormData("media_file", "media" + type, file), "t" + type).execute();
        }
        // Pull to refresh makes the chat fetch both messages.
        Backend.pullToRefresh(chat.findViewById(R.id.refresh_chat_msgs));
        until(() -> app().mChatList.size() == 2);
        RecyclerView list = Backend.layout(chat.findViewById(R.id.recycler_chat_msgs));
        // The voice note, sent last, is at position 0 and the photo is at 1: the newest comes
        // first.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relative_chat_msg_audio).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.relative_chat_msg_photo).getVisibility());
        for (int row = 0; row < 2; row++) {
            // Bob's messages show no retract label to Ann.
            assertNotEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.text_msg_retract).getVisibility());
        }
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_chat_msg_photo).performClick();
        assertEquals(app().mChatList.get(1).strMsgMedia, shadowOf(chat).getNextStartedActivity().getStringExtra(PhotoViewerActivity.KEY_PHOTO_URL));

        // the voice note's row, bound again to a voice note with no file, has nothing to play
        MessageObject note = app().mChatList.get(0);
        // Gives the note's URL a 3000 ms duration, so the first bind below can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.strMsgMedia), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatViewHolder row = (ChatViewHolder) list.findViewHolderForAdapterPosition(0);
        ChatRecyclerAdapter adapter = (ChatRecyclerAdapter) list.getAdapter();
        adapter.onBindViewHolder(row, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The same row is then bound to a note whose media is empty.
        note.strMsgMedia = "";
        adapter.onBindViewHolder(row, 0);
        row.itemView.findViewById(R.id.btn_audio_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // After the tap and 300 ms of looper time, the button still shows the play icon.
        assertEquals(R.drawable.ic_action_play, shadowOf(((android.widget.ImageView) row.itemView.findViewById(R.id.btn_audio_action)).getDrawable()).getCreatedFromResId());
    }
}
