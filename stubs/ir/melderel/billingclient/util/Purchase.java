// Stand-in for the Melderel store's purchase: its JSON as the store sent it and the signature of that JSON.
package ir.melderel.billingclient.util;

public class Purchase {
    private final String originalJson;
    private final String signature;

    /**
     * The JSON is kept unparsed here, while the real class reads its fields from it.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
