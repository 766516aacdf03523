/*
 * Decrypts text with AES in CBC mode with PKCS5 padding, building both ciphers once in the
 * constructor from a string key; decrypt turns its input into bytes with ByteDecoder, deciphers
 * them and returns the result as a string.
 */
package app.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public AesCipher(String key) {
        try {
            byte[] keyBytes = key.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            // The key bytes also serve as the IV, which must be 16 bytes, so init succeeds only
            // for a key that encodes to exactly 16 bytes; otherwise a RuntimeException is thrown.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public String decrypt(String encrypted) throws InterruptedException {
        try {
            byte[] encryptedBytes = ByteDecoder.decode(encrypted);
            byte[] original = decryptCipher.doFinal(encryptedBytes);
            return new String(original);
        } catch (Exception e) {
            throw new InterruptedException(e.getMessage());
        }
    }

}
