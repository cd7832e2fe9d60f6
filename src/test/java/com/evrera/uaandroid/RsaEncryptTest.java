/*
 * Checks the RSAencrypt action on the FingerprintVerification plugin. A fresh 2048-bit key pair is
 * generated, the public half goes to the plugin, and the private half decrypts the single answer.
 * A key that cannot be read must give an error.
 */
package com.evrera.uaandroid;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RsaEncryptTest extends AppTestBase {

    private Call rsaEncrypt(String publicKey, String content) throws Exception {
        JSONObject arg = new JSONObject().put("PublicKey", publicKey).put("content", content);
        // Passes the key and the text as a single argument object {PublicKey, content}.
        return exec("FingerprintVerification", "RSAencrypt", new JSONArray().put(arg).toString());
    }

    @Test
    public void contentComesBackEncryptedForThePrivateKey() throws Exception {
        startApp();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();

        // The key is sent as standard Base64 of the X.509 encoding that getEncoded returns.
        Call call = rsaEncrypt(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()), "车牌 京A12345");
        assertEquals(1, call.results.size());

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // The MIME decoder accepts line breaks in the answer. Decrypting with PKCS#1 v1.5 padding
        // and the private key must give back the original UTF-8 text.
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(call.lastMessage()));
        assertEquals("车牌 京A12345", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void malformedKeyAnswersAnError() throws Exception {
        startApp();
        // A string that is not a usable public key must give an error result.
        assertEquals(PluginResult.Status.ERROR.ordinal(), rsaEncrypt("bm90IGEga2V5", "x").last().getStatus());
    }
}
