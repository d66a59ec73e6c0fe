// Stand-in for the Melderel store's billing client (not served here): the store's service kept in memory and
// shared by every helper in the process. Purchases are unpaid unless a test's own call to setPaid allows one.
package ir.melderel.billingclient;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import ir.melderel.billingclient.util.IabResult;
import ir.melderel.billingclient.util.Inventory;
import ir.melderel.billingclient.util.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();

    private boolean connected;

    /**
     * The context and public key are ignored; an IabHelper keeps the key to verify purchase
     * signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store takes the next payment for this product. */
    public static void setPaid(String sku) {
        paid.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        connected = true;
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        checkConnected();
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory(new LinkedHashMap<>(owned)));
    }

    /**
     * No store screen is launched; success depends only on an earlier setPaid for the SKU, and
     * each setPaid allows one purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener, String extraData)
            throws JSONException, NoSuchAlgorithmException {
        checkConnected();
        if (!paid.remove(sku)) {
            listener.onIabPurchaseFinished(new IabResult(false, "Product was not paid: " + sku), null);
            return;
        }
        String json = new JSONObject()
                .put("productId", sku)
                .put("developerPayload", extraData)
                .put("purchaseToken", UUID.randomUUID().toString())
                .toString();
        // The signature is a SHA-256 digest of the JSON, not signed with the store's key, so it
        // cannot be checked against the public key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
        Purchase purchase = new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        owned.put(sku, purchase);
        listener.onIabPurchaseFinished(new IabResult(true, "Purchase successful."), purchase);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkConnected();
        boolean consumed = owned.values().remove(purchase);
        listener.onConsumeFinished(purchase, new IabResult(consumed, consumed ? "Successful consume." : "Item not owned."));
    }

    public void dispose() {
        connected = false;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Billing service is not connected.");
        }
    }
}
