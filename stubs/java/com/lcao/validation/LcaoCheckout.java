// Stand-in for the LCAO app signature check: there is no signature to check here, so it fails.
package com.lcao.validation;

public class LcaoCheckout {
    public static boolean a() {
        return false;
    }
}
