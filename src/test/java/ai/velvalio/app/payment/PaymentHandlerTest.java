/*
 * Exercises the PaymentHandler plugin through PageDriver against the in-memory IabHelper. The
 * helper keeps owned and paid products in static fields, so they outlive each test's activity. A
 * purchase succeeds only after setPaid marks the product paid. Each test launches its own
 * MainActivity and destroys it afterwards.
 */
package ai.velvalio.app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.velvalio.app.PageDriver;

import ir.melderel.billingclient.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentHandlerTest {
    private PageDriver page = new PageDriver();

    @After
    public void destroy() {
        // Runs after each test, including the one that replaces page, so that test's second
        // activity is destroyed too.
        page.controller.pause().stop().destroy();
    }

    private JSONObject call(String method, String options) throws Exception {
        return page.call("PaymentHandler", method, options);
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    private JSONObject buyGold() throws Exception {
        IabHelper.setPaid("gold");
        // org.json parses these options, accepting unquoted keys and single-quoted strings.
        return call("initiatePayment", "{skuId: 'gold', extraData: 'order-7'}").getJSONObject("data");
    }

    @Test
    public void checkInventoryListsEveryOwnedPurchase() throws Exception {
        String skus = "{skuList: ['gold', 'silver']}";
        assertEquals(0, call("checkInventory", skus).getJSONObject("data").getJSONArray("purchases").length());

        JSONObject bought = buyGold();
        // The purchase comes back as the store's JSON text, so it is parsed again to read the
        // product id and the extraData sent as developerPayload.
        JSONObject purchase = new JSONObject(bought.getString("purchase"));
        assertEquals("gold", purchase.getString("productId"));
        assertEquals("order-7", purchase.getString("developerPayload"));

        JSONObject owned = call("checkInventory", skus).getJSONObject("data").getJSONArray("purchases").getJSONObject(0);
        // Comparing whole JSON texts checks that inventory returns the same fields and values as
        // the purchase answer.
        assertEquals(bought.toString(), owned.toString());
        // Owned purchases live in static state, so gold is consumed to keep it out of later tests'
        // inventory.
        call("consumePurchase", "{skuId: 'gold'}");
    }

    @Test
    public void unpaidPaymentIsRejected() throws Exception {
        String message = error(call("initiatePayment", "{skuId: 'gold', extraData: 'order-7'}"));
        assertTrue(message, message.startsWith("Payment failed: "));
    }

    @Test
    public void consumeRemovesTheOwnedPurchase() throws Exception {
        buyGold();
        assertEquals("gold", call("consumePurchase", "{skuId: 'gold'}").getJSONObject("data").getString("productId"));
        // A second consume of the same SKU finds nothing owned and must be rejected, naming the
        // SKU.
        assertEquals("Purchase not found for SKU: gold", error(call("consumePurchase", "{skuId: 'gold'}")));
    }

    @Test
    public void missingArgumentsAreRejected() throws Exception {
        assertEquals("SKU ID is required", error(call("initiatePayment", "{}")));
        assertEquals("SKU ID is required", error(call("consumePurchase", "{}")));
        // Only the prefix is fixed, because the rest of the message depends on the failure raised
        // while querying.
        assertTrue(error(call("checkInventory", "{}")).startsWith("Error querying inventory: "));
    }

    @Test
    public void destroyReleasesBillingAndNextStartBuildsAFreshHelper() throws Exception {
        // mHelper is a static field of MelderelHandler, read directly to watch the billing helper
        // across destroy and relaunch.
        IabHelper released = MelderelHandler.mHelper;
        page.controller.pause().stop().destroy();
        assertNull(MelderelHandler.mHelper);

        // A new PageDriver launches a new MainActivity, which must build a different helper that
        // can again answer an inventory query.
        page = new PageDriver();
        assertNotNull(MelderelHandler.mHelper);
        assertNotSame(released, MelderelHandler.mHelper);
        assertNotNull(call("checkInventory", "{skuList: []}").getJSONObject("data"));
    }
}
