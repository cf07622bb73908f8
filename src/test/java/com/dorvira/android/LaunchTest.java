/*
 * Checks the app's first screens under Robolectric. The manifest's launcher entry must resolve to
 * SplashActivity. The intent the splash starts is fed into SigninActivity, whose sign-in button is
 * then followed as its fields are filled.
 */
package com.dorvira.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;

import com.dorvira.android.activity.signin.SigninActivity;
import com.dorvira.android.activity.signin.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherLeadsToSignInScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dorvira.android");
        // MATCH_ALL makes the query include the activity whatever its enabled state;
        // resolveActivity gives null when nothing matches, so a missing launcher entry throws on
        // the next line.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, PackageManager.MATCH_ALL);
        ActivityInfo info = launcher.activityInfo;
        assertEquals(SplashActivity.class.getName(), info.name);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must start its next screen during setup(); if it starts nothing, next is null
        // and the line after throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());

        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, next).setup().get();
        EditText emailphone = signin.findViewById(R.id.txt_emailphone);
        EditText password = signin.findViewById(R.id.txt_password);
        Button signinButton = signin.findViewById(R.id.btn_signin);
        // The button turns on only when both fields hold text: the email alone leaves it off.
        assertFalse(signinButton.isEnabled());
        emailphone.setText("ann@example.com");
        assertFalse(signinButton.isEnabled());
        password.setText("secret1");
        assertTrue(signinButton.isEnabled());
        assertTrue(signin.findViewById(R.id.text_signup).isShown());
        assertTrue(signin.findViewById(R.id.text_forgotpwd).isShown());
    }
}
