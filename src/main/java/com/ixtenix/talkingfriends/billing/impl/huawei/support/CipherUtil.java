package com.ixtenix.talkingfriends.billing.impl.huawei.support;

import android.text.TextUtils;
import android.util.Base64;

import com.ixtenix.funnetworks.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature of Huawei IAP data against the app's public key.
 */
public class CipherUtil {
    private static final String TAG = "CipherUtil";
    private static final String SIGN_ALGORITHM = "SHA256WithRSA";

    /**
     * @param content the signed data
     * @param sign its Base64 signature
     * @param publicKey the Base64 X.509 RSA public key
     * @return true only when the signature is the key's signature of the content
     */
    public static boolean doCheck(String content, String sign, String publicKey) {
        // Empty input never reaches the crypto calls; it counts as a failed check.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign) || TextUtils.isEmpty(publicKey)) {
            Log.e(TAG, "data, signature or public key is empty");
            return false;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The key is decoded again on every call. A malformed Base64 string or key spec throws
            // and ends in the catch below.
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(SIGN_ALGORITHM);
            signature.initVerify(pubKey);
            // The content is checked as UTF-8 bytes, so it must have been signed in that encoding.
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "signature check failed: " + e);
            return false;
        }
    }
}
