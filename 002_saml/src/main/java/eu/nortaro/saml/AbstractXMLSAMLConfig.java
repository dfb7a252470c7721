package eu.nortaro.saml;

import com.google.gson.Gson;

import eu.nortaro.saml.model.SAMLSettings;
import eu.nortaro.saml.model.SAMLUserMapping;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Enumeration;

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

/**
 * Abstract saml configlette.
 *
 */
public abstract class AbstractXMLSAMLConfig implements SAMLConfig {

    private static final Log LOGGER = LogFactory.getLog(AbstractXMLSAMLConfig.class);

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

    protected SAMLSettings samlSettings;

    public abstract Object getPluginSetting(String key);

    public abstract void setPluginSetting(String key, String value);

    @Override
    public abstract String getBaseUrl();

    public abstract String getLicense();

    @Override
    public String getLogFilePath() {
        // Creates the log directory under the SAML home if needed. The mkdirs result is not
        // checked.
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

    /**
     * @return true if the debug log is enabled otherwise false.
     */
    @Override
    public boolean debugLogEnabled() {
        try {
            org.apache.log4j.Logger rootLogger = Logger.getRootLogger();
            return rootLogger.getAppender("samlDebug") != null;
        } catch (java.lang.NoClassDefFoundError error) {
            LOGGER.error(error.getMessage());
        }

        return false;
    }

    /**
     * enables or disables the debug log for the loggers of eu.nortaro.saml,
     * org.opensaml and org.springframework.security.saml (level ALL or OFF)
     *
     * @param enable if true turn debug log on otherwise off
     */
    @Override
    public void enableDebugLog(boolean enable) {

        try {
            Enumeration<Logger> loggers = LogManager.getCurrentLoggers();
            Logger logger;
            while (loggers.hasMoreElements()) {
                logger = loggers.nextElement();
                if (logger.getName().startsWith("eu.nortaro.saml") ||
                        logger.getName().startsWith("org.opensaml") ||
                        logger.getName().startsWith("org.springframework.security.saml")) {
                    if (enable) {
                        logger.setLevel(Level.ALL);
                    } else {
                        logger.setLevel(Level.OFF);
                    }
                }
            }
            // The appender is added or removed after the levels are set. On disabling, levels are
            // OFF rather than reset to inherited.
            enableLogAppender(enable);
        } catch (java.lang.NoClassDefFoundError error) {
            LOGGER.error(error.getMessage());
        }
        LOGGER.info(String.format("Debug log enabled: %s", enable ? "YES" : "NO"));
    }

    /**
     * Adding is skipped when an appender named "samlDebug" already exists, so repeated enabling
     * attaches only one file appender. If the file cannot be opened, the error is logged and no
     * appender is added.
     */
    private void enableLogAppender(boolean enable) {
        org.apache.log4j.Logger rootLogger = Logger.getRootLogger();
        Appender samlDebug = rootLogger.getAppender("samlDebug");
        if (enable) {
            if (samlDebug != null) {
                return;
            }
            PatternLayout layout = new PatternLayout("%d{ISO8601} [%t] %-5p %c %x - %m%n");
            try {
                RollingFileAppender fileAppender = new RollingFileAppender(layout, getLogFilePath());
                fileAppender.setName("samlDebug");
                rootLogger.addAppender(fileAppender);
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
            }
        } else if (samlDebug != null) {
            rootLogger.removeAppender(samlDebug);
        }
    }

    @Override
    public SAMLSettings getSettings() {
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
        return StringUtils.defaultString(samlSettings.getSpEntityId(), getBaseUrl());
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
     * The JSON is built by concatenation. Only the button title is escaped, and the boolean values
     * and the license are inserted unquoted, so getLicense must return a valid JSON literal. The
     * service desk keys are added only when serviceDeskAvailable is true.
     */
    public String getConfigString() {
        return "{  \"forceSAML\":" + getForceSAMLValue() + " , " +
                "\"restricted\":" + isRestricted() + " , " +
                "\"license\":" + getLicenseString() + " , " +
                "\"showLogin\":" + getShowLoginValue() + " , " +
                "\"showButton\":" + getShowButtonValue() + " , " +
                "\"disableChangePassword\":" + getDisableChangePasswordValue() + " , " +
                "\"buttonTitle\":\"" + StringEscapeUtils.escapeJson(getButtonTitle()) + "\" , " +
                "\"samlEndpoint\":\"" + getSAMLEndPointUsingBaseUrl() + "\" " +
                (serviceDeskAvailable() ? ", \"serviceDesk\":" + getShowServiceDeskValue() : "") +
                (serviceDeskAvailable() ? ", \"showServiceDeskLogin\":" + getShowServiceDeskLoginValue() : "") +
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

    /**
     * Restriction needs both a valid license and at least one restricted user group. With an empty
     * group list it is false regardless of the license.
     */
    public boolean isRestricted() {
        checkSettings();
        String[] userGroups = samlSettings.getRestrictedUserGroupList();
        return hasValidLicense() && userGroups.length != 0;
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
        return samlSettings.createSAMLUserMapping();
    }

    private String getLicenseString() {
        return getLicense();
    }

    /**
     * Builds the endpoint from the request's own base URL, whereas getSAMLEndPointUsingBaseUrl
     * uses the configured base URL.
     */
    public String getSamlEndPoint(HttpServletRequest req) {
        return SAMLUtils.getDefaultBaseURL(req) + "/plugins/servlet/saml/auth";
    }

    @Override
    public String getSAMLEndPointUsingBaseUrl() {
        return getBaseUrl() + "/plugins/servlet/saml/auth";
    }


    /**
     * The request is ignored and the metadata depends only on the configured values.
     */
    public String getSPXML(HttpServletRequest request) {
        return getSPXML();
    }

    public String getSPXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\"\n" +
                "    xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n" +
                "    entityID=\"" + getSpEntityId() + "\">\n" +
                "    <md:SPSSODescriptor\n" +
                "        protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">\n" +
                "        <md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>\n" +
                "        <md:AssertionConsumerService index=\"0\" isDefault=\"true\"\n" +
                "            Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"\n" +
                "            Location=\"" + getSAMLEndPointUsingBaseUrl() + "\"/>\n");

        // A blank certificate, including the empty string returned on any keystore failure, leaves
        // the KeyDescriptor out of the metadata entirely.
        String certificate = getSPX509Certificate();
        if (StringUtils.isNotBlank(certificate)) {
            sb.append("        <md:KeyDescriptor>\n" +
                    "          <ds:KeyInfo>\n" +
                    "            <ds:X509Data>\n" +
                    "              <ds:X509Certificate>\n" +
                    getSPX509Certificate() +
                    "\n              </ds:X509Certificate>\n" +
                    "            </ds:X509Data>\n" +
                    "          </ds:KeyInfo>\n" +
                    "        </md:KeyDescriptor>");
        }

        sb.append("  </md:SPSSODescriptor>\n" +
                "</md:EntityDescriptor>");

        return sb.toString();
    }

    @Override
    public String getSPX509Certificate() {
        // Any exception is logged and turned into an empty string, so callers never see a keystore
        // failure directly.
        try {
            LOGGER.debug("Get Certificate");
            KeystoreUtils keystoreUtils = new KeystoreUtils();
            KeyStore keyStore = keystoreUtils.getKeyStore(getSAMLHome(), getSpEntityId());
            return keystoreUtils.getCertificate(keyStore);

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return "";
        }
    }

    /**
     * Wraps the bare certificate in PEM markers. With an empty certificate the result still
     * contains both markers around an empty line.
     */
    public String getSPX509CertificateWithHeaderAndFooter() {
        return "-----BEGIN CERTIFICATE-----\n" + getSPX509Certificate() + "\n-----END CERTIFICATE-----";
    }

    @Override
    public final String getAlias() {
        return "/plugins/servlet/saml/config";
    }

    @Override
    public boolean isInDebugMode() {
        // Uses the slf4j view of the "eu.nortaro.saml" logger at INFO, independent of the
        // "samlDebug" appender checked by debugLogEnabled.
        return LoggerFactory.getLogger("eu.nortaro.saml").isInfoEnabled();
    }


    @Override
    public void renewCertificate(SAMLSettings settings) {
        if (settings.isRenewCertificate()) {
            settings.setRenewCertificate(false);
            new KeystoreUtils().removeKeystore(getSAMLHome());
        }
    }

    @Override
    public void saveSettings(SAMLSettings samlSettings) {
        samlSettings.setModifiedTimestamp(System.currentTimeMillis());
        samlSettings.setSamlEndPoint(getBaseUrl() + "/plugins/servlet/saml/auth");
        samlSettings.setValidString(new KeystoreUtils().getValidString(samlSettings.getSpCert()));
        // Applying the debug flag here changes logger levels process-wide as a side effect of
        // saving.
        enableDebugLog(samlSettings.isEnableDebugLog());

        Gson gson = new Gson();
        String json = gson.toJson(samlSettings);
        setPluginSetting("saml2.settings", json);

        this.samlSettings = samlSettings;

    }

    @Override
    public String getVersion() {
        return "Unknown";
    }

    /**
     * Stored JSON under "saml2.settings" takes precedence. Only when it is absent are the older
     * per-key settings read, and that path also saves them as JSON, so later loads take the first
     * branch.
     */
    private void loadSettings() {

        Object objectSettings = getPluginSetting("saml2.settings");
        if (objectSettings != null) {
            String settings = objectSettings.toString();
            Gson gson = new Gson();
            samlSettings = gson.fromJson(settings, SAMLSettings.class);
        } else {
            samlSettings = loadOldSettings();
        }
        // samlSettings must already be assigned at this point. getSPXML reaches getSpEntityId,
        // which calls checkSettings, and a null field there would start another load.
        samlSettings.setSpXml(getSPXML());
        samlSettings.setSpCert(getSPX509CertificateWithHeaderAndFooter());
        samlSettings.setEnableDebugLog(debugLogEnabled());
        samlSettings.setVersion(getVersion());
        samlSettings.setValidString(new KeystoreUtils().getValidString(samlSettings.getSpCert()));
    }

    /**
     * Lazily loads the settings once. After that, getters use the cached object until saveSettings
     * or getSettings replaces it.
     */
    private void checkSettings() {
        if (samlSettings == null) {
            loadSettings();
        }
    }

    /**
     * Each missing key falls back to a default. Booleans are true only for the exact text "true".
     * Every value is cast to String, so a stored non-String value throws ClassCastException.
     */
    private SAMLSettings loadOldSettings() {
        SAMLSettings samlSettings = new SAMLSettings(getBaseUrl());

        samlSettings.setForceSAML(StringUtils.defaultString((String) getPluginSetting(FORCE_SAML_SETTING)).equals("true"));
        samlSettings.setDisableChangePassword(StringUtils.defaultString((String) getPluginSetting(DISABLE_CHANGE_PASSWORD), "false").equals("true"));
        samlSettings.setActivateUser(StringUtils.defaultString((String) getPluginSetting(ACTIVATE_USER), "false").equals("true"));
        samlSettings.setCreateUser(StringUtils.defaultString((String) getPluginSetting(CREATE_USER), "false").equals("true"));
        samlSettings.setCanCreateUsergroups(StringUtils.defaultString((String) getPluginSetting(CAN_CREATE_USERGROUPS), "false").equals("true"));
        samlSettings.setCanUpdateUsergroups(StringUtils.defaultString((String) getPluginSetting(CAN_UPDATE_USERGROUPS), "false").equals("true"));
        samlSettings.setCanRemoveUsergroups(StringUtils.defaultString((String) getPluginSetting(CAN_REMOVE_USERGROUPS), "false").equals("true"));
        samlSettings.setServiceDesk(StringUtils.defaultString((String) getPluginSetting(SERVICE_DESK), "false").equals("true"));
        samlSettings.setDefaultUsergroup(StringUtils.defaultString((String) getPluginSetting(DEFAULT_USERGROUP), ""));
        samlSettings.setAllowedUsergroups(StringUtils.defaultString((String) getPluginSetting(ALLOWED_USERGROUPS), ""));
        samlSettings.setButtonTitle(StringUtils.defaultString((String) getPluginSetting(BUTTON_TITLE_SETTING), "Login using SAML IDP Server"));
        samlSettings.setSpEntityId(StringUtils.defaultString((String) getPluginSetting(SP_ENTITY_ID_SETTING), getBaseUrl()));
        samlSettings.setIdpXml(StringUtils.defaultString((String) getPluginSetting(IDP_XML)));
        samlSettings.setIdpXmlProvider(StringUtils.defaultString((String) getPluginSetting(IDP_XML_PROVIDER), "text"));
        // Defaults are 7200 for the maximum authentication age and 60 for the response skew. A
        // stored non-numeric value makes Integer.parseInt throw NumberFormatException and aborts
        // the whole load.
        samlSettings.setMaxAuthenticationAge(Integer.parseInt(StringUtils.defaultString((String) getPluginSetting(MAX_AUTHENTICATION_AGE), "7200")));
        samlSettings.setResponseSkew(Integer.parseInt(StringUtils.defaultString((String) getPluginSetting(RESPONSE_SKEW), "60")));
        samlSettings.setShowButton(StringUtils.defaultString((String) getPluginSetting(SHOW_BUTTON_SETTING), "true").equals("true"));
        samlSettings.setHeaderUserName(StringUtils.defaultString((String) getPluginSetting(HEADER_USER_NAME), ""));
        samlSettings.setHeaderTokenName(StringUtils.defaultString((String) getPluginSetting(HEADER_TOKEN_NAME), ""));
        samlSettings.setHeaderTokenValue(StringUtils.defaultString((String) getPluginSetting(HEADER_TOKEN_VALUE), ""));

        String userMappingValue = (String) getPluginSetting(SAML_USER_MAPPING);
        // The user mapping is copied field by field only when the key exists and parses to a
        // non-null object. Otherwise the mapping fields keep their SAMLSettings defaults.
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

        // Saving persists the migrated values as JSON. It also applies the debug-log state and
        // stamps the modification time.
        saveSettings(samlSettings);
        return samlSettings;
    }
}
