/*
 * Holds one product's details as plain strings, filled through setters and read back through
 * getters; no value is checked or converted, so the price stays the text it was given and any
 * field not set stays null.
 */
package com.ixtenix.talkingtomcamp.billing;

/**
 * A product's name and price for the game (IAP event 37).
 */
public class BillingInfoAvailableData {

    private String productID;
    private String title;
    private String description;
    private String price;
    private String currencyCode;
    /**
     * This field has package access and only a setter below, so code outside the package can write
     * it but not read it.
     */
    String priceMicros;

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setPriceMicros(String priceMicros) {
        this.priceMicros = priceMicros;
    }
}
