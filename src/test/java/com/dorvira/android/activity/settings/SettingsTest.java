/*
 * Robolectric tests that walk the settings menu opened from Home and each screen its rows lead to,
 * every test against a fresh backend with three users. The signed-in user ann has relation value 3
 * to bob and 2 to dee. A screen is reached by clicking a menu row, taking the intent the menu
 * started and building the target activity from it, so the tests also check which activity each
 * row or button opens. Helpers type into and confirm the latest dialog, press passcode keys by
 * resource name and idle the main looper, while until polls for the results of asynchronous server
 * calls. Server state is read back through the backend's records and hit counters.
 */
package com.dorvira.android.activity.settings;

import static com.dorvira.android.Backend.app;
import static com.dorvira.android.Backend.dialogMessage;
import static com.dorvira.android.Backend.tapDialogButton;
import static com.dorvira.android.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.activity.main.HomeActivity;
import com.dorvira.android.activity.signin.SigninActivity;
import com.dorvira.android.activity.signin.SplashActivity;
import com.dorvira.android.application.Constants;
import com.dorvira.android.helper.QRCodeHelper;
import com.dorvira.backend.BackendStandIn;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private BackendStandIn backend;
    /**
     * ann is the one who signs in; bob is registered under a phone number and dee under an email,
     * which the contacts and QR tests rely on.
     */
    private BackendStandIn.User ann, bob, dee;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        ann = backend.createUser("Ann Lee", "ann@example.com", "secret1");
        bob = backend.createUser("Bob Ray", "+4420123456", "secret2");
        dee = backend.createUser("Dee Oak", "dee@example.com", "secret4");
        // Read back by the tests: dee's 2 is what puts dee on the blocked list, and unblocking
        // sets it to 3, the value bob starts with.
        backend.setRelation(ann.id, bob.id, 3);
        backend.setRelation(ann.id, dee.id, 2);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Both grants and sign-in happen before Home is built, so every test starts from a
        // signed-in Home.
        home = Robolectric.buildActivity(HomeActivity.class, Backend.signIn("ann@example.com", "secret1")).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Settings menu (from Home's settings button) and the screen one of its rows opens. */
    private SettingMainActivity menu() {
        // The menu is built from the intent Home fired on this click, not from a plain class
        // intent.
        home.findViewById(R.id.setting_Button).performClick();
        return Robolectric.buildActivity(SettingMainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private <T extends Activity> T open(String row, Class<T> screen) {
        return openScreen(row, screen).get();
    }

    /**
     * Returns the controller instead of the activity so a test can drive later lifecycle steps
     * such as pause and resume.
     */
    private <T extends Activity> ActivityController<T> openScreen(String row, Class<T> screen) {
        SettingMainActivity menu = menu();
        ListView list = menu.findViewById(R.id.list_settings);
        // Rows are found by title in SettingMainActivity.ROWS, so tests do not depend on row
        // order; indexOf gives -1 for a title not in ROWS.
        list.performItemClick(null, java.util.Arrays.asList(SettingMainActivity.ROWS).indexOf(row), 0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Fails with both class names when the row opened a different screen than expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each call reads the
        // following started activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Types into the text field of the dialog shown last. */
    private static void typeInDialog(int field, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
    }

    /** Taps a row that asks for one value in a dialog, types the value and confirms. */
    private static void answer(Activity screen, int row, int field, String value) {
        screen.findViewById(row).performClick();
        typeInDialog(field, value);
        // Confirming runs the screen's check of the value; a refused value leaves a message dialog
        // that callers read with dialogMessage.
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void changePassword(SettingAccountActivity account, String current, String next, String again) {
        // Fields are filled as current, new, repeat; varying the three lets tests reach mismatch,
        // wrong current password and success separately.
        account.findViewById(R.id.relative_change_password).performClick();
        typeInDialog(R.id.txt_pwd_current, current);
        typeInDialog(R.id.txt_pwd1, next);
        typeInDialog(R.id.txt_pwd2, again);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; unlike idleFor it does not move the
        // clock ahead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuRowsOpenTheirScreens() {
        // screens[i] is the activity expected for rows[i], so both arrays must keep the same
        // length and order.
        Class<?>[] screens = {SettingAccountActivity.class, SettingAccountLevelActivity.class, SettingPasscodeActivity.class,
                SettingThemesActivity.class, SettingBlockedActivity.class, SettingAddfriendQRActivity.class,
                SettingAddfriendContactActivity.class, SettingSendfeedActivity.class};
        String[] rows = {"Account", "Account Level", "Password Lock", "Themes", "Blocked Users", "Add Friend by QR Code", "Invite Friends", "Send Feedback"};
        SettingMainActivity menu = menu();
        ListView list = menu.findViewById(R.id.list_settings);
        for (int i = 0; i < rows.length; i++) {
            list.performItemClick(null, java.util.Arrays.asList(SettingMainActivity.ROWS).indexOf(rows[i]), 0);
            // The row title is the failure message, naming which row opened the wrong screen.
            assertEquals(rows[i], screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void accountShowsProfilesAndDevicesAndChangesNameAndPassword() throws Exception {
        SettingAccountActivity account = open("Account", SettingAccountActivity.class);
        LinearLayout profiles = account.findViewById(R.id.linear_content_profiles);
        // Profiles arrive from the server, so the test waits for exactly one row, the sign-in
        // email, before reading it.
        until(() -> profiles.getChildCount() == 1);
        assertEquals("ann@example.com", ((TextView) profiles.getChildAt(0).findViewById(R.id.text_profile_name)).getText().toString());
        assertEquals("primary", ((Button) profiles.getChildAt(0).findViewById(R.id.btn_profile_action)).getText().toString());
        // One device row: the sign-in in setUp registered this device, as signOutForgetsTheDevice
        // also counts.
        assertEquals(1, ((LinearLayout) account.findViewById(R.id.linear_content_devices)).getChildCount());

        // An empty first-name field brings the validation dialog; a full name typed into that
        // field is then stored whole as the user's name on the server.
        answer(account, R.id.relative_change_name, R.id.txt_first_name, "");
        assertEquals("First name or last name is empty. Please enter your name correctly.", dialogMessage());
        answer(account, R.id.relative_change_name, R.id.txt_first_name, "Ann Lee-Ray");
        until(() -> "Ann Lee-Ray".equals(ann.name));

        // A mismatch between the two new passwords is asserted at once, while a wrong current
        // password needs until because the server decides it.
        changePassword(account, "secret1", "newpass1", "newpass2");
        assertEquals("New password does not match", dialogMessage());
        changePassword(account, "wrong", "newpass1", "newpass1");
        until(() -> "Current password is incorrect".equals(dialogMessage()));
        changePassword(account, "secret1", "newpass1", "newpass1");
        // The server's record holds the new password once the change is accepted.
        until(() -> "newpass1".equals(ann.pwd));
    }

    @Test
    public void emailsAndPhonesAreAddedAndManaged() throws Exception {
        SettingAccountActivity account = open("Account", SettingAccountActivity.class);
        LinearLayout profiles = account.findViewById(R.id.linear_content_profiles);
        until(() -> profiles.getChildCount() == 1);

        // Both malformed values are refused with a dialog that is already showing when read,
        // without waiting.
        answer(account, R.id.relative_add_email, R.id.txt_diag_input, "not-an-email");
        assertEquals("Email address invalid", dialogMessage());
        answer(account, R.id.relative_add_phone, R.id.txt_diag_input, "12");
        assertEquals("Phone number invalid", dialogMessage());

        answer(account, R.id.relative_add_email, R.id.txt_diag_input, "ann.work@example.com");
        // An accepted email appears as a second row whose action reads verify.
        until(() -> profiles.getChildCount() == 2);
        View added = profiles.getChildAt(1);
        assertEquals("verify", ((Button) added.findViewById(R.id.btn_profile_action)).getText().toString());

        added.findViewById(R.id.btn_profile_action).performClick();
        // Item 0 of the verify choices asks the server for a verification, after which the server
        // holds a token for that profile.
        Backend.chooseDialogItem(0);
        until(() -> backend.hits("users/acc_profile_tokenverify") == 1);
        assertTrue(backend.profiles().stream().anyMatch(p -> p.profile.equals("ann.work@example.com") && p.token != null));

        profiles.getChildAt(1).findViewById(R.id.btn_profile_action).performClick();
        // Item 1 removes the profile from both the screen and the server.
        Backend.chooseDialogItem(1);
        until(() -> profiles.getChildCount() == 1);
        assertTrue(backend.profiles().stream().noneMatch(p -> p.profile.equals("ann.work@example.com")));
    }

    @Test
    public void verifiedProfileCanBecomePrimary() throws Exception {
        // The phone profile is added through the API before the screen opens, then given active
        // value 2, under which its row offers manage instead of verify.
        app().apiService.getSettingAccountAddEmailphoneCall(ann.id, "+4420999888", 2).execute();
        for (BackendStandIn.Profile p : backend.profiles()) if (p.profile.equals("+4420999888")) p.active = 2;
        SettingAccountActivity account = open("Account", SettingAccountActivity.class);
        LinearLayout profiles = account.findViewById(R.id.linear_content_profiles);
        until(() -> profiles.getChildCount() == 2);
        assertEquals("manage", ((Button) profiles.getChildAt(1).findViewById(R.id.btn_profile_action)).getText().toString());
        profiles.getChildAt(1).findViewById(R.id.btn_profile_action).performClick();
        Backend.chooseDialogItem(0);
        // Item 0 of manage makes this profile primary, and the former primary email row drops back
        // to manage.
        until(() -> "primary".equals(((Button) profiles.getChildAt(1).findViewById(R.id.btn_profile_action)).getText().toString()));
        assertEquals("manage", ((Button) profiles.getChildAt(0).findViewById(R.id.btn_profile_action)).getText().toString());

        // the server refuses a profile no longer verified there, and the screen says so
        for (BackendStandIn.Profile p : backend.profiles()) if (p.profile.equals("ann@example.com")) p.active = 1;
        // The email row now asks to become primary again; the server's refusal is shown as a
        // dialog message.
        profiles.getChildAt(0).findViewById(R.id.btn_profile_action).performClick();
        Backend.chooseDialogItem(0);
        until(() -> "Profile is not verified yet".equals(dialogMessage()));
    }

    @Test
    public void closeAccountReturnsToTheStart() throws Exception {
        SettingAccountActivity account = open("Account", SettingAccountActivity.class);
        // Closing asks for confirmation, then removes the user on the server and restarts the app
        // at the splash screen.
        account.findViewById(R.id.relative_close).performClick();
        assertEquals("Are you sure you want to deactivate your account?", dialogMessage());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        until(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertNull(backend.userByProfile("ann@example.com"));
        SplashActivity splash = follow(account, SplashActivity.class);
        assertEquals(SigninActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The locally stored user id is reset to 0 after closing.
        assertEquals(0, app().appInfo.getUserId());
    }

    @Test
    public void avatarIsSavedAndShown() throws Exception {
        SettingAccountActivity account = open("Account", SettingAccountActivity.class);
        account.findViewById(R.id.relative_change_avatar).performClick();
        SettingAccountAvatarActivity avatars = follow(account, SettingAccountAvatarActivity.class);
        // Avatars are picked by image view id; the server stores the choice as the string 7.
        avatars.findViewById(R.id.iv_avatar_7).performClick();
        until(() -> "Update your avatar successfully".equals(dialogMessage()));
        assertEquals("7", ann.avatar);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Confirming the success dialog closes the picker.
        assertTrue(avatars.isFinishing());
        // onResume is called by hand so the account screen redraws its avatar from the saved
        // value.
        account.onResume();
        // Compares against Constants.getAvatarResource for the same key, so the test does not fix
        // which drawable an avatar number maps to.
        assertEquals(Constants.getAvatarResource("7"), shadowOf(((ImageView) account.findViewById(R.id.iv_user_avatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myQrCodeDecodesToTheProfile() throws Exception {
        SettingAccountActivity account = open("Account", SettingAccountActivity.class);
        until(() -> ((LinearLayout) account.findViewById(R.id.linear_content_profiles)).getChildCount() == 1);
        account.findViewById(R.id.relative_my_qrcode).performClick();
        SettingQRShowActivity qr = follow(account, SettingQRShowActivity.class);
        assertEquals("Ann Lee", ((TextView) qr.findViewById(R.id.text_username)).getText().toString());

        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        // The code is copied onto a white canvas with a 20-pixel margin on every side to give the
        // detector a quiet zone; a 100-pixel code gives a 140 by 140 array.
        int size = code.getWidth(), border = 20, padded = size + 2 * border;
        int[] pixels = new int[padded * padded];
        java.util.Arrays.fill(pixels, Color.WHITE);
        // Row-major placement: pixel (x, y) of the code lands at index (y + 20) * padded + x + 20.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[(y + border) * padded + x + border] = code.getPixel(x, y);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(padded, padded, pixels)));
        // Detector finds the code in the binarized matrix and Decoder reads its bits directly,
        // with no higher-level reader in between.
        DecoderResult result = new Decoder().decode(new Detector(image.getBlackMatrix()).detect().getBits());
        // The payload is the app's user prefix followed by the primary profile shown on the
        // account screen.
        assertEquals("DorviRa/User/ann@example.com", result.getText());
        // The decoder fills getOther only when it had to read the code mirrored, so null confirms
        // normal orientation.
        assertNull("read only when mirrored", result.getOther());

        // an avatar is drawn over the middle of the code
        Bitmap avatar = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // With an all-red avatar, the pixel at (QR_SIZE / 2, QR_SIZE / 2) of the generated code
        // must be red, which places the avatar over the centre.
        avatar.eraseColor(Color.RED);
        Bitmap withAvatar = QRCodeHelper.generateCode("DorviRa/User/ann@example.com", avatar);
        assertEquals(Color.RED, withAvatar.getPixel(QRCodeHelper.QR_SIZE / 2, QRCodeHelper.QR_SIZE / 2));
    }

    @Test
    public void scannedQrCodeAddsTheFriend() throws Exception {
        SettingAddfriendQRActivity scanner = open("Add Friend by QR Code", SettingAddfriendQRActivity.class);
        // A scan without the app's user prefix is ignored: no add request reaches the server.
        scanner.handleResult(new Result("https://example.com/other", null, null, BarcodeFormat.QR_CODE));
        assertEquals(0, backend.hits("friends/add_by_profile"));
        // The prefix matches but the rest is neither an email nor a phone number, so a dialog
        // refuses it at once.
        scanner.handleResult(new Result("DorviRa/User/not valid", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Email address or phone number invalid", dialogMessage());
        scanner.handleResult(new Result("DorviRa/User/dee@example.com", null, null, BarcodeFormat.QR_CODE));
        until(() -> "Successfully added.".equals(dialogMessage()));
        // Adding by QR changes dee's relation from 2 to 3, the value bob has as a friend;
        // relations are keyed as user id, colon, other user id.
        assertEquals(3, (int) backend.relations().get(ann.id + ":" + dee.id));
    }

    /** The device's contacts: Bob (a user, by phone) and Zed (not a user, by email). */
    public static class ContactsProvider extends Backend.DeviceProvider {
        /**
         * Any other URI gets an empty cursor with the requested columns; rows are written by
         * position, so the screen's projection must have exactly two columns, id then name or
         * value, or MatrixCursor.addRow throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor.addRow(new Object[]{1L, "Bob Ray"});
                cursor.addRow(new Object[]{2L, "Zed Ash"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // Stored with a space; the screen shows it without, matching bob's registered
                // number.
                cursor.addRow(new Object[]{1L, "+44 20123456"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                cursor.addRow(new Object[]{2L, "zed@example.com"});
            }
            return cursor;
        }
    }

    @Test
    public void contactsAreListedMarkedAndInvited() throws Exception {
        // The provider is registered under the contacts authority and read access granted before
        // the screen opens and queries it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<SettingAddfriendContactActivity> screen = openScreen("Invite Friends", SettingAddfriendContactActivity.class);
        SettingAddfriendContactActivity contacts = screen.get();
        RecyclerView list = contacts.findViewById(R.id.recycler_contacts);
        // The contacts are sent to the server once; idling and laying out the list then let the
        // adapter bind rows before view holders are read.
        until(() -> backend.hits("friends/data_for_contacts") == 1);
        idle();
        Backend.layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        View bobRow = list.findViewHolderForAdapterPosition(0).itemView, zedRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("+4420123456", ((TextView) bobRow.findViewById(R.id.text_contact_emailphone)).getText().toString());
        // Bob's number matches a registered user, so his button shows the on-app label; Zed's
        // email matches none, so his offers an invite.
        assertEquals("On Rap Chat", ((Button) bobRow.findViewById(R.id.btn_contact_invite)).getText().toString());
        assertEquals("Invite", ((Button) zedRow.findViewById(R.id.btn_contact_invite)).getText().toString());

        zedRow.findViewById(R.id.btn_contact_invite).performClick();
        // Invite starts a mail intent for a result; sending RESULT_OK back is what records the
        // invitation on the server.
        Intent mail = shadowOf(contacts).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("mailto:zed@example.com"), mail.getData());
        assertEquals("Join me on Rap Chat!", mail.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(contacts).receiveResult(mail, Activity.RESULT_OK, null);
        until(() -> backend.invitations().size() == 1);
        assertEquals("zed@example.com", backend.invitations().get(0)[1]);

        // Resuming resends the contacts, a second data_for_contacts hit, after which Zed's button
        // reads Invited.
        screen.pause().resume();  // back from the mail app
        until(() -> backend.hits("friends/data_for_contacts") == 2);
        idle();
        Backend.layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Invited", ((Button) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_contact_invite)).getText().toString());
    }

    @Test
    public void blockAndUnblock() throws Exception {
        SettingBlockedActivity blocked = open("Blocked Users", SettingBlockedActivity.class);
        RecyclerView list = blocked.findViewById(R.id.recycler_blocked_members);
        until(() -> list.getAdapter().getItemCount() == 1);
        // The one blocked row is dee; confirming the unblock sets the relation to 3 and empties
        // the list.
        Backend.layout(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Unblock Dee Oak", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        until(() -> backend.relations().get(ann.id + ":" + dee.id) == 3 && list.getAdapter().getItemCount() == 0);

        blocked.findViewById(R.id.relative_add_blocked).performClick();
        SettingBlockedAddActivity add = follow(blocked, SettingBlockedAddActivity.class);
        RecyclerView friends = add.findViewById(R.id.recycler_unblocked_members);
        // The add screen now lists two friends, bob and dee; blocking row 0, bob, sets his
        // relation to 2 and leaves one row.
        until(() -> friends.getAdapter().getItemCount() == 2);
        Backend.layout(friends).findViewHolderForAdapterPosition(0).itemView.performClick();
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        until(() -> backend.relations().get(ann.id + ":" + bob.id) == 2 && friends.getAdapter().getItemCount() == 1);
    }

    private static void enter(SettingPasscodeLockActivity lock, String code) {
        for (char digit : code.toCharArray()) {
            // Key buttons are found by name, btn_lock_key_ plus the digit, so every character must
            // have such an id in the layout.
            lock.findViewById(lock.getResources().getIdentifier("btn_lock_key_" + digit, "id", lock.getPackageName())).performClick();
        }
        // Moves the looper 500 ms ahead after the digits so delayed handling of a full code runs
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void passcodeOnChangeOff() {
        SettingPasscodeActivity passcode = open("Password Lock", SettingPasscodeActivity.class);
        TextView state = passcode.findViewById(R.id.text_passcode_on_off);
        assertEquals("Turn Passcode On", state.getText().toString());

        passcode.findViewById(R.id.relative_passcode_on_off).performClick();
        SettingPasscodeLockActivity lock = follow(passcode, SettingPasscodeLockActivity.class);
        // The up item cancels turning the passcode on; the parent, refreshed by onResume, still
        // shows it off.
        shadowOf(lock).clickMenuItem(android.R.id.home);
        assertTrue(lock.isFinishing());
        passcode.onResume();
        passcode.findViewById(R.id.relative_passcode_on_off).performClick();
        lock = follow(passcode, SettingPasscodeLockActivity.class);
        enter(lock, "1234");
        // Turning on needs the same code twice: 1234 then 5678 leaves the lock open, and 1234
        // entered twice finishes and stores it.
        enter(lock, "5678");
        assertFalse(lock.isFinishing());
        enter(lock, "1234");
        enter(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals("1234", app().appInfo.getPasscode());
        passcode.onResume();
        assertEquals("Turn Passcode Off", state.getText().toString());

        passcode.findViewById(R.id.relative_passcode_change).performClick();
        lock = follow(passcode, SettingPasscodeLockActivity.class);
        // Changing takes the current code first, then the new one twice.
        enter(lock, "1234");
        enter(lock, "4321");
        enter(lock, "4321");
        assertEquals("4321", app().appInfo.getPasscode());

        passcode.findViewById(R.id.relative_passcode_on_off).performClick();
        lock = follow(passcode, SettingPasscodeLockActivity.class);
        // Turning off takes the current code once and clears the stored passcode.
        enter(lock, "4321");
        assertEquals("", app().appInfo.getPasscode());
        passcode.onResume();
        assertEquals("Turn Passcode On", state.getText().toString());
    }

    @Test
    public void themeIsPreviewedThenKeptOrCancelled() throws Exception {
        SettingThemesActivity themes = open("Themes", SettingThemesActivity.class);
        ((ListView) themes.findViewById(R.id.list_themes)).performItemClick(null, 6, 6);
        assertTrue(themes.isFinishing());
        SettingThemesActivity preview = follow(themes, SettingThemesActivity.class);
        assertEquals(-1, app().appInfo.getIntWithKey("ThemePreview"));

        shadowOf(preview).clickMenuItem(R.id.action_done);
        assertEquals("Change App Theme?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        // Cancelling keeps theme number 0; confirming stores 6 and restarts the app from the
        // splash screen.
        tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, app().appInfo.getIntWithKey("ThemeNumber"));

        shadowOf(preview).clickMenuItem(R.id.action_done);
        tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, app().appInfo.getIntWithKey("ThemeNumber"));
        assertEquals(SplashActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        // A Home built after the change takes the stored theme, seen through its title colour.
        HomeActivity themed = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(Color.BLACK, ((TextView) themed.findViewById(R.id.home_title)).getCurrentTextColor());
    }

    @Test
    public void helpTopicsOpenATopic() throws Exception {
        SettingMainActivity menu = menu();
        ((ListView) menu.findViewById(R.id.list_settings)).performItemClick(null, java.util.Arrays.asList(SettingMainActivity.ROWS).indexOf("Help"), 0);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Backend.chooseDialogItem(1);
        SettingSupportActivity topic = follow(menu, SettingSupportActivity.class);
        // Topic title and content load asynchronously, so the title is polled before the content
        // is read.
        until(() -> "Calls".equals(((TextView) topic.findViewById(R.id.text_support_title)).getText().toString()));
        assertTrue(((TextView) topic.findViewById(R.id.text_support_content)).getText().toString().startsWith("Calls use talk time"));
    }

    @Test
    public void feedbackIsSentOnlyWithText() throws Exception {
        SettingSendfeedActivity feedback = open("Send Feedback", SettingSendfeedActivity.class);
        // The options menu is built by hand so its items can be inspected; send stays disabled
        // while the feedback field is empty.
        Menu menu = new MenuBuilder(feedback);
        feedback.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_send).isEnabled());
        ((EditText) feedback.findViewById(R.id.txt_feedback)).setText("Great app");
        // Typing enables send without the menu being rebuilt, so the screen updates the item as
        // the text changes.
        assertTrue(menu.findItem(R.id.action_send).isEnabled());
        feedback.onOptionsItemSelected(menu.findItem(R.id.action_send));
        // The screen finishes after sending, and the server's first feedback entry holds the typed
        // text.
        until(feedback::isFinishing);
        assertEquals("Great app", backend.feedback().get(0)[1]);
    }

    @Test
    public void signOutForgetsTheDevice() throws Exception {
        SettingMainActivity menu = menu();
        // The sign-in in setUp registered exactly one device.
        assertEquals(1, backend.devices().size());
        ((ListView) menu.findViewById(R.id.list_settings)).performItemClick(null, java.util.Arrays.asList(SettingMainActivity.ROWS).indexOf("Sign Out"), 0);
        // Signing out removes that device on the server, then starts the splash screen, which
        // leads to sign-in.
        until(() -> shadowOf(menu).peekNextStartedActivity() != null);
        assertTrue(backend.devices().isEmpty());
        SplashActivity splash = follow(menu, SplashActivity.class);
        SigninActivity signin = follow(splash, SigninActivity.class);
        idle();
        // After idling, the sign-in screen starts no further activity.
        assertNull(shadowOf(signin).getNextStartedActivity());
    }
}
