/*
 * Checked exception that carries only a message.
 */
package app.security;

public class CryptoException extends Exception{

    public CryptoException(String msg) {
        super(msg);
    }
}
