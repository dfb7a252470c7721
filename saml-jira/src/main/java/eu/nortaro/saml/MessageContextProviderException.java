/*
 * Unchecked wrapper for any failure while building a MessageContextProvider.
 */
package eu.nortaro.saml;

public class MessageContextProviderException extends RuntimeException {

    public MessageContextProviderException(Throwable e) {
        super(e);
    }
}
