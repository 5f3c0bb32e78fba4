/*
 * Builds an encrypted parameter string. The UTF-8 text is Base64-encoded, then RC4-ciphered under
 * a fresh 21-character random key, and that key is RSA-encrypted with the embedded PEM public key.
 * The output is the RSA part immediately followed by the RC4 part. getPublicKeyFromPemFormat
 * parses the PEM constant on every RSAEncrypt call, and RandomString draws the session key from a
 * SecureRandom. md5 is a separate helper that returns a lowercase hex digest.
 */
package com.veldavik.mobile.crypto;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;

//region class EncryptionUtil

public class EncryptionUtil {
    /**
     * getPublicKeyFromPemFormat matches the BEGIN and END markers line by line, so each marker
     * must stay on its own line.
     */
    private static final String publicKey =
            "-----BEGIN PUBLIC KEY-----\n"
                    + "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQiHJvupfjET54ekme1jX8nMQo\n"
                    + "62w4G6TiJAl8w/3i5XTKu3b8ogc87yH2tOfxiEtac9xgIQSo+h3mf5ueC+QNvvts\n"
                    + "0l7IIJIj5ldpyKDufddS2lDbm6YsQOgcPaWfHLvEo5P7+uSLpJvkqg/lJVC8uSXX\n"
                    + "0CC0MjwWKiteQa7cSwIDAQAB\n"
                    + "-----END PUBLIC KEY-----";

    public static String encryptParams(String msg) {
        return encryptParams(msg, false);
    }

    // Encrypts the Base64 message with RC4 under a random key, then prepends the RSA-encrypted key
    private static String encryptParams(String msg, boolean prependTime) {
        // t1 and t2 time the whole encryption in milliseconds; the difference is used only when
        // prependTime adds it as a prefix.
        Long t1 = (new Date()).getTime(), t2 = null;
        String message = "";
        try {
            message = Base64.encodeToString(msg.getBytes("UTF-8"),
                    Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, message stays empty and an empty payload is ciphered.
            e.printStackTrace();
        }
        String key = RandomString.getRandomString(21);
        String rc4 = RC4(key, message);
        String rsa = RSAEncrypt(key);
        t2 = (new Date()).getTime();
        Long t = t2 - t1;
        if (prependTime) {
            // No separator is written. The RSA part is NO_WRAP-encoded (flag 2) with no line
            // breaks, while the RC4 part uses DEFAULT encoding with line breaks.
            return t + " ms - " + rsa + rc4;
        } else {
            return rsa + rc4;
        }
    }

    private static String RSAEncrypt(String key) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            PublicKey pubKey = getPublicKeyFromPemFormat(publicKey);

            c.init(Cipher.ENCRYPT_MODE, pubKey);
            // The key is built only from alphanumeric symbols, so its bytes match its characters.
            // On any exception the stack trace is printed and null is returned.
            return Base64.encodeToString(c.doFinal(key.getBytes()), 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static String RC4(String key, String payload) {
        String res = "";
        int i, j = 0, x, y, c;
        int[] s = new int[256];

        // Key scheduling starts s as the identity permutation. Each of 256 steps then swaps s[y]
        // with s[j], where j adds the key characters cyclically modulo 256.
        for (y = 0; y < 256; ++y) {
            s[y] = y;
        }
        for (y = 0; y < 256; ++y) {
            j = (j + s[y] + key.charAt(y % key.length())) % 256;
            x = s[y];
            s[y] = s[j];
            s[j] = x;
        }
        i = j = 0;
        // Each payload character is XORed with the next keystream value taken from s. Because s
        // values stay below 256 and the input is Base64 ASCII, every output char falls in 0 to
        // 255.
        for (y = 0; y < payload.length(); ++y) {
            i = (i + 1) % 256;
            j = (j + s[i]) % 256;
            x = s[i];
            s[i] = s[j];
            s[j] = x;
            c = s[(s[i] + s[j]) % 256] ^ (int) payload.charAt(y);
            char a = (char) c;
            res += Character.toString(a);
        }
        return Base64.encodeToString(res.getBytes(), Base64.DEFAULT);
    }

    private static PublicKey getPublicKeyFromPemFormat(String PEMString)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Collects the trimmed lines after the BEGIN marker until a line containing the END
        // marker. line ends null, which raises the IOException, when BEGIN never appears or the
        // input ends before an END marker.
        BufferedReader pemReader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(PEMString.getBytes("UTF-8"))));
        String line = null;
        StringBuilder content = new StringBuilder();
        while ((line = pemReader.readLine()) != null) {
            if (line.contains("-----BEGIN PUBLIC KEY-----")) {
                while ((line = pemReader.readLine()) != null) {
                    if (line.contains("-----END PUBLIC KEY")) {
                        break;
                    }
                    content.append(line.trim());
                }
                break;
            }
        }
        if (line == null) {
            throw new IOException("PUBLIC KEY not found");
        }
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The joined body is Base64 DER, decoded into an X.509 key spec that an RSA KeyFactory
        // turns into a PublicKey.
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decode(content.toString(), Base64.DEFAULT));
        return keyFactory.generatePublic(pubKeySpec);
    }

    //region public static String md5(String s)

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns negative bytes into 0 to 255. Single-digit values are
                // then zero-padded, for example 10 becomes "0a", so 16 bytes give 32 hex
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when MD5 is unavailable, giving an empty string.
        return "";
    }

    //endregion

    //region class utils

    public static class RandomString {

        private static final String symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private static final Random random = new SecureRandom();

        public static String getRandomString(int length) {
            String str = "";
            for (int i = 0; i < length; ++i) {
                // Each character is drawn uniformly from the 62 symbols; length 0 returns an empty
                // string.
                str += symbols.charAt(random.nextInt(symbols.length()));
            }
            return str;
        }
    }

    //endregion

}

//endregion
