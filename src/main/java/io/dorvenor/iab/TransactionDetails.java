package io.dorvenor.iab;

public class TransactionDetails {
    public final String productId;
    public final String purchaseToken;

    public TransactionDetails(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
