// Stand-in for the Melderel store's billing result: success or failure with a message.
package ir.melderel.billingclient.util;

public class IabResult {
    private final boolean success;
    private final String message;

    /**
     * Takes a flag here, while the real class takes a response code.
     */
    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
