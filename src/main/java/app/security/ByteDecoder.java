// Stand-in that decodes nothing: by the user's rule the hidden strings stay encoded.
package app.security;

public class ByteDecoder {

    /**
     * Always throws, so AesCipher.decrypt fails and SignatureVerifier.decrypt hands back its input.
     */
    public static byte[] decode(String encoded) {
        // The message is fixed, whatever the input was.
        throw new UnsupportedOperationException("Hidden strings are not decoded");
    }
}
