// Stand-in for Google Play services' SMS Retriever client: starting the consent listener always succeeds;
// the SMS broadcast itself is the device's part.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {
    public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
        // Succeeds at once here, while Play services completes the task later and may fail.
        return new Task<>(null);
    }
}
