/*
 * Checks the subscription screen against the premium flag stored in "myPref". A free user's
 * purchase button is enabled, and only a completed purchase passed to verifySubPurchase sets the
 * flag and disables the button. A premium user finds the button disabled and gets a toast, and
 * opening the main screen leaves a stored flag as it was.
 */
package app.iggy.panicbutton2FreeVersion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.iggy.panicbutton2FreeVersion.Common.Common;

public class SubscriptionTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean premium() {
        return Common.getBoolFromPref(app, "myPref", Common.is_premium);
    }

    private static Purchase purchase(int state) throws Exception {
        // Builds a purchase of the one-month product from JSON, with the given state in
        // purchaseState; the constructor parses the JSON, which is why this declares throws
        // Exception.
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + Common.sku_one_month
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token\"}", "sig");
    }

    @Test
    public void freeUserCanBuyAndOnlyACompletedPurchaseMakesHimPremium() throws Exception {
        NewSubsScreenActivity2 screen = Robolectric.setupActivity(NewSubsScreenActivity2.class);
        shadowOf(getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.btn_purchase).isEnabled());
        screen.findViewById(R.id.btn_purchase).performClick(); // no store: nothing is bought
        shadowOf(getMainLooper()).idle();
        assertFalse(premium());

        // Purchases are handed straight to verifySubPurchase, the pending one first, so a flag set
        // before completion would fail here.
        screen.verifySubPurchase(purchase(4)); // pending
        assertFalse(premium());
        screen.verifySubPurchase(purchase(1)); // purchased
        assertTrue(premium());
        assertFalse(screen.findViewById(R.id.btn_purchase).isEnabled());
    }

    @Test
    public void premiumUserCannotBuyAgain() {
        // The flag is stored before the activity is built, so its start-up already sees a premium
        // user.
        Common.setBoolInPref(app, "myPref", Common.is_premium, true);
        NewSubsScreenActivity2 screen = Robolectric.setupActivity(NewSubsScreenActivity2.class);
        assertFalse(screen.findViewById(R.id.btn_purchase).isEnabled());
        assertEquals("You are a premium user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unavailableStoreLeavesTheStoredFlagAlone() {
        // Stored first so the check below shows whether the main screen's start-up changed it.
        Common.setBoolInPref(app, "myPref", Common.is_premium, true);
        Robolectric.setupActivity(MainActivityWithNavDrawer.class);
        // Runs all work posted during start-up before reading the flag, so a late reset would be
        // caught.
        shadowOf(getMainLooper()).idle();
        assertTrue(premium());
    }
}
