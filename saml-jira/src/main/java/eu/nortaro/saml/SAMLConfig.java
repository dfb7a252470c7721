/*
 * Settings and services the SAML code reads from its host: metadata sources, entity IDs, keystore
 * location, feature flags, a refresh timer and persistence of SAMLSettings.
 */
package eu.nortaro.saml;

import eu.nortaro.saml.model.SAMLSettings;
import eu.nortaro.saml.model.SAMLUserMapping;

import java.io.File;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

public interface SAMLConfig {
    String getAlias();

    String getLogFilePath();

    String getBaseUrl();

    String getSpEntityId();

    /**
     * Read according to getIdpXMLProvider as XML text, a file path or a URL.
     */
    String getIdpXML();

    String getIdpXMLProvider();

    String getVersion();

    int getMaxAuthenticationAge();

    boolean hasValidLicense();

    boolean isInDebugMode();

    SAMLUserMapping getSAMLUserMapping();

    File getSAMLHome();

    int getResponseSkew();

    /**
     * MessageContextProviderFactory rebuilds its provider whenever this value changes.
     */
    long getModifiedTimestamp();

    SAMLSettings getSettings();

    void saveSettings(SAMLSettings settings);

    boolean showTitle();

    boolean activateUserAvailable();

    boolean disableChangePasswordAvailable();

    boolean serviceDeskAvailable();

    boolean avatarServletAvailable();

    String getSPX509Certificate();

    boolean debugLogEnabled();

    void enableDebugLog(boolean enabled);

    boolean disableInResponseToCheck();

    boolean useEmailForLookup();

    boolean isSingleLogoutEnabled();

    String getLogoutUrl(HttpServletRequest request);

    void renewCertificate(SAMLSettings settings);

    /**
     * Must be non-null for URL metadata, or IdpMetadataGenerator returns null.
     */
    Timer getTimer();

    void createTimer();

    void destroyTimer();
}
