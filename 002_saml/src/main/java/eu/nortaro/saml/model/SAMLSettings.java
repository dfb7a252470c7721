package eu.nortaro.saml.model;

import eu.nortaro.saml.SAMLVelocityUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutable holder of the plugin's SAML configuration. Field defaults apply when a value was never
 * set; fields without an initializer start as null or false.
 */
public class SAMLSettings {
    private static final Log log = LogFactory.getLog("SAMLSettings");

    boolean showLogin = true;
    boolean showButton = true;

    boolean serviceDesk;

    boolean showServiceDeskLogin = true;

    boolean forceSAML;

    boolean activateUser;

    boolean createUser;
    boolean canCreateUsergroups;
    boolean canUpdateUsergroups;
    boolean canRemoveUsergroups;

    boolean disableChangePassword;
    boolean enableDebugLog;
    /**
     * This defaults to true, so the InResponseTo check is off unless it is turned on explicitly.
     */
    boolean disableInResponseToCheck = true;
    boolean useEmailForLookup;

    boolean singleLogout = false;

    boolean renewCertificate = false;

    String buttonTitle = "Login using SAML IDP Server";

    /**
     * The user id is taken from the NameId by default. The empty strings mean the other attributes
     * are not mapped.
     */
    String createUserId = "NameId";
    String createUserName = "";
    String createUserEmail = "";
    String createUserGroups = "";
    String syncProfilePicture = "";

    String defaultUsergroup;

    /**
     * This must be "url", "text" or "file" for validateXml to check idpXml. Any other value passes
     * without checks.
     */
    String idpXmlProvider = "url";
    String idpXml = "";

    String samlEndPoint;
    String spEntityId;

    String spXml = "";
    String spCert = "";

    /**
     * Both values are plain ints; the unit is left to the code that reads them.
     */
    int maxAuthenticationAge = 7200;
    int responseSkew = 60;

    String allowedUsergroups;

    String restrictedUsergroups;

    String headerUserName;
    String headerTokenName;
    /**
     * Header authentication in SAMLLoginFilter runs only when the names and the value are all
     * non-blank.
     */
    String headerTokenValue;

    boolean enableAvatarServlet = false;
    String tokenAvatarServlet;

    String version = "Unknown";

    String validString;

    /**
     * The value 0 stands for a timestamp that was never set.
     */
    private long modifiedTimestamp = 0;

    public boolean isShowLogin() {
        return showLogin;
    }

    public void setShowLogin(boolean showLogin) {
        this.showLogin = showLogin;
    }

    public boolean isShowButton() {
        return showButton;
    }

    public void setShowButton(boolean showButton) {
        this.showButton = showButton;
    }

    public boolean isServiceDesk() {
        return serviceDesk;
    }

    public void setServiceDesk(boolean serviceDesk) {
        this.serviceDesk = serviceDesk;
    }

    public boolean isShowServiceDeskLogin() {
        return showServiceDeskLogin;
    }

    public void setShowServiceDeskLogin(boolean showServiceDeskLogin) {
        this.showServiceDeskLogin = showServiceDeskLogin;
    }

    public boolean isForceSAML() {
        return forceSAML;
    }

    public void setForceSAML(boolean forceSAML) {
        this.forceSAML = forceSAML;
    }

    public boolean isActivateUser() {
        return activateUser;
    }

    public void setActivateUser(boolean activateUser) {
        this.activateUser = activateUser;
    }

    public boolean isCreateUser() {
        return createUser;
    }

    public void setCreateUser(boolean createUser) {
        this.createUser = createUser;
    }

    public boolean isCanCreateUsergroups() {
        return canCreateUsergroups;
    }

    public void setCanCreateUsergroups(boolean canCreateUsergroups) {
        this.canCreateUsergroups = canCreateUsergroups;
    }

    public boolean isCanUpdateUsergroups() {
        return canUpdateUsergroups;
    }

    public void setCanUpdateUsergroups(boolean canUpdateUsergroups) {
        this.canUpdateUsergroups = canUpdateUsergroups;
    }

    public boolean isCanRemoveUsergroups() {
        return canRemoveUsergroups;
    }

    public void setCanRemoveUsergroups(boolean canRemoveUsergroups) {
        this.canRemoveUsergroups = canRemoveUsergroups;
    }

    public boolean isDisableChangePassword() {
        return disableChangePassword;
    }

    public void setDisableChangePassword(boolean disableChangePassword) {
        this.disableChangePassword = disableChangePassword;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getCreateUserName() {
        return createUserName;
    }

    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    public String getCreateUserEmail() {
        return createUserEmail;
    }

    public void setCreateUserEmail(String createUserEmail) {
        this.createUserEmail = createUserEmail;
    }

    public String getSyncProfilePicture() {
        return syncProfilePicture;
    }

    public void setSyncProfilePicture(String syncProfilePicture) {
        this.syncProfilePicture = syncProfilePicture;
    }

    public String getIdpXmlProvider() {
        return idpXmlProvider;
    }

    public void setIdpXmlProvider(String idpXmlProvider) {
        this.idpXmlProvider = idpXmlProvider;
    }

    public String getIdpXml() {
        return idpXml;
    }

    public void setIdpXml(String idpXml) {
        this.idpXml = idpXml;
    }

    public String getCreateUserGroups() {
        return createUserGroups;
    }

    public void setCreateUserGroups(String createUserGroups) {
        this.createUserGroups = createUserGroups;
    }

    public String getDefaultUsergroup() {
        return defaultUsergroup;
    }

    public void setDefaultUsergroup(String defaultUsergroup) {
        this.defaultUsergroup = defaultUsergroup;
    }

    public String getSamlEndPoint() {
        return samlEndPoint;
    }

    public void setSamlEndPoint(String samlEndPoint) {
        this.samlEndPoint = samlEndPoint;
    }

    public String getSpEntityId() {
        return spEntityId;
    }

    public void setSpEntityId(String spEntityId) {
        this.spEntityId = spEntityId;
    }

    public int getMaxAuthenticationAge() {
        return maxAuthenticationAge;
    }

    public void setMaxAuthenticationAge(int maxAuthenticationAge) {
        this.maxAuthenticationAge = maxAuthenticationAge;
    }

    public int getResponseSkew() {
        return responseSkew;
    }

    public void setResponseSkew(int responseSkew) {
        this.responseSkew = responseSkew;
    }

    public String getAllowedUsergroups() {
        return allowedUsergroups;
    }

    public void setAllowedUsergroups(String allowedUsergroups) {
        this.allowedUsergroups = allowedUsergroups;
    }

    public String getHeaderUserName() {
        return headerUserName;
    }

    public void setHeaderUserName(String headerUserName) {
        this.headerUserName = headerUserName;
    }

    public String getHeaderTokenName() {
        return headerTokenName;
    }

    public void setHeaderTokenName(String headerTokenName) {
        this.headerTokenName = headerTokenName;
    }

    public String getHeaderTokenValue() {
        return headerTokenValue;
    }

    public void setHeaderTokenValue(String headerTokenValue) {
        this.headerTokenValue = headerTokenValue;
    }

    public boolean isEnableAvatarServlet() {
        return enableAvatarServlet;
    }

    public void setEnableAvatarServlet(boolean enableAvatarServlet) {
        this.enableAvatarServlet = enableAvatarServlet;
    }

    public String getTokenAvatarServlet() {
        return tokenAvatarServlet;
    }

    public void setTokenAvatarServlet(String tokenAvatarServlet) {
        this.tokenAvatarServlet = tokenAvatarServlet;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public String getSpXml() {
        return spXml;
    }

    public void setSpXml(String spXml) {
        this.spXml = spXml;
    }

    public String getSpCert() {
        return spCert;
    }

    public void setSpCert(String spCert) {
        this.spCert = spCert;
    }

    public String getRestrictedUsergroups() {
        return restrictedUsergroups;
    }

    public void setRestrictedUsergroups(String restrictedUsergroups) {
        this.restrictedUsergroups = restrictedUsergroups;
    }

    public boolean isEnableDebugLog() {
        return enableDebugLog;
    }

    public void setEnableDebugLog(boolean enableDebugLog) {
        this.enableDebugLog = enableDebugLog;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isDisableInResponseToCheck() {
        return disableInResponseToCheck;
    }

    public void setDisableInResponseToCheck(boolean disableInResponseToCheck) {
        this.disableInResponseToCheck = disableInResponseToCheck;
    }

    public boolean isSingleLogout() {
        return singleLogout;
    }

    public void setSingleLogout(boolean singleLogout) {
        this.singleLogout = singleLogout;
    }

    public boolean isRenewCertificate() {
        return renewCertificate;
    }

    public void setRenewCertificate(boolean renewCertificate) {
        this.renewCertificate = renewCertificate;
    }

    public String getValidString() {
        return validString;
    }

    public void setValidString(String validString) {
        this.validString = validString;
    }

    public SAMLSettings() {
    }

    public SAMLSettings(String baseUrl) {
        setSamlEndPoint(baseUrl + "/plugins/servlet/saml/auth");
        setSpEntityId(baseUrl);
    }

    /**
     * Copies the attribute-name fields into a new mapping. Later changes to these settings do not
     * affect a mapping that was already created.
     */
    public SAMLUserMapping createSAMLUserMapping() {
        SAMLUserMapping samlUserMapping = new SAMLUserMapping();
        samlUserMapping.setUseridField(createUserId);
        samlUserMapping.setUsernameField(createUserName);
        samlUserMapping.setEmailField(createUserEmail);
        samlUserMapping.setGroupsField(createUserGroups);
        samlUserMapping.setAvatarField(syncProfilePicture);
        return samlUserMapping;
    }

    /**
     * Splits on commas and trims each entry. For example, "a, b ,c" gives ["a","b","c"]. A null or
     * empty value gives an empty array. Blank entries such as the one in "a,,b" stay in the result
     * as "".
     */
    public String[] getRestrictedUserGroupList() {
        String[] userGroups = new String[0];

        if (this.restrictedUsergroups != null && restrictedUsergroups.length() > 0) {
            userGroups = restrictedUsergroups.split(",");
            userGroups = Arrays.stream(userGroups).map(String::trim).toArray(String[]::new);
        }

        return userGroups;
    }

    public boolean isUseEmailForLookup() {
        return useEmailForLookup;
    }

    public void setUseEmailForLookup(boolean useEmailForLookup) {
        this.useEmailForLookup = useEmailForLookup;
    }

    /**
     * Returns 1 when any message was added and 0 when the settings were saved. The messages list
     * must not be null and should start empty, because any entry already in it also yields 1.
     */
    public int validate(SAMLSettings currentSettings, List<String> messages) {
        SAMLVelocityUtils velocityUtils = new SAMLVelocityUtils();

        // Each invalid field is reverted to the current stored value, so the object never keeps a
        // blank entity id, blank IdP XML or blank button title.
        if (!validate(getSpEntityId(), velocityUtils.getText("saml2Plugin.admin.spEntityIdEmpty"), messages)) {
            setSpEntityId(currentSettings.getSpEntityId());
        }
        // The provider and the XML are reverted together, so a provider type is never paired with
        // XML from another source.
        if (!validateXml(getIdpXml(), velocityUtils, messages)) {
            setIdpXmlProvider(currentSettings.getIdpXmlProvider());
            setIdpXml(currentSettings.getIdpXml());
        }
        if (!validate(getButtonTitle(), velocityUtils.getText("saml2Plugin.admin.buttonTitleEmpty"), messages)) {
            setButtonTitle(currentSettings.getButtonTitle());
        }
        // This only adds a message and reverts nothing. The check fails when both standard login
        // options are off, or when both service desk flags are off.
        if (!isShowLogin() && !isShowButton() || !isShowServiceDeskLogin() && !isServiceDesk()) {
            messages.add(velocityUtils.getText("saml2plugin.admin.atLeastOneLoginRequired"));
        }
        
        if (messages.size() > 0) {
            return 1;
        }
        // The saved message is added only on success, which keeps the count check above
        // meaningful.
        messages.add(velocityUtils.getText("saml2plugin.admin.message.saved"));
        return 0;
    }

    /**
     * Treats null, empty and whitespace-only strings as missing. It records the message and
     * returns false for them.
     */
    private boolean validate(String value, String message, List<String> messages) {
        if (StringUtils.isBlank(value)) {
            addMessage(messages, message);
            return false;
        } else {
            return true;
        }
    }

    private boolean validateXml(String value, SAMLVelocityUtils velocityUtils,
            List<String> messages) {
        // A blank value fails first. Otherwise the branch follows idpXmlProvider, compared without
        // regard to case.
        if (!validate(getIdpXml(), velocityUtils.getText("saml2Plugin.admin.idpXmlEmpty"), messages)) {
            return false;
        } else if (idpXmlProvider.equalsIgnoreCase("text")) {
            return checkXml(new StringReader(value), velocityUtils, messages);
        } else if (idpXmlProvider.equalsIgnoreCase("url")) {
            try {
                URL url = new URL(value);
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                // This opens a live HTTP connection during validation. Any failure, including a
                // bad URL or an I/O error, becomes an invalid-XML message.
                return checkXml(new InputStreamReader(huc.getInputStream()), velocityUtils, messages);
            } catch (Exception ex) {
                addExceptionMessage(ex, messages, velocityUtils);
                return false;
            }
        } else if (idpXmlProvider.equalsIgnoreCase("file")) {
            try {
                // Only a missing file is caught here. Other exceptions thrown by checkXml would
                // propagate to the caller.
                return checkXml(new FileReader(value), velocityUtils, messages);
            } catch (FileNotFoundException e) {
                addExceptionMessage(e, messages, velocityUtils);
                return false;
            }
        }
        return true;
    }

    /**
     * A null list is tolerated here, and the message is dropped.
     */
    private void addMessage(List<String> messages, String message) {
        if (messages != null) {
            messages.add(message);
        }
    }

    // the IdP metadata content itself is currently accepted without inspection
    private boolean checkXml(Reader reader, SAMLVelocityUtils velocityUtils,
            List<String> messages) {
        return true;
    }

    private String readerToString(Reader reader) throws IOException {
        // Reads in 8K chunks. The reader is closed only when the loop finishes without an
        // exception.
        char[] arr = new char[8 * 1024];
        StringBuilder buffer = new StringBuilder();
        int numCharsRead;
        while ((numCharsRead = reader.read(arr, 0, arr.length)) != -1) {
            // skip byte order marker
            int offset = 0;
            // Any chunk that starts with U+FEFF has that character dropped.
            if (arr[0] == '\uFEFF') {
                offset = 1;
            }
            buffer.append(arr, offset, numCharsRead-offset);
        }
        reader.close();
        return buffer.toString();
    }

    private void addExceptionMessage(Exception exception, List<String> messages, SAMLVelocityUtils velocityUtils) {
        String message = velocityUtils.getText("saml2Plugin.admin.idpXmlInvalid");
        // The exception text is escaped for ECMAScript because messages may be written into page
        // script. The result looks like "<invalid text> (<escaped message>)".
        addMessage(messages, String.format("%s (%s)", message, StringEscapeUtils.escapeEcmaScript(exception.getMessage())));
    }
}
