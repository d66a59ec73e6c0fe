/*
 * Bridges the Play services SMS User Consent flow to JavaScript and returns the first run of
 * digits from the chosen message. startSmsRetriever starts listening, and only after that succeeds
 * is a broadcast receiver registered that holds the same PluginCall. A SUCCESS broadcast launches
 * the consent screen whose result arrives in smsResult, while TIMEOUT rejects the call. The
 * smsBroadcastReceiver field holds at most one registered receiver, and every exit path clears it.
 */
package ai.velvalio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@CapacitorPlugin(name = "SmsRetriever")
public class SmsRetriever extends Plugin {
    /**
     * Non-null only while a receiver is registered; unregisterSmsBroadcastReceiver resets it to
     * null.
     */
    private BroadcastReceiver smsBroadcastReceiver;
    private static final String TAG = "SMS_RETRIEVER";

    @PluginMethod
    public void startSmsRetriever(PluginCall call) {
        // A null sender argument lets a message from any sender trigger the consent flow.
        Task<Void> task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this.getContext()).startSmsUserConsent(null);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.d(TAG, "Successfully started SMS Retriever");
                // The call is passed on so the later broadcast and the activity result settle this
                // same JavaScript request.
                registerSmsBroadcastReceiver(call);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "Failed to start SMS Retriever", e);
                call.reject("error");
            }
        });
    }

    private void registerSmsBroadcastReceiver(PluginCall call) {
        // A receiver left from an earlier start would also act on the next broadcast.
        unregisterSmsBroadcastReceiver();
        smsBroadcastReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "New broadcast");
                if (com.google.android.gms.auth.api.phone.SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_STATUS);

                    if (status != null) {
                        // Any other status code is not handled here, so the receiver stays
                        // registered.
                        switch(status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                // Unregistering first means a further broadcast cannot open a
                                // second consent screen for the same call.
                                unregisterSmsBroadcastReceiver();
                                // Get consent intent
                                Intent consentIntent = extras.getParcelable(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_CONSENT_INTENT);
                                try {
                                    // "smsResult" must match the name of the @ActivityCallback
                                    // method, which is how Capacitor routes the result back with
                                    // this call.
                                    startActivityForResult(call, consentIntent, "smsResult");
                                } catch (Exception ex) {
                                    // Ignored
                                }
                                break;
                            case CommonStatusCodes.TIMEOUT:
                                // Time out occurred, handle the error.
                                unregisterSmsBroadcastReceiver();
                                call.reject("Timeout");
                                break;
                        }
                    }
                }
            }
        };

        // SEND_PERMISSION limits accepted broadcasts to senders holding Play services' permission,
        // and the receiver is exported because the broadcast comes from outside this app.
        IntentFilter intentFilter = new IntentFilter(com.google.android.gms.auth.api.phone.SmsRetriever.SMS_RETRIEVED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.registerReceiver(getContext(), smsBroadcastReceiver, intentFilter, com.google.android.gms.auth.api.phone.SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    private void unregisterSmsBroadcastReceiver() {
        // The same SDK check as registration, so unregisterReceiver is only called where a
        // receiver could have been registered.
        if (smsBroadcastReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().unregisterReceiver(smsBroadcastReceiver);
        }
        smsBroadcastReceiver = null;
    }

    @ActivityCallback
    protected void smsResult(PluginCall call, ActivityResult result) {
        // Without a saved call there is nothing to resolve.
        if (call == null) {
            return;
        }

        // Missing data and missing extras both resolve with an empty result instead of rejecting,
        // so JavaScript sees no otp key.
        if (result.getData() != null) {
            Intent data = result.getData();
            Bundle extras = data.getExtras();
            if (extras != null) {
                String message = (String)extras.get(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_SMS_MESSAGE);
                String otp = extractOtp(message);
                JSObject ret = new JSObject();
                // otp is null when the message contains no digits.
                ret.put("otp", otp);
                call.resolve(ret);
            } else {
                Log.d(TAG, "No Intent Extras");
                call.resolve();
            }
        } else {
            Log.d(TAG, "ActivityResult Data is null");
            call.resolve();
        }
    }

    private String extractOtp(String message) {
        // Takes the first run of consecutive digits: "Code 482910, valid 10 min" gives "482910",
        // while "Code 12-345" gives only "12".
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(message);

        // Check if the pattern matches any part of the string
        if (matcher.find()) {
            String onlyNumbers = matcher.group(); // Get the first match
            Log.d(TAG, "Extracted OTP");
            return onlyNumbers;
        } else {
            Log.d(TAG, "No OTP found in the message.");
            return null;
        }
    }
}
