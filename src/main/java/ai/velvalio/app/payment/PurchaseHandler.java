package ai.velvalio.app.payment;

import android.content.Context;

import androidx.activity.result.ActivityResultRegistry;

import com.getcapacitor.PluginCall;

/**
 * Thin wrapper that creates a MelderelHandler and starts its setup at once, so billing calls become
 * usable only after setup completes asynchronously.
 */
public class PurchaseHandler {
    MelderelHandler handler;
    public PurchaseHandler(Context activity, ActivityResultRegistry registry){
        this.handler = new MelderelHandler(activity);
        this.handler.setup();
    }

    public void checkInventory(PluginCall call) {
        handler.checkInventory(call);
    }

    public void initiatePayment(PluginCall call){
        handler.initiatePayment(call);
    }

    public void consumePurchase(PluginCall call) {
        handler.consumePurchase(call);
    }

    public void disconnect() {
        if(handler != null) {
            handler.dispose();
            // After disconnect the other methods have no handler left, so any further call throws
            // instead of being rejected.
            handler = null;
        }
    }
}
