/*
 * Runs in-app billing for a Capacitor plugin through one shared Melderel IabHelper. The
 * constructor builds the helper once, and setup starts its asynchronous connection and sets a
 * static flag on success. Each public billing method checks that flag through isServiceReady
 * before calling the helper. Results arrive on listener callbacks built for each call; these check
 * readiness again, then turn the billing result into a resolve or reject on the captured
 * PluginCall. dispose clears the flag and the helper, so the next constructor builds a fresh
 * helper and setup must run again.
 */
package ai.velvalio.app.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import ir.melderel.billingclient.IabHelper;
import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;
import ir.melderel.billingclient.util.Purchase;

import java.util.List;

import org.json.JSONException;

/**
 * Bridges Capacitor plugin calls to the Melderel billing helper. The helper and setup flag are
 * static, so every instance shares one connection, and each call is answered by exactly one
 * resolve or reject.
 */
public class MelderelHandler {
    static String TAG = "PAYMENT";
    /**
     * Static, so a setup finished through any instance makes every instance ready; it stays false
     * until the startSetup callback succeeds, and goes back to false on a failed setup or on
     * dispose.
     */
    static boolean isSetupComplete = false;
    /**
     * Kept per instance and cast to Activity when a purchase flow starts, while the shared helper
     * keeps whatever context it was built with.
     */
    Context activity;
    static IabHelper mHelper;
    public MelderelHandler(Context activity){
        this.activity = activity;
        // Builds the helper only for the first instance, or the first one after dispose; later
        // instances reuse it, so their own context is never handed to the helper.
        if(mHelper == null) {
            final String key = "YOUR_MELDEREL_PUBLIC_KEY";
            mHelper = new IabHelper(this.activity, key);
            mHelper.enableDebugLogging(true);
        }
    }

    public void setup() {
        Log.i(TAG, "start setup");

        if (mHelper == null) {
            Log.e(TAG, "mHelper is null, cannot setup");
            return;
        }

        // Setup is asynchronous: this returns at once, and billing calls made before the callback
        // runs are rejected as not ready rather than queued.
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                Log.e(TAG, "Iab Setup was not successful: " + result.getMessage());
                isSetupComplete = false;
                return;
            }
            Log.i(TAG, "Iab setup successful");
            isSetupComplete = true;
        });
    }

    /**
     * Both checks are needed: the helper exists before setup finishes, and after dispose the flag
     * is false and the helper is null.
     */
    private boolean isServiceReady() {
        if (mHelper == null) {
            Log.e(TAG, "IabHelper is null");
            return false;
        }
        if (!isSetupComplete) {
            Log.e(TAG, "Setup is not complete yet");
            return false;
        }
        return true;
    }

    public void checkInventory(PluginCall call) {
        if (!isServiceReady()) {
            call.reject("Billing service is not ready. Please try again later.");
            return;
        }

        // A missing skuList, or one whose entries toList cannot convert, throws inside the try
        // below and becomes a reject instead of a crash.
        JSArray skuList = call.getArray("skuList");
        Log.i(TAG, "checking query inventory: " + skuList);

        try {
            // The call is answered later by the listener, not here; the catch only handles a
            // failure thrown while starting the query.
            mHelper.queryInventoryAsync(true, skuList.toList(), getQueryInventoryListener(call));
        } catch (Exception e) {
            Log.e(TAG, "Error querying inventory: " + e.getMessage());
            call.reject("Error querying inventory: " + e.getMessage());
        }
    }

    public void initiatePayment(PluginCall call) {
        if (!isServiceReady()) {
            call.reject("Billing service is not ready. Please try again later.");
            return;
        }

        String skuId = call.getString("skuId");
        // extraData is optional and is passed on as null when absent; only skuId is required.
        String extraData = call.getString("extraData");

        if (skuId == null) {
            call.reject("SKU ID is required");
            return;
        }
        try {
            // The stored context must be an Activity; any other context throws ClassCastException,
            // which the catch turns into a reject.
            mHelper.launchPurchaseFlow((Activity) activity, skuId, getPurchaseFinishedListener(call), extraData);
        } catch (Exception e) {
            Log.e(TAG, "Error launching purchase flow: " + e.getMessage());
            call.reject("Error launching purchase flow: " + e.getMessage());
        }
    }

    public void consumePurchase(final PluginCall call) {
        if (!isServiceReady()) {
            call.reject("Billing service is not ready. Please try again later.");
            return;
        }

        final String skuId = call.getString("skuId");
        if (skuId == null) {
            call.reject("SKU ID is required");
            return;
        }

        try {
            // Consuming needs the Purchase object, not just the SKU, so the inventory is queried
            // first and the consume is chained from its callback.
            mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Rechecked because dispose may run while the query is still pending.
                    if (!isServiceReady()) {
                        call.reject("Billing service is no longer ready");
                        return;
                    }

                    if (result.isFailure()) {
                        Log.e(TAG, "Failed to query inventory: " + result);
                        call.reject("Failed to query inventory: " + result.getMessage());
                        return;
                    }

                    // Only an owned purchase for this SKU can be consumed; a SKU that is not owned
                    // gives null, and the call is rejected without consuming anything.
                    Purchase purchase = inventory.getPurchase(skuId);
                    if (purchase == null) {
                        call.reject("Purchase not found for SKU: " + skuId);
                        return;
                    }

                    Log.i(TAG, "Query inventory purchase: " + purchase.getOriginalJson());
                    // The call is handed on to the consume listener, which answers it.
                    mHelper.consumeAsync(purchase, getConsumeListener(call));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error consuming purchase: " + e.getMessage());
            call.reject("Error consuming purchase: " + e.getMessage());
        }
    }

    private IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener(final PluginCall call) {
        return new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                // Each check rejects and returns, so the call gets exactly one answer; readiness
                // is tested first because dispose may have run during the purchase flow.
                if (!isServiceReady()) {
                    call.reject("Billing service is no longer ready");
                    return;
                }

                if (result == null) {
                    call.reject("Purchase result is null");
                    return;
                }

                if (result.isFailure()) {
                    Log.e(TAG, "Payment failed: " + result.getMessage());
                    call.reject("Payment failed: " + result.getMessage());
                    return;
                }

                if (purchase == null) {
                    call.reject("Purchase is null");
                    return;
                }

                JSObject jsonResult = new JSObject();
                // The purchase is sent as its original JSON string beside its signature, unparsed,
                // so the text the signature covers reaches JavaScript unchanged.
                jsonResult.put("purchase", purchase.getOriginalJson());
                jsonResult.put("signature", purchase.getSignature());
                call.resolve(jsonResult);
                Log.d(TAG, "Purchase successful.");
            }
        };
    }

    private IabHelper.QueryInventoryFinishedListener getQueryInventoryListener(final PluginCall call) {
        return new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                Log.d(TAG, "Query inventory finished.");

                if (!isServiceReady()) {
                    call.reject("Billing service is no longer ready");
                    return;
                }

                if (result.isFailure()) {
                    Log.e(TAG, "Query inventory failed: " + result.getMessage());
                    call.reject("Query inventory failed: " + result.getMessage());
                    return;
                }

                if (inventory == null) {
                    call.reject("Inventory is null");
                    return;
                }

                List<Purchase> purchases = inventory.getAllPurchases();
                JSObject jsonResult = new JSObject();
                JSArray purchasesArray = new JSArray();

                // A null list and null entries are skipped, so an inventory with no purchases
                // still resolves with an empty purchases array; two owned items give purchases
                // holding two objects, each with purchase and signature.
                if(purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase != null) {
                            JSObject purchaseObj = new JSObject();
                            purchaseObj.put("purchase", purchase.getOriginalJson());
                            purchaseObj.put("signature", purchase.getSignature());
                            purchasesArray.put(purchaseObj);
                        }
                    }
                }
                jsonResult.put("purchases", purchasesArray);
                call.resolve(jsonResult);
                Log.d(TAG, "Initial inventory query finished");
            }
        };
    }

    private IabHelper.OnConsumeFinishedListener getConsumeListener(final PluginCall call) {
        return new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                if (!isServiceReady()) {
                    call.reject("Billing service is no longer ready");
                    return;
                }

                if (result == null) {
                    call.reject("Consumption result is null");
                    return;
                }

                if (result.isSuccess()) {
                    if (purchase != null) {
                        try {
                            // Unlike the purchase and inventory listeners, this resolves with the
                            // purchase JSON parsed into an object and no signature; text that is
                            // not valid JSON is rejected instead.
                            JSObject jsonResult = new JSObject(purchase.getOriginalJson());
                            call.resolve(jsonResult);
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing purchase JSON: " + e.getMessage());
                            call.reject("Error parsing purchase data");
                        }
                    } else {
                        call.reject("Purchase is null");
                    }
                } else {
                    Log.e(TAG, "Purchase consumption failed: " + result.getMessage());
                    call.reject("Purchase consumption failed: " + result.getMessage());
                }
                Log.d(TAG, "End consumption flow.");
            }
        };
    }

    /**
     * Clears the flag before releasing the helper so callbacks still pending reject instead of
     * using it. The helper is nulled in finally, so a failing dispose still lets the next
     * MelderelHandler rebuild it.
     */
    public void dispose() {
        Log.i(TAG, "Disposing MelderelHandler");
        isSetupComplete = false;
        if (mHelper != null) {
            try {
                mHelper.dispose();
                Log.i(TAG, "IabHelper disposed successfully");
            } catch (Exception e) {
                Log.e(TAG, "Error disposing IabHelper: " + e.getMessage());
            } finally {
                mHelper = null;
            }
        }
    }
}
