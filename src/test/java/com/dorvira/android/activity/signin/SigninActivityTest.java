package com.dorvira.android.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.activity.main.HomeActivity;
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
    private BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void signUpThenSignInWithWrongAndRightPassword() throws Exception {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.txt_firstname)).setText("Ann Lee");
        ((EditText) signup.findViewById(R.id.txt_emailphone)).setText("ann@example.com");
        ((EditText) signup.findViewById(R.id.txt_password)).setText("secret1");
        ((EditText) signup.findViewById(R.id.txt_password2)).setText("secret2");
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals("Password does not match", dialogMessage());

        ((EditText) signup.findViewById(R.id.txt_password2)).setText("secret1");
        signup.findViewById(R.id.btn_signup).performClick();
        Backend.until(() -> backend.userByProfile("ann@example.com") != null);
        Backend.until(() -> dialogMessage() != null && dialogMessage().contains("created"));

        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.txt_emailphone)).setText("ann@example.com");
        ((EditText) signin.findViewById(R.id.txt_password)).setText("wrong1");
        ((Button) signin.findViewById(R.id.btn_signin)).performClick();
        Backend.until(() -> "Invalid user account or password".equals(dialogMessage()));

        ((EditText) signin.findViewById(R.id.txt_emailphone)).setText("ann@example.com");
        ((EditText) signin.findViewById(R.id.txt_password)).setText("secret1");
        ((Button) signin.findViewById(R.id.btn_signin)).performClick();
        Backend.until(() -> shadowOf(signin).peekNextStartedActivity() != null);
        Intent next = shadowOf(signin).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        DorviRaApplication app = (DorviRaApplication) RuntimeEnvironment.getApplication();
        assertEquals(backend.userByProfile("ann@example.com").id(), app.appInfo.getUserId());
        assertTrue(app.appInfo.getCurrentUser().strUserJid.endsWith("@service.example"));
    }
}
