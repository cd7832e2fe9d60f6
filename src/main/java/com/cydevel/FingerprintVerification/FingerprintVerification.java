package com.cydevel.FingerprintVerification;

import com.evrera.uaandroid.util.RSAEncryptor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin whose actions answer only through the return value, except RSAencrypt, which
 * reports through the callback: the encrypted text, or the error when it fails.
 */
public class FingerprintVerification extends CordovaPlugin {

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
   if (action.equals("coolMethod")) {
     String message = args.getString(0);
      return false;
   } else if (action.equals("canUseFingerprintVerification")){
    return false;
   } else if (action.equals("witForcanUseFingerprintVerification")){
    return true;
   } else if (action.equals("RSAencrypt")){
     // The first argument must be an object with "PublicKey" and "content"; a missing key is
     // caught below and answered as an error.
     JSONObject obj = args.getJSONObject(0);
     RSAEncryptor mRSAEncryptor = new RSAEncryptor();
     try {
       mRSAEncryptor.loadPublicKey(obj.getString("PublicKey"));
       String encryptData  = mRSAEncryptor.encryptWithBase64(obj.getString("content"));
       // Only the first CRLF is removed; any later line breaks stay in the text.
       String s = encryptData.replaceFirst("\r\n","");
       callbackContext.success(s);
     } catch (Exception e) {
       e.printStackTrace();
       callbackContext.error(e.getMessage());
     }
   } else {
     return false;
   }
   return true;
  }
}
