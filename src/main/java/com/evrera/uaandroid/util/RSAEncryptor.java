/*
 * Encrypts text with an RSA public key and returns the result as Base64. loadPublicKey must be
 * called first: it parses Base64 X.509 key text into publicKey. encryptWithBase64 then encrypts
 * the UTF-8 bytes with PKCS#1 v1.5 padding.
 */
package com.evrera.uaandroid.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密
 */
public class RSAEncryptor {
    private PublicKey publicKey;

    /**
     * @param publicKeyStr X.509编码公钥的Base64文本
     */
    public void loadPublicKey(String publicKeyStr) throws Exception {
        byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(buffer));
    }

    public String encryptWithBase64(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // A single doFinal means the plaintext must fit in one RSA block. For a 2048-bit key that
        // is at most 245 bytes, which is 256 minus 11 bytes of padding.
        byte[] output = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 output on one line, with no newlines.
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }
}
