/*
 * Drives the SmsRetriever plugin as a device would. The page starts the retriever, and the test
 * plays the broadcast Play services sends on an SMS or a timeout. It then answers the consent
 * screen the plugin started for result and reads the plugin's answer back through PageDriver.
 */
package ai.velvalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverTest {
    /**
     * JUnit makes a new instance for each test, so each case launches its own MainActivity.
     */
    private final PageDriver page = new PageDriver();

    /** Starts the retriever and plays Play services' broadcast with the given status. */
    private String receiveSms(int statusCode) throws Exception {
        String callbackId = page.post("SmsRetriever", "startSmsRetriever", "{}");
        Intent broadcast = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent"));
        page.controller.get().sendBroadcast(broadcast, SmsRetriever.SEND_PERMISSION);
        // Idling the main looper delivers the broadcast before the caller looks for a started
        // activity or an answer.
        shadowOf(Looper.getMainLooper()).idle();
        return callbackId;
    }

    /** Answers the consent screen the plugin launched. */
    private JSONObject answerConsent(String callbackId, int resultCode, Intent data) throws Exception {
        ShadowActivity activity = shadowOf(page.controller.get());
        // Throws a NullPointerException if the plugin started no activity for result.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
        return page.answer(callbackId);
    }

    @Test
    public void approvedMessageGivesItsFirstDigitRun() throws Exception {
        String callbackId = receiveSms(CommonStatusCodes.SUCCESS);
        Intent message = new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Code 4821, valid 5 min");
        JSONObject answer = answerConsent(callbackId, Activity.RESULT_OK, message);
        // In "Code 4821, valid 5 min" the first digit run is 4821; the later 5 is not taken.
        assertEquals("4821", answer.getJSONObject("data").getString("otp"));
    }

    @Test
    public void declinedConsentResolvesWithoutOtp() throws Exception {
        JSONObject answer = answerConsent(receiveSms(CommonStatusCodes.SUCCESS), Activity.RESULT_CANCELED, null);
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.toString().contains("otp"));
    }

    @Test
    public void timeoutRejects() throws Exception {
        // No consent is answered here: the timeout status alone must reject the call.
        JSONObject answer = page.answer(receiveSms(CommonStatusCodes.TIMEOUT));
        assertEquals("Timeout", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void restartAndTimeoutLeaveNoReceiver() throws Exception {
        // This first start is never answered. After the second start in receiveSms and its
        // timeout, no receiver for the SMS action may remain registered on the application.
        page.post("SmsRetriever", "startSmsRetriever", "{}");
        receiveSms(CommonStatusCodes.TIMEOUT);
        assertTrue(shadowOf(page.controller.get().getApplication())
                .getReceiversForIntent(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)).isEmpty());
    }
}
