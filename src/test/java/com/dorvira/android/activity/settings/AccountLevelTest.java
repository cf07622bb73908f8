/*
 * Robolectric tests of the account-level screen, reached by tapping Home's call item while signed
 * in. Before each test, setUp starts a fresh backend, creates one user, grants audio recording and
 * builds Home as that user; tearDown stops the backend. The tests check that level, balance and
 * last subscription come from the server and refresh on resume, and that no purchase reaches the
 * server while billing is off. They also check that a billing helper swapped onto the application
 * turns paid and failed purchases into server updates or error toasts, and that downgrading
 * returns the level to Free.
 */
package com.dorvira.android.activity.settings;

import static com.dorvira.android.Backend.app;
import static com.dorvira.android.Backend.dialogMessage;
import static com.dorvira.android.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.dorvira.android.Backend;
import com.dorvira.android.R;
import com.dorvira.android.activity.main.HomeActivity;
import com.dorvira.android.application.Constants;
import com.dorvira.android.iab.util.IabHelper;
import com.dorvira.android.iab.util.IabResult;
import com.dorvira.android.iab.util.Purchase;
import com.dorvira.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountLevelTest {
    /**
     * Each field is reassigned in setUp before every test, so no state carries from one test into
     * the next.
     */
    private BackendStandIn backend;
    private BackendStandIn.User ann;
    private HomeActivity home;

    /** Test only: the store's billing answering every purchase as paid, or every one as failed. */
    static class TestStore extends IabHelper {
        /**
         * Decides both the result code and the purchase: true gives an OK result with a Purchase
         * for the requested sku, false gives result code 1 and a null purchase.
         */
        private final boolean pays;

        TestStore(boolean pays) {
            super(app(), "test");
            this.pays = pays;
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
            // The listener runs before launchPurchaseFlow returns, so the click that starts a
            // purchase finishes it in the same call; the failed-purchase toast can therefore be
            // asserted without waiting.
            listener.onIabPurchaseFinished(new IabResult(pays ? BILLING_RESPONSE_RESULT_OK : 1, pays ? "paid" : "cancelled"), pays ? new Purchase(sku) : null);
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
            // Consumption reports success whatever the pays flag is, so a paid purchase is never
            // held up at the consume step.
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "consumed"));
        }
    }

    @Before
    public void setUp() throws Exception {
        // The returned server answers the app's API calls; tests edit its user records directly to
        // act as server-side changes.
        backend = Backend.start();
        ann = backend.createUser("Ann Lee", "ann@example.com", "secret1");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Backend.signIn supplies the intent that opens Home as the signed-in user; setup drives
        // it through create, start and resume.
        home = Robolectric.buildActivity(HomeActivity.class, Backend.signIn("ann@example.com", "secret1")).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The level screen as Home's call item opens it when no talk time is left. */
    private ActivityController<SettingAccountLevelActivity> openFromHome() throws Exception {
        // Moves the main looper two seconds ahead so Home's queued and delayed start-up tasks run
        // before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(home).clickMenuItem(R.id.action_call);
        // The level screen is started asynchronously, so the helper polls; peek leaves the intent
        // queued for getNextStartedActivity below.
        until(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Builds the level screen from the exact intent Home fired, so any extras Home adds reach
        // it.
        return Robolectric.buildActivity(SettingAccountLevelActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void levelAndBalanceComeFromTheServer() throws Exception {
        ActivityController<SettingAccountLevelActivity> level = openFromHome();
        // A newly created user reads as Free with 0.0 minutes on the first load.
        until(() -> "Free".equals(text(level.get(), R.id.text_level)));
        assertEquals("0.0 minutes", text(level.get(), R.id.text_balance));

        // These server-side changes are not shown until the screen loads again; level 1 is
        // expected to read as Pro.
        backend.setDuration(ann.id, 12.5);
        ann.level = 1;
        ann.lastSubscribe = "2026-12-01 10:00:00";
        // Only this pause and resume makes the screen fetch again, so the new values appear after
        // it.
        level.pause().resume();
        until(() -> "Pro".equals(text(level.get(), R.id.text_level)));
        assertEquals("12.5 minutes", text(level.get(), R.id.text_balance));
        // The timestamp string from the server appears unchanged after the label.
        assertEquals("Last subscription: 2026-12-01 10:00:00", text(level.get(), R.id.text_last_subscribe));
    }

    @Test
    public void withoutBillingNothingIsBought() throws Exception {
        SettingAccountLevelActivity level = openFromHome().get();
        // billingServiceEnabled is never switched on in this test; each button must show the same
        // refusal, which is dismissed before the next click.
        for (int button : new int[]{R.id.btn_subscribe_monthly, R.id.btn_buy_credits}) {
            level.findViewById(button).performClick();
            assertEquals("Oops!, It seems billing is not enabled on this device.", dialogMessage());
            Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        }
        // The sum is zero only when neither purchase endpoint was called.
        assertEquals(0, backend.hits("users/subscribeMonthly") + backend.hits("users/topUpFeature"));
    }

    @Test
    public void paidPurchasesAreRecordedAndFailedOnesSaySo() throws Exception {
        SettingAccountLevelActivity level = openFromHome().get();
        // Both are changed on the application object after the screen was built, so the screen
        // must read them when a button is clicked.
        app().billingServiceEnabled = true;
        app().iabHelper = new TestStore(true);

        level.findViewById(R.id.btn_buy_credits).performClick();
        // List position 1 maps to Constants.CREDIT_DURATIONS[1], the duration the server must then
        // hold, compared with a 0.001 tolerance.
        Backend.chooseDialogItem(1);
        until(() -> "Succeeded to buy more credits".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Constants.CREDIT_DURATIONS[1], ann.duration, 0.001);

        level.findViewById(R.id.btn_subscribe_monthly).performClick();
        // The monthly subscription asks for confirmation before the purchase runs.
        Backend.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        until(() -> "Succeeded to upgrade your account".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ann.level);
        until(() -> "Pro".equals(text(level, R.id.text_level)));

        // With a failing helper the listener gets a null purchase, so no top-up call may follow.
        app().iabHelper = new TestStore(false);
        level.findViewById(R.id.btn_buy_credits).performClick();
        Backend.chooseDialogItem(0);
        assertEquals("Failed to buy credits", ShadowToast.getTextOfLatestToast());
        // Still one: only the earlier paid top-up reached the server.
        assertEquals(1, backend.hits("users/topUpFeature"));
    }

    @Test
    public void downgradeReturnsToFree() throws Exception {
        // Set on the server before the screen opens, so the first load already shows Pro and the
        // downgrade acts on a Pro account.
        ann.level = 1;
        SettingAccountLevelActivity level = openFromHome().get();
        until(() -> "Pro".equals(text(level, R.id.text_level)));
        level.findViewById(R.id.btn_downgrade).performClick();
        until(() -> "Free".equals(text(level, R.id.text_level)));
        assertEquals(0, ann.level);
    }
}
