/*
 * Static helpers: RSA encryption of text with the public key from Configs, removal of matching
 * strings from a JSONArray, two-decimal truncation and rounding, Base64 text conversion, and
 * flattening of a WebRTC StatsReport into a name-to-value map. Their only shared state is the
 * lazily created Cipher that RSAEncrypt reuses across calls.
 */
package com.beltetec.sdk.tools;

import android.util.Base64;

import com.beltetec.sdk.Configs;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.webrtc.StatsReport;

public class Util {
    static Cipher cipher = null;
	public static String RSAEncrypt(String text)  {        
        try {
	        // The Cipher is created once and reused, but the key is decoded and the cipher
	        // re-initialized on every call; any failure prints the stack trace and yields null.
	        if(cipher == null) {
	            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
	        }
	        byte[] publicBytes = Base64.decode(Configs.PUBLIC_KEY.getBytes("UTF-8"), Base64.DEFAULT);
	        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        PublicKey pubKey = keyFactory.generatePublic(keySpec);
	        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
	        // NO_WRAP keeps the Base64 ciphertext on a single line.
	        return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
             e.printStackTrace();
        }
        return null;        
	}
	public static void jsonArrayRemoveByValue(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {  
            try {
				// An index whose getString throws is skipped, and the scan goes on.
				if(array.getString(i).equals(value)) {
					array.remove(i);
					// re-check the element that shifted into this index
					i--;
				}
			} catch (JSONException e) {}
        }  
	}
	public static double toDouble(double value) {
		// Truncates toward zero to two decimals: 3.14159 gives 3.14, -1.239 gives -1.23, and 0.29
		// stays 0.29 (its double times 100 is just under 29).
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).doubleValue();
	}
	/**
	 * Rounds to the nearest two decimals: 3.146 gives 3.15, and -1.234 gives -1.23.
	 */
	public static double Decimal2(double value) {
		return Math.round(value * 100) / 100.0;
	}
	public static String encryptBase64(String str) {
		String encriptStr = null;
		try {
			// Base64.DEFAULT wraps long output with line breaks; an unsupported encoding leaves
			// the result null.
			encriptStr  = new String(Base64.encode(str.getBytes("UTF-8"),Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return encriptStr;
	}
	
	public static String decryptBase64(String str) {
		String uncriptStr = null;
		try {
			uncriptStr  = new String(Base64.decode(str.getBytes("UTF-8"),Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return uncriptStr;
	}
	public static Map getReportMap(StatsReport report) {
	    Map reportMap = new HashMap();
	      for (StatsReport.Value value : report.values) {
	        // A name repeated in the report keeps only its last value.
	        reportMap.put(value.name, value.value);
	      }
	    return reportMap;
      }
}
