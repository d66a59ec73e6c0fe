/*
 * Exposes billing to JavaScript as the PaymentHandler plugin: load builds a PurchaseHandler, which
 * starts billing setup at once, and each plugin method forwards its call unchanged so the handler
 * answers it later. On destroy the handler disconnects, releasing the shared billing helper.
 */
package ai.velvalio.app.payment;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PaymentHandler")
public class PaymentHandler extends Plugin {
    PurchaseHandler handler;
    @Override
    public void load() {
        handler = new PurchaseHandler(getContext(), getBridge().getActivity().getActivityResultRegistry());
    }

    @PluginMethod
    public void checkInventory(PluginCall call) {
        handler.checkInventory(call);
    }

    @PluginMethod
    public void initiatePayment(PluginCall call) {
        handler.initiatePayment(call);
    }

    @PluginMethod
    public void consumePurchase(PluginCall call) {
        handler.consumePurchase(call);
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        handler.disconnect();
    }
}
