/*
 * Runs the subscription purchase screen on Google Play Billing. On create it picks the feature
 * text by Android version, enables or greys out the purchase button from the stored premium flag,
 * and opens a billing connection whose success triggers showProducts to put live prices on the two
 * radio buttons. Clicking purchase maps the checked radio button to a product, queries its details
 * again and launches the billing flow. Purchase results come back to the listener built in
 * setupBillingClient, which passes each one to verifySubPurchase to acknowledge it, restart a
 * running floating widget service and store the premium flag. Every billing call goes through the
 * shared billingClient field, so the client last assigned to it is the one in use.
 */
package app.iggy.panicbutton2FreeVersion;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.iggy.panicbutton2FreeVersion.Common.Common;
import app.iggy.panicbutton2FreeVersion.Service.FloatingWidgetService;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class NewSubsScreenActivity2 extends AppCompatActivity {

    private static final String TAG = "NewSubsScreenActivity2";

    /**
     * Assigned in setupBillingClient and again in checkSubscription; the query, launch and
     * acknowledge calls all read this field, so its current client decides which purchase listener
     * receives results.
     */
    private BillingClient billingClient;

    private List skuList = new ArrayList();
    private List skuListIAP = new ArrayList();

    private TextView txt_features_purchasing_screen;
    private Button btn_purchase;
    private RadioGroup radioGroup;
    private RadioButton radioButtonSelected;
    private RadioButton radioButton1Month;
    private RadioButton radioButton1Year;

    List<ProductDetails> productDetailsList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks its views up with findViewById
        // and would get null otherwise.
        setContentView(R.layout.activity_new_subs_screen);

        init();


        // show what is included in premium version...
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !"S".equals(Build.VERSION.CODENAME)) {
            // Android Version < 12 premium text
            txt_features_purchasing_screen.setText(R.string.features_content);
        } else {
            // Android Version >= 12 premium text
            txt_features_purchasing_screen.setText(R.string.features_content_android_12);
        }

        // Each click reads the radio group at that moment, so the product bought is whichever
        // button is checked when the user taps.
        btn_purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkSelectedRadioBtn();
            }
        });
        //button starts deactivated
        btn_purchase.setEnabled(false);
        // Starts grey to match the disabled state; the premium check below then decides the final
        // state.
        btn_purchase.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.darker_gray));

        // user is already premium user
        if (Common.getBoolFromPref(this, "myPref", Common.is_premium)) {
            // show him the information text if user is a premium user
            Toast.makeText(this,"You are a premium user", Toast.LENGTH_SHORT).show();
            // A stored premium flag keeps the button disabled; the billing client is still set up
            // below so the prices are shown.
            btn_purchase.setEnabled(false);
            btn_purchase.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.darker_gray));

            // Both branches call setupBillingClient, so the connection and the price lookup happen
            // whether or not the user is premium.
            setupBillingClient();
        } else {
            // user is no premium user
            btn_purchase.setEnabled(true);
            btn_purchase.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.colorButton));

            setupBillingClient();
        }
    }

    /**
     * Re-reads the flag on every return to the screen, so a purchase stored by verifySubPurchase
     * greys the button out; this method only ever disables it, never enables it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // user is already premium user
        if (Common.getBoolFromPref(this, "myPref", Common.is_premium)) {
            // show him the information text
            Toast.makeText(this,"You are a premium user", Toast.LENGTH_SHORT).show();
            btn_purchase.setEnabled(false);
            btn_purchase.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.darker_gray));
        }
    }

    /**
     * Asks Play for the user's existing subscriptions and syncs the stored premium flag and the
     * button to the answer. The client built here has an empty purchase listener and replaces the
     * one in billingClient, so verifySubPurchase is reached only through the client from
     * setupBillingClient.
     */
    void checkSubscription() {
        // checks user subscriptions (when records can be fetched from playstore)
        BillingClient finalBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {})
                .build();

        this.billingClient = finalBillingClient;
        finalBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The purchase query is only sent once setup reports OK; any other setup
                    // result leaves the flag and button untouched.
                    finalBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS).build(),
                            (callbackBillingResult, callbackList) -> {
                                // A failed query changes nothing, so the flag keeps its previous
                                // value.
                                if (callbackBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    /*
                                     * HERE: logic if the user bought a subscription
                                     */
                                    Log.d("testOffer", callbackList.size() + " size");
                                    // Only a PURCHASED state counts; for example a list holding
                                    // one PENDING and one PURCHASED entry gives true, while a list
                                    // holding only a PENDING entry gives false.
                                    boolean hasPurchasedSubscription = false;
                                    for (Purchase purchase : callbackList) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            hasPurchasedSubscription = true;
                                            break;
                                        }
                                    }
                                    // The flag is set to true or false here to match Play's
                                    // record, while verifySubPurchase only ever sets it to true.
                                    if (hasPurchasedSubscription) {
                                        Log.d(TAG, "onBillingSetupFinished: premium...");
                                        btn_purchase.setEnabled(false);
                                        btn_purchase.setBackgroundTintList(ContextCompat.getColorStateList(NewSubsScreenActivity2.this, android.R.color.darker_gray));
                                        Common.setBoolInPref(NewSubsScreenActivity2.this, "myPref", Common.is_premium, true);

                                        // Index used only for the log lines; i = ++i leaves i one
                                        // higher each pass, giving 0, 1, 2 for three purchases.
                                        int i = 0;

                                        for (Purchase purchase : callbackList) {
                                            Log.d("testOffer", "orderId " + purchase.getOrderId());
                                            Log.d("testOffer", " index" + i);
                                            i = ++i;
                                        }
                                    } else {
                                        btn_purchase.setEnabled(true);
                                        btn_purchase.setBackgroundTintList(ContextCompat.getColorStateList(NewSubsScreenActivity2.this, R.color.colorButton));
                                        Log.d(TAG, "onBillingSetupFinished: NOT premium...");
                                        Common.setBoolInPref(NewSubsScreenActivity2.this, "myPref", Common.is_premium, false);
                                    }
                                }
                            });
                }
            }

            // This connection is not retried after a disconnect, unlike the one in
            // establishConnection.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The two radio button ids bound here are the same ids the switch in checkSelectedRadioBtn
     * matches.
     */
    private void init() {
        txt_features_purchasing_screen = findViewById(R.id.txt_features_purchasing_screen);
        btn_purchase = findViewById(R.id.btn_purchase);
        radioGroup = findViewById(R.id.radioGroupSubs);
        radioButton1Month = findViewById(R.id.radio_btn_1_month);
        radioButton1Year = findViewById(R.id.radio_btn_1_year);
    }

    /**
     * Expects a radio button to be checked, since the view looked up for the checked id is used
     * directly.
     */
    private void checkSelectedRadioBtn() {
        int radioId = radioGroup.getCheckedRadioButtonId();

        radioButtonSelected = findViewById(radioId);

        // Only the two known ids start a purchase; any other id falls through and nothing happens.
        switch (radioButtonSelected.getId()) {
            case R.id.radio_btn_1_month:
                purchaseOneMonth();
                break;
            case R.id.radio_btn_1_year:
                purchaseOneYear();
                break;
        }
    }

    /**
     * The listener set here receives the result of every billing flow launched through this
     * client, so purchases made on this screen reach verifySubPurchase.
     */
    private void setupBillingClient() {
        //initializing the BillingClient and starting the service connection
        this.billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((billingResult, list) -> {
            // Results that are not OK, or that carry a null list, are ignored, so a cancelled or
            // failed flow changes no state.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    Log.d(TAG, "setupBillingClient: callback for acknowledging purchases gets called..");
                    verifySubPurchase(purchase);
                }
            }
        }).build();

        // The connection starts as soon as the client is built; prices appear only after it
        // reports OK.
        establishConnection();
    }

    /**
     * Connects billingClient and shows the prices once the connection is ready.
     */
    void establishConnection() {
        //if the connection wasn't successful it will be tried to reconnect
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If setup does not return OK, showProducts is not called and the radio buttons
                // keep their layout text.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    showProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect starts a new connection at once, with no delay and no limit on
                // attempts.
                establishConnection();
            }
        });
    }

    /*
     * One Month SUBSCRIPTION
     */
    private void purchaseOneMonth() {
        //initiating the purchase flow of the monthly subscription
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Common.sku_one_month)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Common.sku_one_year)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        // Both products are queried although only the monthly one is used; the callback below
        // picks it out by id.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // Launches the flow for the monthly product only; if Play returns no entry for that id,
        // nothing happens.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            for (ProductDetails productDetails : productDetailsList) {
                // get subscription info
                if (productDetails.getProductId().equals(Common.sku_one_month)) {
                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();

                    // launch purchase flow
                    launchPurchaseFlow(productDetails);
                }
            }
        });
    }

    /*
     * One Year SUBSCRIPTION
     */
    private void purchaseOneYear() {

        //initiating the purchase flow of the yearly subscription
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Common.sku_one_month)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Common.sku_one_year)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        // Same query as in purchaseOneMonth; here the callback selects the yearly product.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // Launches the flow for the yearly product only; if Play returns no entry for that id,
        // nothing happens.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            for (ProductDetails productDetails : productDetailsList) {
                // get subscription info
                if (productDetails.getProductId().equals(Common.sku_one_year)) {
                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();

                    // launch purchase flow
                    launchPurchaseFlow(productDetails);
                }
            }
        });
    }

    /**
     * Puts a price on each radio button. The price is read from the first offer of the product and
     * the first pricing phase of that offer, and is appended to the label string for that plan.
     */
    void showProducts() {
        //show the subscription prices on the radio buttons

        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Common.sku_one_month)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(Common.sku_one_year)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    // Each product is matched to its button by id; a product missing from the
                    // result leaves its button's text unchanged.
                    for (ProductDetails productDetails : productDetailsList) {
                        // get subscriptions
                        // Month Subscription
                        if (productDetails.getProductId().equals(Common.sku_one_month)) {
                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();

                            // Retrieve a value for "formattedPrice" from PricingPhaseList
                            radioButton1Month.setText(getString(R.string.one_month_subs_price) +
                                    productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
                                            .getPricingPhaseList().get(0).getFormattedPrice());
                        }
                        // Year Subscription
                        if (productDetails.getProductId().equals(Common.sku_one_year)) {
                            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();

                            // Retrieve a value for "formattedPrice" from PricingPhaseList
                            radioButton1Year.setText(getString(R.string.one_year_subs_price) +
                                    productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases()
                                            .getPricingPhaseList().get(0).getFormattedPrice());
                        }
                    }
                }
        );
    }

    /**
     * Always buys the first offer of the product, so that product needs at least one subscription
     * offer. The returned result is not read; the outcome arrives at the purchase listener of
     * billingClient.
     */
    void launchPurchaseFlow(ProductDetails productDetails) {
        //launching the purchase flow of the subscription.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                // For One-time products, "setOfferToken" method shouldn't be called.
                                // For subscriptions, to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Finishes a completed purchase: asks Play to acknowledge it, then updates the screen, the
     * widget service and the stored flag.
     */
    void verifySubPurchase(Purchase purchases) {
        Log.d(TAG, "verifySubPurchase: starts");
        // Pending purchases leave early, so the premium flag is only set for a completed purchase.
        if (purchases.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "verifySubPurchase: purchase is not completed yet");
            return;
        }
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchases.getPurchaseToken())
                        .build();

        // The acknowledge callback only logs; the toast, button and flag changes below run right
        // after the request is sent, without waiting for its result.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingAcknowledgeResult -> {
            if (billingAcknowledgeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "verifySubPurchase: Purchase was acknowledged!!!");
            }
        });
        Toast.makeText(NewSubsScreenActivity2.this, "Purchase Acknowledged", Toast.LENGTH_SHORT).show();
        btn_purchase.setEnabled(false);
        btn_purchase.setBackgroundTintList(ContextCompat.getColorStateList(this, android.R.color.darker_gray));

        // A running widget service is restarted here; the premium flag is written to preferences
        // just after.
        if (isMyServiceRunning(FloatingWidgetService.class)) {
            resetActiveService();
        }

        Common.setBoolInPref(this, "myPref", Common.is_premium, true);

        Log.d(TAG, "Purchase Time: " + purchases.getPurchaseTime());
        Log.d(TAG, "Purchase OrderID: " + purchases.getOrderId());
    }

    /**
     * resets active service (used when the service runs while the user buys a subscription)
     */
    private void resetActiveService() {
        // Returns at once when the service is not running, so this method can only restart the
        // service and never starts it fresh.
        if (!isMyServiceRunning(FloatingWidgetService.class))
            return;

        // Stops the running instance first so that the start below creates a new one.
        Intent stopService = new Intent(this, FloatingWidgetService.class);
        this.stopService(stopService);

        // API 26+ - Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 (API 26) a background start must go through startForegroundService,
            // and the service then has to call startForeground within the system time limit.
            startForegroundService(new Intent(this, FloatingWidgetService.class));
        } else {
            // API 26- Not Oreo
            Intent startServiceIntent = new Intent(this,
                    FloatingWidgetService.class);
            startService(startServiceIntent);
        }
    }

    /**
     * Reports whether a service of this class is currently running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 8 this call only lists the app's own services, which covers the check for
        // the app's own service classes.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public Boolean getBoolFromPref(Context context, String myPrefName, String key) {
        // Mode 0 is MODE_PRIVATE; the read returns false when the key has never been written.
        SharedPreferences prefs = context.getSharedPreferences(myPrefName, 0);
        return prefs.getBoolean(key, false);
    }

    /**
     * Writes a boolean into the named preferences file.
     */
    public void setBoolInPref(Context context, String myPrefName, String key, Boolean status) {
        SharedPreferences prefs = context.getSharedPreferences(myPrefName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, status);
        // commit writes to disk synchronously before returning, so a read made right after sees
        // the new value.
        editor.commit();
    }
}
