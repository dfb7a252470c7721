/*
 * Provides shared SAML configuration logic; subclasses supply storage through getPluginSetting and
 * setPluginSetting, plus the base URL and license. All settings are kept as one JSON document
 * under "saml2.settings", which is read into the shared samlSettings field. checkSettings loads
 * that field once, getSettings reloads it on every call, and saveSettings writes the JSON and then
 * replaces the field. If no JSON is stored yet, the individual legacy keys are read and converted,
 * and the result is saved as JSON. The class also builds SP metadata XML and a JSON string for the
 * front end, switches a log4j debug file appender on and off, and holds a daemon timer.
 */
package eu.nortaro.saml;

import com.google.gson.Gson;

import eu.nortaro.saml.model.SAMLSettings;
import eu.nortaro.saml.model.SAMLUserMapping;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang.StringUtils.defaultString;

public abstract class AbstractXMLSAMLConfig implements SAMLConfig {
    private static final Log LOGGER = LogFactory.getLog(AbstractXMLSAMLConfig.class);

    /**
     * Keys from the older one-value-per-key storage; in this class only loadOldSettings reads
     * them.
     */
    public static final String FORCE_SAML_SETTING = "saml2.forceSAML";
    public static final String SHOW_BUTTON_SETTING = "saml2.showButton";
    public static final String BUTTON_TITLE_SETTING = "saml2.buttonTitle";
    public static final String SP_ENTITY_ID_SETTING = "saml2.spEntityId";
    public static final String IDP_XML_PROVIDER = "saml2.idpXMLProvider";
    public static final String IDP_XML = "saml2.idpXML";
    public static final String MAX_AUTHENTICATION_AGE = "saml2.maxAuthenticationAge";
    public static final String DISABLE_IN_RESPONSE_TO_CHECK = "saml2.disableInResponseToCheck";
    public static final String ACTIVATE_USER = "saml2.activateUser";
    public static final String CREATE_USER = "saml2.createUser";
    public static final String DEFAULT_USERGROUP = "saml2.defaultUsergroup";
    public static final String DISABLE_CHANGE_PASSWORD = "saml2.disableChangePassword";
    public static final String SAML_USER_MAPPING = "saml2.usermapping";
    public static final String RESPONSE_SKEW = "saml2.responseSkew";
    public static final String ALLOWED_USERGROUPS = "saml2.allowedUsergroups";
    public static final String CAN_CREATE_USERGROUPS = "saml2.canCreateUsergroups";
    public static final String CAN_UPDATE_USERGROUPS = "saml2.canUpdateUsergroups";
    public static final String CAN_REMOVE_USERGROUPS = "saml2.canRemoveUsergroups";

    public static final String SERVICE_DESK = "saml2.serviceDesk";

    public static final String HEADER_USER_NAME = "saml2.headerUserName";
    public static final String HEADER_TOKEN_NAME = "saml2.headerTokenName";
    public static final String HEADER_TOKEN_VALUE = "saml2.headerTokenValue";

    /**
     * Null until createTimer is called and again after destroyTimer.
     */
    private Timer timer = null;

    /**
     * Null until the first load; it is protected, so subclasses read and write the same cached
     * object.
     */
    protected SAMLSettings samlSettings;

    /**
     * A null result is treated as "not stored": loadSettings falls back to the legacy keys, and
     * loadOldSettings casts each non-null result to String.
     */
    public abstract Object getPluginSetting(String key);

    public abstract void setPluginSetting(String key, String value);

    @Override
    public abstract String getBaseUrl();

    public abstract String getLicense();

    @Override
    public Timer getTimer() {
        return timer;
    }


    @Override
    public void createTimer() {
        // A daemon timer does not keep the JVM running. Calling this again replaces the reference
        // held here.
        timer = new Timer(true);
    }

    @Override
    public void destroyTimer() {
        // The null check makes a call before createTimer, or a second call, do nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public String getLogFilePath() {

        // The log directory is created under the SAML home if it is missing, and the result of
        // mkdirs is ignored. For example, home H gives H/log/saml-debug.log.
        Path path = Paths.get(getSAMLHome().getAbsolutePath(), "log");
        path.toFile().mkdirs();
        return Paths.get(path.toString(), "saml-debug.log").toString();
    }

    @Override
    public boolean showTitle() {
        return true;
    }

    @Override
    public boolean activateUserAvailable() {
        return true;
    }

    @Override
    public boolean disableChangePasswordAvailable() {
        return true;
    }

    @Override
    public boolean serviceDeskAvailable() {
        return false;
    }

    @Override
    public boolean avatarServletAvailable() {
        return false;
    }

    @Override
    public boolean debugLogEnabled() {
        try {
            Logger rootLogger = Logger.getRootLogger();
            // Debug logging counts as on only while the root logger holds the appender named
            // "samlDebug" that enableLogAppender adds. If log4j classes are missing at runtime,
            // this returns false.
            return rootLogger.getAppender("samlDebug") != null;
        } catch (NoClassDefFoundError error) {
            LOGGER.error(error.getMessage());
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void enableDebugLog(boolean enable) {
        try {
            // Only loggers that log4j already knows are changed. Those under the three prefixes go
            // to ALL or OFF, so disabling does not restore their earlier levels.
            Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
            while (loggers.hasMoreElements()) {
                Logger logger = loggers.nextElement();

                if (logger.getName().startsWith("eu.nortaro.saml") || logger.getName().startsWith("org.opensaml") || logger.getName().startsWith("org.springframework.security.saml")) {

                    if (enable) {
                        logger.setLevel(Level.ALL);
                    } else {
                        logger.setLevel(Level.OFF);
                    }
                }
            }

            // The appender is switched after the levels are set. If a NoClassDefFoundError occurs,
            // the info line below is still written.
            enableLogAppender(enable);
        } catch (NoClassDefFoundError error) {
            LOGGER.error(error.getMessage());
        }

        LOGGER.info(String.format("Debug log enabled: %s", (enable) ? "YES" : "NO"));
    }


    private void enableLogAppender(boolean enable) {
        Logger rootLogger = Logger.getRootLogger();
        Appender samlDebug = rootLogger.getAppender("samlDebug");

        if (enable) {
            if (samlDebug != null) {
                // Returning early keeps repeated enables from attaching a second file appender.
                return;
            }

            PatternLayout layout = new PatternLayout("%d{ISO8601} [%t] %-5p %c %x - %m%n");
            try {
                // The fixed name "samlDebug" is how debugLogEnabled and the disable branch find
                // this appender. If the file cannot be opened, nothing is attached and the error
                // is only logged.
                RollingFileAppender fileAppender = new RollingFileAppender(layout, getLogFilePath());
                fileAppender.setName("samlDebug");
                rootLogger.addAppender(fileAppender);
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
            }
        } else {
            if (samlDebug != null) {
                // The appender is detached first and then closed, which releases the log file.
                rootLogger.removeAppender(samlDebug);
                samlDebug.close();
            }
        }
    }


    @Override
    public SAMLSettings getSettings() {
        // Unlike checkSettings, this always reloads from storage, so the SP XML, certificate,
        // debug flag and version are recomputed on each call.
        loadSettings();
        return samlSettings;
    }

    public boolean isForceSAML() {
        checkSettings();
        return samlSettings.isForceSAML();
    }

    public boolean isDisableChangePassword() {
        checkSettings();
        return samlSettings.isDisableChangePassword();
    }

    public String getButtonTitle() {
        checkSettings();
        return samlSettings.getButtonTitle();
    }

    @Override
    public String getSpEntityId() {
        checkSettings();
        // defaultString falls back to the base URL only when the stored ID is null. An empty
        // stored ID is returned unchanged.
        return defaultString(samlSettings.getSpEntityId(), getBaseUrl());
    }

    @Override
    public String getIdpXML() {
        checkSettings();
        return samlSettings.getIdpXml();
    }

    @Override
    public String getIdpXMLProvider() {
        checkSettings();
        return samlSettings.getIdpXmlProvider();
    }

    @Override
    public int getMaxAuthenticationAge() {
        checkSettings();
        return samlSettings.getMaxAuthenticationAge();
    }

    public String getForceSAMLValue() {
        // These true/false strings are inserted unquoted into the JSON built by getConfigString.
        return isForceSAML() ? "true" : "false";
    }

    @Override
    public boolean isSingleLogoutEnabled() {
        checkSettings();
        return samlSettings.isSingleLogout();
    }

    private String getShowLoginValue() {
        checkSettings();
        return samlSettings.isShowLogin() ? "true" : "false";
    }

    public String getShowButtonValue() {
        return isShowButton() ? "true" : "false";
    }

    private String getShowServiceDeskLoginValue() {
        checkSettings();
        return samlSettings.isShowServiceDeskLogin() ? "true" : "false";
    }

    public String getDisableChangePasswordValue() {
        return isDisableChangePassword() ? "true" : "false";
    }

    /**
     * Builds JSON by concatenation; only the button title is escaped. Service desk keys appear only
     * when serviceDeskAvailable() is true.
     */
    public String getConfigString() {
        // The license text is inserted as it is, so getLicense must return valid JSON such as a
        // quoted string or null. With service desk unavailable the output looks like {
        // "forceSAML":false , "restricted":false , "license":null , ...
        // "samlEndpoint":"B/plugins/servlet/saml/auth" } for base URL B.
        return "{  \"forceSAML\":" +
                getForceSAMLValue() +
                " , \"restricted\":" +
                isRestricted() +
                " , \"license\":" +
                getLicenseString() +
                " , \"showLogin\":" +
                getShowLoginValue() +
                " , \"showButton\":" +
                getShowButtonValue() +
                " , \"disableChangePassword\":" +
                getDisableChangePasswordValue() +
                " , \"buttonTitle\":\"" +
                StringEscapeUtils.escapeJson(getButtonTitle()) +
                "\" , \"samlEndpoint\":\"" +
                getSAMLEndPointUsingBaseUrl() +
                "\" " +
                ((serviceDeskAvailable()) ? ", \"serviceDesk\":" + getShowServiceDeskValue() : "") +
                ((serviceDeskAvailable()) ? ", \"showServiceDeskLogin\":" + getShowServiceDeskLoginValue() : "") +
                "}";
    }

    private String getShowServiceDeskValue() {
        return isShowServiceDeskButton() ? "true" : "false";
    }

    @Override
    public int getResponseSkew() {
        checkSettings();
        return samlSettings.getResponseSkew();
    }

    @Override
    public boolean disableInResponseToCheck() {
        checkSettings();
        return samlSettings.isDisableInResponseToCheck();
    }

    @Override
    public boolean useEmailForLookup() {
        checkSettings();
        return samlSettings.isUseEmailForLookup();
    }

    @Override
    public long getModifiedTimestamp() {
        checkSettings();
        return samlSettings.getModifiedTimestamp();
    }

    public boolean isRestricted() {
        checkSettings();
        // An empty group list means not restricted, whatever the license state. The list is
        // expected to be a non-null array, because length is read directly.
        String[] userGroups = samlSettings.getRestrictedUserGroupList();
        return (hasValidLicense() && userGroups.length != 0);
    }

    public boolean isShowButton() {
        checkSettings();
        return samlSettings.isShowButton();
    }


    private boolean isShowServiceDeskButton() {
        checkSettings();
        return samlSettings.isServiceDesk();
    }

    @Override
    public SAMLUserMapping getSAMLUserMapping() {
        checkSettings();
        // A new mapping object is built from the cached settings on each call.
        return samlSettings.createSAMLUserMapping();
    }

    private String getLicenseString() {
        return getLicense();
    }


    public String getSamlEndPoint(HttpServletRequest req) {
        // The host comes from the incoming request, whereas getSAMLEndPointUsingBaseUrl uses the
        // configured base URL. Both end in /plugins/servlet/saml/auth.
        return (SAMLUtils.getDefaultBaseURL(req) + "/plugins/servlet/saml/auth");
    }


    protected String getSAMLEndPointUsingBaseUrl() {
        return (getBaseUrl() + "/plugins/servlet/saml/auth");
    }

    public String getSPXML(HttpServletRequest request) {
        // The request is ignored, so the output is the same as the no-argument version.
        return getSPXML();
    }

    public String getSPXML() {
        StringBuilder sb = new StringBuilder();
        // Both the entity ID and the consumer location are concatenated in as they are. For base
        // URL B and no stored entity ID, entityID is B and Location is
        // B/plugins/servlet/saml/auth.
        sb.append("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\"\n" +
                "    xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n" +
                "    entityID=\"" +
                getSpEntityId() +
                "\">\n" +
                "    <md:SPSSODescriptor\n" +
                "        protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n" +
                "        <md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>\n" +
                "        <md:AssertionConsumerService index=\"0\" isDefault=\"true\"\n" +
                "            Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"\n" +
                "            Location=\"" +
                getSAMLEndPointUsingBaseUrl() +
                "\"/>\n");
        // The certificate body goes between the X509Certificate tags; without a certificate the
        // KeyDescriptor is left out.
        String certificate = getSPX509Certificate();
        if (StringUtils.isNotBlank(certificate)) {
            sb.append("        <md:KeyDescriptor>\n" +
                    "          <ds:KeyInfo>\n" +
                    "            <ds:X509Data>\n" +
                    "              <ds:X509Certificate>\n");
            sb.append(certificate);
            sb.append("\n" +
                    "              </ds:X509Certificate>\n" +
                    "            </ds:X509Data>\n" +
                    "          </ds:KeyInfo>\n" +
                    "        </md:KeyDescriptor>");
        }
        // The closing tags are appended whether or not the KeyDescriptor was written, so both
        // forms end the same way.
        sb.append("    </md:SPSSODescriptor>\n" +
                "</md:EntityDescriptor>");
        return sb.toString();
    }

    @Override
    public String getSPX509Certificate() {
        try {
            LOGGER.debug("Get Certificate");
            // Any exception from the message context provider gives an empty string. getSPXML then
            // leaves out the KeyDescriptor, and the PEM form becomes a header and footer with an
            // empty body.
            return MessageContextProviderFactory.getInstance().getMessageContextProvider(this).getCertificate();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return "";
        }
    }

    public String getSPX509CertificateWithHeaderAndFooter() {
        // This wraps the body in PEM markers. loadSettings stores this form as spCert, and
        // getValidString reads it.
        return
                "-----BEGIN CERTIFICATE-----\n" +
                getSPX509Certificate() + "\n" +
                "-----END CERTIFICATE-----";
    }


    @Override
    public final String getAlias() {
        return ("/plugins/servlet/saml/config");
    }

    @Override
    public boolean isInDebugMode() {
        // This checks the SLF4J info level and is separate from debugLogEnabled, which looks for
        // the file appender.
        return LoggerFactory.getLogger("eu.nortaro.saml").isInfoEnabled();
    }

    @Override
    public void renewCertificate(SAMLSettings settings) {
        // The flag is one-shot: it is cleared on the passed object, so reusing that object does
        // not remove the keystore a second time.
        if (settings.isRenewCertificate()) {
            settings.setRenewCertificate(false);
            new KeystoreUtils().removeKeystore(this.getSAMLHome());
        }
    }

    @Override
    public void saveSettings(SAMLSettings samlSettings) {
        // The timestamp and the endpoint are refreshed on every save. validString is derived from
        // whatever spCert the passed object carries.
        samlSettings.setModifiedTimestamp(System.currentTimeMillis());
        samlSettings.setSamlEndPoint(this.getBaseUrl() + "/plugins/servlet/saml/auth");
        samlSettings.setValidString(new KeystoreUtils().getValidString(samlSettings.getSpCert()));

        // The debug flag takes effect in log4j right away, before the settings are persisted.
        enableDebugLog(samlSettings.isEnableDebugLog());

        Gson gson = new Gson();
        String json = gson.toJson(samlSettings);
        // Every field that Gson serialises is stored as one JSON value, replacing the legacy
        // per-key format.
        setPluginSetting("saml2.settings", json);

        // The cache is replaced only after storing, so the getters see exactly the object that was
        // saved.
        this.samlSettings = samlSettings;
    }

    @Override
    public String getVersion() {
        return "Unknown";
    }


    private void loadSettings() {
        Object objectSettings = getPluginSetting("saml2.settings");

        // Stored JSON takes priority. The legacy keys are read only when "saml2.settings" is
        // absent.
        if (objectSettings != null) {
            String settings = objectSettings.toString();

            Gson gson = new Gson();
            samlSettings = gson.fromJson(settings, SAMLSettings.class);
        } else {
            samlSettings = loadOldSettings();
        }

        // samlSettings is already assigned at this point, so the checkSettings call inside
        // getSPXML does not load again. These derived values overwrite whatever the JSON held.
        samlSettings.setSpXml(this.getSPXML());
        samlSettings.setSpCert(this.getSPX509CertificateWithHeaderAndFooter());
        samlSettings.setEnableDebugLog(this.debugLogEnabled());
        samlSettings.setVersion(this.getVersion());

        // This is recomputed from the PEM certificate set just above, so it matches the current
        // keystore rather than the saved value.
        samlSettings.setValidString(new KeystoreUtils().getValidString(samlSettings.getSpCert()));
    }


    private void checkSettings() {
        // Loads only once. If the stored JSON changes elsewhere, these getters keep the old values
        // until getSettings or saveSettings replaces the field.
        if (samlSettings == null) {
            loadSettings();
        }
    }


    // Builds the settings from the individual legacy keys and stores them as a whole
    private SAMLSettings loadOldSettings() {
        // The base URL is passed to the constructor. Each flag below is true only for the exact
        // string "true", so "TRUE" or "yes" give false.
        SAMLSettings samlSettings = new SAMLSettings(getBaseUrl());

        // A missing value becomes "", which also gives false, the same result as the "false"
        // default used for the other flags.
        samlSettings.setForceSAML(defaultString((String) getPluginSetting(FORCE_SAML_SETTING)).equals("true"));
        samlSettings.setDisableChangePassword(defaultString((String) getPluginSetting(DISABLE_CHANGE_PASSWORD), "false").equals("true"));
        samlSettings.setActivateUser(defaultString((String) getPluginSetting(ACTIVATE_USER), "false").equals("true"));
        samlSettings.setCreateUser(defaultString((String) getPluginSetting(CREATE_USER), "false").equals("true"));

        samlSettings.setCanCreateUsergroups(defaultString((String) getPluginSetting(CAN_CREATE_USERGROUPS), "false").equals("true"));
        samlSettings.setCanUpdateUsergroups(defaultString((String) getPluginSetting(CAN_UPDATE_USERGROUPS), "false").equals("true"));
        samlSettings.setCanRemoveUsergroups(defaultString((String) getPluginSetting(CAN_REMOVE_USERGROUPS), "false").equals("true"));

        samlSettings.setServiceDesk(defaultString((String) getPluginSetting(SERVICE_DESK), "false").equals("true"));


        samlSettings.setDefaultUsergroup(defaultString((String) getPluginSetting(DEFAULT_USERGROUP), ""));
        samlSettings.setAllowedUsergroups(defaultString((String) getPluginSetting(ALLOWED_USERGROUPS), ""));

        // A missing value falls back to the default label shown on the login button.
        samlSettings.setButtonTitle(defaultString((String) getPluginSetting(BUTTON_TITLE_SETTING), "Login using SAML IDP Server"));
        samlSettings.setSpEntityId(defaultString((String) getPluginSetting(SP_ENTITY_ID_SETTING), getBaseUrl()));
        samlSettings.setIdpXml(defaultString((String) getPluginSetting(IDP_XML)));
        samlSettings.setIdpXmlProvider(defaultString((String) getPluginSetting(IDP_XML_PROVIDER), "text"));
        // Missing values default to 7200 and 60. A stored value that is not a number makes
        // parseInt throw NumberFormatException, which stops the migration.
        samlSettings.setMaxAuthenticationAge(Integer.parseInt(defaultString((String) getPluginSetting(MAX_AUTHENTICATION_AGE), "7200")));
        samlSettings.setResponseSkew(Integer.parseInt(defaultString((String) getPluginSetting(RESPONSE_SKEW), "60")));

        // Unlike the other flags, the button is shown when nothing is stored.
        samlSettings.setShowButton(defaultString((String) getPluginSetting(SHOW_BUTTON_SETTING), "true").equals("true"));

        samlSettings.setHeaderUserName(defaultString((String) getPluginSetting(HEADER_USER_NAME), ""));
        samlSettings.setHeaderTokenName(defaultString((String) getPluginSetting(HEADER_TOKEN_NAME), ""));
        samlSettings.setHeaderTokenValue(defaultString((String) getPluginSetting(HEADER_TOKEN_VALUE), ""));

        // The legacy user mapping was stored as its own JSON. Its four fields are copied into flat
        // settings fields, and if it is missing or parses to null, they are left as the
        // constructor set them.
        String userMappingValue = (String) getPluginSetting(SAML_USER_MAPPING);
        if (userMappingValue != null) {
            Gson gson = new Gson();
            SAMLUserMapping userMapping = gson.fromJson(userMappingValue, SAMLUserMapping.class);
            if (userMapping != null) {
                samlSettings.setCreateUserGroups(userMapping.getGroupsField());
                samlSettings.setCreateUserEmail(userMapping.getEmailField());
                samlSettings.setCreateUserId(userMapping.getUseridField());
                samlSettings.setCreateUserName(userMapping.getUsernameField());
            }
        }

        // Saving completes the migration: the next loadSettings finds "saml2.settings" and skips
        // this method. saveSettings also assigns this same object to the cache before loadSettings
        // assigns it again.
        saveSettings(samlSettings);

        return samlSettings;
    }
}
