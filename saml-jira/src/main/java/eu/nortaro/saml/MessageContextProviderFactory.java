/*
 * Keeps one shared MessageContextProvider, rebuilding it when none exists or when the
 * configuration's modified timestamp differs from the one it was built with. Both methods are
 * synchronized on the singleton, so a rebuild and a reset never overlap.
 */
package eu.nortaro.saml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageContextProviderFactory {

    private static final MessageContextProviderFactory instance = new MessageContextProviderFactory();
    private Log log = LogFactory.getLog(MessageContextProviderFactory.class);
    private MessageContextProvider messageContextProvider;
    private long lastModified = -1;

    public static MessageContextProviderFactory getInstance(){
        return instance;
    }

    public synchronized MessageContextProvider getMessageContextProvider(SAMLConfig configuration) {
        if (messageContextProvider == null || configuration.getModifiedTimestamp() != lastModified) {
            try {
                messageContextProvider = new MessageContextProvider(configuration);
                lastModified = configuration.getModifiedTimestamp();
            } catch (Exception exception) {
                // A failed rebuild leaves the previous provider and timestamp in place, so the
                // next call retries and callers get the old provider or null.
                log.error(exception.getMessage(), exception);
            }
        }
        return messageContextProvider;
    }
    
    public synchronized void reset() {
        messageContextProvider = null;
    }
}
