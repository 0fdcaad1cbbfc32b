/*
 * Holds one purchase receipt as plain strings with no checks or conversion; every field stays null
 * until it is set.
 */
package com.ixtenix.talkingtomcamp.billing;

/**
 * A paid purchase's receipt for the game (IAP event 38).
 */
public class BillingReceiptAvailableData {

    private String productId;
    private String transactionID;
    /**
     * The date is stored as text, in whatever form the setter receives.
     */
    private String date;
    private String purchaseToken;
    String purchaseStatus;
    /**
     * The signature and jSON fields have package access and only getters here, so code outside the
     * package can read them but not write them; they stay null unless code in this package assigns
     * them.
     */
    String signature;
    String jSON;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseStatus() {
        return purchaseStatus;
    }

    public void setPurchaseStatus(String purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

    public String getSignature() {
        return signature;
    }

    public String getjSON() {
        return jSON;
    }
}
