/*
 * Lists billing outcomes, and each one carries a fixed integer code. purchaseError sends that code
 * to native code under the key "errorCode".
 */
package com.ixtenix.talkingtomcamp.billing;

public enum BillingError {
    BILLING_ERROR_CLIENT_INVALID(0),
    BILLING_ERROR_PAYMENT_CANCELLED(1), BILLING_ERROR_PAYMENT_INVALID(2), BILLING_ERROR_PAYMENT_NOT_ALLOWED(3), BILLING_ERROR_PURCHASE_UNKNOWN(4), BILLING_ERROR_PURCHASE_DISABLED(
            5), BILLING_ERROR_PURCHASE_CANCELED(6), BILLING_ERROR_NO_CONNECTION(7), BILLING_ERROR_RESTORE_FAILED(
                    8), BILLING_ERROR_UNKNOWN_PRODUCT(9), BILLING_ERROR_DEVELOPER_ERROR(10), BILLING_ERROR_UNAVAILABLE(
                            11), BILLING_ERROR_ALREADY_OWNED(12), BILLING_ERROR_NOT_OWNED(13), BILLING_ERROR_FAILED(
                                    14), BILLING_ERROR_PENDING(15), BILLING_ERROR_NOT_READY(
                                            16), BILLING_ERROR_SECURITY_FAILED(17), BILLING_RESULT_NO_ERROR(
                                                    18), BILLING_ERROR_MAX(19), BILLING_ERROR_CONSUME_FAILED(
                                                            20), /*end of errors*/;
    /**
     * Each code equals the constant's declaration position, from 0 for CLIENT_INVALID to 20 for
     * CONSUME_FAILED. NO_ERROR is 18 and MAX is 19, and both come before CONSUME_FAILED, so MAX is
     * not the largest code.
     */
    int code;

    BillingError(int code) {
        this.code = code;
    }
}
