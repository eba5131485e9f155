/*
 * Turns text into lower-case hex of its AES/CBC ciphertext and back, building a fresh Cipher from
 * the fixed key and IV on each call. Both methods catch every exception, so any failure, null
 * input included, gives an empty string.
 */
package velvetor.yemoney.mClassess;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request cipher shared with the shop's server: AES/CBC over the text padded with zero
 * bytes to whole blocks, sent as lower-case hex.
 */
public class MCrypt {
    private static final String iv = "vy7Qm2Lp0Xc4Rt8N";
    private static final String SecretKey = "Yk1aTx6Tn1Gd0Bw6";

    private Cipher getCipher(int mode) throws Exception {
        // With NoPadding the input must fill whole 16-byte blocks, so encrypt pads the text
        // itself, and decrypt fails and returns "" when given anything else.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(SecretKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    public String encrypt(String text) {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            // Always adds zeros: 5 bytes become 16, and 16 bytes become 32.
            byte[] padded = Arrays.copyOf(plain, (plain.length / 16 + 1) * 16);
            byte[] code = getCipher(Cipher.ENCRYPT_MODE).doFinal(padded);
            StringBuilder hex = new StringBuilder();
            for (byte b : code) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String decrypt(String code) {
        try {
            code = code.trim();
            // Two hex digits make one byte; an odd last digit is dropped and a non-hex pair
            // throws.
            byte[] bytes = new byte[code.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
            }
            byte[] plain = getCipher(Cipher.DECRYPT_MODE).doFinal(bytes);
            int end = plain.length;
            // Dropping every trailing zero byte removes the padding.
            while (end > 0 && plain[end - 1] == 0) {
                end--;
            }
            return new String(plain, 0, end, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
