/*
 * Derives a key from a digest of the app's first signing signature, uses it to decrypt a stored
 * byte constant and compares the result with the full digest. One lazily created instance caches
 * the key, digest and cipher, so the package lookup and the check run again only while no key is
 * stored. When the decrypted text differs from the digest, a task posted to the main thread throws
 * one second later.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureVerifier {

    private static SignatureVerifier instance;

    private String key;
    private AesCipher cipher;
    private String digest;

    public static synchronized SignatureVerifier getInstance() {
        if (instance == null) {
            instance = new SignatureVerifier();
        }
        return instance;
    }

    public String getSignatureKey(final Context context) {
        if (key != null && !key.equals("")) {
            return key;
        }
        try {
            String packageName = context.getPackageName();

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // The PackageInfo field name and, below, the digest algorithm name are built from byte
            // arrays. Any failure here, including a null field value, falls into the catch blocks
            // and returns null; an empty array skips the check and also returns null.
            Signature[] signatures = (Signature[]) PackageInfo.class.getField(new String(new byte[]{115, 105, 103, 110, 97, 116, 117, 114, 101, 115})).get(packageInfo);
            if (signatures.length > 0) {
                Signature signature = signatures[0];

                MessageDigest md = MessageDigest.getInstance(new String(new byte[]{83, 72, 65}));
                md.update(signature.toByteArray());
                String digest = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                // The key must be stored before checkIntegrity runs: decryption builds the cipher
                // through getSignatureKey, which then returns this cached key instead of
                // recursing.
                key = digest.substring(0, 16);
                this.digest = digest;
                checkIntegrity(context, null);
                return key;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void checkIntegrity(final Context context, final Integer value) {

        String cipheredRealKey = new String(getKeyBytes());
        // When decryption fails, decrypt returns its input, so the stored constant itself is then
        // compared with the digest.
        String decrypted = SignatureVerifier.getInstance().decrypt(context, cipheredRealKey);

        if(!digest.equals(decrypted)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // value is always null here, so unboxing it throws
                    value.byteValue();
                    int result = value / getKeyBytes()[0];
                }

            }, 1000);
        }
    }

    // Encrypted form of the expected signature digest
    private static byte[] getKeyBytes() {
        return new byte[]{86, 110, 121, 98, 115, 47, 74, 80, 108, 67, 49, 81, 100, 86, 48, 50, 82, 76, 56, 121, 52, 99, 67, 69, 106, 72, 80, 112, 71, 48, 77, 98, 73, 88, 119, 43, 65, 53, 43, 109, 56, 101, 56, 61};
    }

    /**
     * Any exception during decryption returns the input unchanged. A null key makes the AesCipher
     * constructor throw outside the try, so that exception escapes this method.
     */
    public String decrypt(Context context, String s) {
        String result;
        AesCipher cipher = getCipher(context);
        try {
            result = cipher.decrypt(s);
        } catch (Exception e) {
            result = s;
            e.printStackTrace();
        }

        return result;
    }

    private AesCipher getCipher(Context context) {
        if (cipher == null) {
            cipher = new AesCipher(getSignatureKey(context));
        }

        return cipher;
    }
}
