/*
 * Robolectric tests that walk the sign-up, sign-in, forgot-password and passcode-lock screens
 * against a fresh backend from Backend.start(), which is stopped after each test. Each step fills
 * EditTexts and clicks a view. The screen chain is then followed by passing the intent a shadow
 * recorded, taken with getNextStartedActivity, into the next Robolectric.buildActivity. Dialog
 * text is read through Backend.dialogMessage and answered through Backend.tapDialogButton. Checks
 * the app makes by itself are asserted right after the click, while answers that need the backend
 * are awaited with Backend.until.
 */
package com.dorvira.android.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.activity.main.HomeActivity;
import com.dorvira.android.activity.settings.SettingPasscodeLockActivity;
import com.dorvira.android.application.DorviRaApplication;
import com.dorvira.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    /**
     * Replaced for each test by startBackend; tests read users and devices from it to confirm what
     * the screens sent.
     */
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void signUpThenSignInWithWrongAndRightPassword() throws Exception {
        // setup() runs the activity through create, start and resume, so its views exist and can
        // be clicked; clicking text_signup only records the start of SignupActivity, which the
        // next line takes and builds.
        SigninActivity start = Robolectric.buildActivity(SigninActivity.class).setup().get();
        start.findViewById(R.id.text_signup).performClick();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        ((EditText) signup.findViewById(R.id.txt_firstname)).setText("Ann Lee");
        ((EditText) signup.findViewById(R.id.txt_emailphone)).setText("not-an-address");
        ((EditText) signup.findViewById(R.id.txt_password)).setText("secret1");
        // With name, address and first password filled the button is still off; it turns on once
        // txt_password2 gets text, even though secret1 and secret2 differ, so matching is checked
        // on click.
        assertFalse(signup.findViewById(R.id.btn_signup).isEnabled());
        ((EditText) signup.findViewById(R.id.txt_password2)).setText("secret2");
        assertTrue(signup.findViewById(R.id.btn_signup).isEnabled());
        signup.findViewById(R.id.btn_signup).performClick();
        // Both the address and the passwords are wrong here, yet the address message is shown, so
        // the address is validated first; it is asserted without waiting, so this check happens
        // before any backend call.
        assertEquals("Email address or Phone number is invalid", Backend.dialogMessage());

        ((EditText) signup.findViewById(R.id.txt_emailphone)).setText("ann@example.com");
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals("Password does not match", Backend.dialogMessage());

        ((EditText) signup.findViewById(R.id.txt_password2)).setText("secret1");
        signup.findViewById(R.id.btn_signup).performClick();
        // The backend must hold the new user before the success dialog is awaited; both arrive
        // asynchronously, hence until rather than assertEquals.
        Backend.until(() -> backend.userByProfile("ann@example.com") != null);
        Backend.until(() -> "Your account has been created. Please sign in.".equals(Backend.dialogMessage()));
        Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button of the success dialog closes the sign-up screen.
        assertTrue(signup.isFinishing());

        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.txt_emailphone)).setText("ann@example.com");
        ((EditText) signin.findViewById(R.id.txt_password)).setText("wrong1");
        ((Button) signin.findViewById(R.id.btn_signin)).performClick();
        // A known address with the wrong password is refused only once the backend has answered,
        // so the dialog is awaited.
        Backend.until(() -> "Invalid user account or password".equals(Backend.dialogMessage()));

        ((EditText) signin.findViewById(R.id.txt_emailphone)).setText("ann@example.com");
        ((EditText) signin.findViewById(R.id.txt_password)).setText("secret1");
        ((Button) signin.findViewById(R.id.btn_signin)).performClick();
        // Polling with peekNextStartedActivity leaves the intent in place, so
        // getNextStartedActivity on the next line still returns it.
        Backend.until(() -> shadowOf(signin).peekNextStartedActivity() != null);
        Intent next = shadowOf(signin).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        DorviRaApplication app = (DorviRaApplication) RuntimeEnvironment.getApplication();
        assertEquals(backend.userByProfile("ann@example.com").id, app.appInfo.getUserId());
        // The current user's JID is "user" followed by the backend id, so an id of 7 gives
        // "user7".
        assertEquals("user" + app.appInfo.getUserId(), app.appInfo.getCurrentUser().strUserJid);
    }

    private static DorviRaApplication app() {
        return (DorviRaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a new sign-in screen, types both fields and clicks without waiting; each caller
     * awaits whatever the backend returns.
     */
    private static SigninActivity signIn(String profile, String password) {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.txt_emailphone)).setText(profile);
        ((EditText) signin.findViewById(R.id.txt_password)).setText(password);
        signin.findViewById(R.id.btn_signin).performClick();
        return signin;
    }

    @Test
    public void invalidAddressAndUnverifiedProfileAreRefused() throws Exception {
        signIn("not-an-address", "secret1");
        // The sign-in screen spells this message with a lowercase "phone", unlike the sign-up and
        // forgot-password screens; it too is shown before any backend call.
        assertEquals("Email address or phone number is invalid", Backend.dialogMessage());

        int ann = backend.createUser("Ann Lee", "ann@example.com", "secret1").id;
        // Adds a phone number to Ann's account through the app's own API service, run
        // synchronously with execute() and never verified; that number is then used to sign in.
        app().apiService.getSettingAccountAddEmailphoneCall(ann, "+4420123456", 2).execute();
        signIn("+4420123456", "secret1");
        // Signing in with the unverified number ends in an AlertDialog rather than a Home intent,
        // and its negative button is the one that leads to the verification-code message.
        Backend.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Backend.tapDialogButton(AlertDialog.BUTTON_NEGATIVE);
        Backend.until(() -> String.valueOf(Backend.dialogMessage()).startsWith("A verification code has been sent"));
    }

    @Test
    public void startingAgainSignsInWithTheStoredUser() throws Exception {
        backend.createUser("Ann Lee", "ann@example.com", "secret1");
        SigninActivity first = signIn("ann@example.com", "secret1");
        // The first sign-in must reach its next activity before the app is started again, so the
        // user is already stored when the splash runs.
        Backend.until(() -> shadowOf(first).getNextStartedActivity() != null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without a passcode, the splash's started intent leads to SigninActivity, which signs in
        // with no input and starts Home.
        SigninActivity again = Robolectric.buildActivity(SigninActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        Backend.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Any dialog shown during the automatic sign-in must be gone by the time Home starts.
        assertTrue("no dialog left over the sign-in screen", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void forgotPassword() throws Exception {
        backend.createUser("Ann Lee", "ann@example.com", "secret1");
        ForgotpwdActivity forgot = Robolectric.buildActivity(ForgotpwdActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.txt_emailphone)).setText("not-an-address");
        forgot.findViewById(R.id.btn_next).performClick();
        assertEquals("Email address or Phone number is invalid", Backend.dialogMessage());

        ((EditText) forgot.findViewById(R.id.txt_emailphone)).setText("ann@example.com");
        forgot.findViewById(R.id.btn_next).performClick();
        Backend.until(() -> "A verification code has been sent to ann@example.com".equals(Backend.dialogMessage()));
        Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void storedPasscodeIsCheckedAtStart() {
        // The passcode is saved before the splash is built, because the splash picks the screens
        // to start while being set up.
        app().appInfo.savePasscode("1234");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a passcode saved the splash starts two activities: the intent taken first opens the
        // lock screen and the one taken second goes to SigninActivity.
        Intent check = shadowOf(splash).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        SettingPasscodeLockActivity lock = Robolectric.buildActivity(SettingPasscodeLockActivity.class, check).setup().get();
        // Pressing up on the lock screen must not close it, so the passcode cannot be skipped.
        shadowOf(lock).clickMenuItem(android.R.id.home);
        assertFalse(lock.isFinishing());
        // Keys 1, 1, 1, 1 give "1111", which differs from the saved "1234", so the title shows the
        // retry message and the screen stays open.
        for (int key : new int[]{R.id.btn_lock_key_1, R.id.btn_lock_key_1, R.id.btn_lock_key_1, R.id.btn_lock_key_1}) lock.findViewById(key).performClick();
        assertEquals("Passcode did not match. Try again.", ((TextView) lock.findViewById(R.id.text_lock_title2)).getText().toString());
        assertFalse(lock.isFinishing());
        // Keys 1, 2, 3, 4 match the saved "1234", so the lock screen finishes.
        for (int key : new int[]{R.id.btn_lock_key_1, R.id.btn_lock_key_2, R.id.btn_lock_key_3, R.id.btn_lock_key_4}) lock.findViewById(key).performClick();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgottenPasscodeSignsOutFromTheKeypad() throws Exception {
        backend.createUser("Ann Lee", "ann@example.com", "secret1");
        // Ann is signed in without the screens so that the backend holds a device for the sign-out
        // to remove.
        Backend.signIn("ann@example.com", "secret1");
        app().appInfo.savePasscode("1234");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SettingPasscodeLockActivity lock = Robolectric.buildActivity(SettingPasscodeLockActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals(SigninActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        lock.findViewById(R.id.btn_lock_signout).performClick();
        assertEquals("Are you sure you want to sign out now?", Backend.dialogMessage());
        Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        Backend.until(() -> shadowOf(lock).peekNextStartedActivity() != null);
        // Confirmed sign-out from the keypad leaves the backend with no devices and clears the
        // saved passcode to an empty string.
        assertTrue(backend.devices().isEmpty());
        assertEquals("", app().appInfo.getPasscode());

        SplashActivity next = Robolectric.buildActivity(SplashActivity.class, shadowOf(lock).getNextStartedActivity()).setup().get();
        assertEquals(SigninActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        // With the passcode cleared, the new splash starts SigninActivity and nothing else, unlike
        // the two starts seen with a passcode.
        assertEquals(null, shadowOf(next).getNextStartedActivity());
    }
}
