package ai.velvalio.app;

import android.os.Bundle;

import ai.velvalio.app.payment.PaymentHandler;

import com.getcapacitor.BridgeActivity;

/**
 * The app's entry: hosts the web page and registers the app's own plugins before the bridge is built.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge, or the bridge never
        // loads them.
        registerPlugin(SmsRetriever.class);
        registerPlugin(PaymentHandler.class);
        super.onCreate(savedInstanceState);
    }
}
