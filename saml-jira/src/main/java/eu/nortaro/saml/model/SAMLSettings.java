/*
 * Holds the plugin's admin settings as a mutable bean with defaults, and checks an edited copy
 * against the settings currently in force. validate checks the SP entity id, the IdP metadata and
 * the button title in that order. Each field that fails is set back to the value in
 * currentSettings and a message is added. IdP metadata is taken as inline text, fetched from a URL
 * or read from a file, depending on idpXmlProvider, and is then parsed with an OpenSAML parser
 * pool. The other methods derive values from fields: createSAMLUserMapping builds a mapping
 * object, and getRestrictedUserGroupList splits a group list.
 */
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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.w3c.dom.Document;

public class SAMLSettings {
	
	private static final Log log = LogFactory.getLog("SAMLSettings");
	
	/**
	 * validate reports an error when showLogin and showButton are both false, but it does not
	 * change either flag.
	 */
	boolean showLogin = true;
	boolean showButton = true;
	
	/**
	 * validate also reports an error when showServiceDeskLogin and serviceDesk are both false.
	 * With the defaults (false and true), this check passes.
	 */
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
	boolean disableInResponseToCheck;
	boolean useEmailForLookup;
	
	boolean singleLogout = false;
	boolean renewCertificate = false;
	
	String buttonTitle = "Login using SAML IDP Server";
	
	/**
	 * These defaults match SAMLUserMapping's own defaults, and createSAMLUserMapping copies these
	 * four names and syncProfilePicture into a new mapping.
	 */
	String createUserId = "NameId";
	String createUserName = "name";
	String createUserEmail = "email";
	String createUserGroups = "eduPersonAffiliation";
	
	String syncProfilePicture = "thumbnailPhoto";
	
	String defaultUsergroup;
	
	/**
	 * Chooses how validateXml treats idpXml: "text", "url" or "file", compared case-insensitively.
	 * Any other value gets only the blank check, and no parse.
	 */
	String idpXmlProvider = "text";
	String idpXml = "";
	
	String samlEndPoint;
	String spEntityId;
	String spXml = "";
	String spCert = "";
	
	int maxAuthenticationAge = 7200;
	
	int responseSkew = 60;
	
	/**
	 * restrictedUsergroups is a comma-separated list that getRestrictedUserGroupList splits. Both
	 * group strings may be null, since they have no default.
	 */
	String allowedUsergroups;
	String restrictedUsergroups;
	
	String headerUserName;
	String headerTokenName;
	String headerTokenValue;
	
	boolean enableAvatarServlet = false;
	
	String tokenAvatarServlet;
	
	String version = "Unknown";
	
	String validString;
	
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
	
	public SAMLSettings() {}
	/**
	 * Derives both endpoint values by plain concatenation, so a base B yields B +
	 * "/plugins/servlet/saml/auth". A base ending in "/" gives a double slash.
	 */
	public SAMLSettings(String baseUrl) {
		setSamlEndPoint(baseUrl + "/plugins/servlet/saml/auth");
		setSpEntityId(baseUrl);
	}
	
	/**
	 * Builds a new mapping on each call from the current field values. Later setter calls on these
	 * settings do not reach a mapping already returned.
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
	 * Returns an empty array for null or "". Otherwise it splits on commas and trims each part, so
	 * " a, b ,c" gives [a, b, c]. String.split drops trailing empties, so "a," gives [a], but
	 * "a,,b" keeps an empty middle entry.
	 */
	public String[] getRestrictedUserGroupList() {
		String[] userGroups = new String[0];
		if (restrictedUsergroups != null && restrictedUsergroups.length() > 0) {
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
	 * Returns 1 if messages holds any entry after the checks, and 0 otherwise. On 0 it also adds
	 * the saved message. Fields that fail are reverted from currentSettings, so on return this
	 * object carries only values that passed, except the login flags. messages must not be null
	 * here, because size() and add() are called on it directly.
	 */
	public int validate(SAMLSettings currentSettings, List<String> messages) {
		SAMLVelocityUtils velocityUtils = new SAMLVelocityUtils();
		if (!validate(getSpEntityId(), velocityUtils.getText("saml2Plugin.admin.spEntityIdEmpty"), messages)) {
			setSpEntityId(currentSettings.getSpEntityId());
		}
		// On failure, the provider and the XML are both reverted together, so a provider is never
		// left paired with a source meant for another provider.
		if (!validateXml(getIdpXml(), velocityUtils, messages)) {
			setIdpXmlProvider(currentSettings.getIdpXmlProvider());
			setIdpXml(currentSettings.getIdpXml());
		}
		if (!validate(getButtonTitle(), velocityUtils.getText("saml2Plugin.admin.buttonTitleEmpty"), messages)) {
			setButtonTitle(currentSettings.getButtonTitle());
		}
		
		// The two conditions are independent: either pair being all false adds the message, even
		// when the other pair is fine.
		if ((!isShowLogin() && !isShowButton()) || (!isShowServiceDeskLogin() && !isServiceDesk())) {
			messages.add(velocityUtils.getText("saml2plugin.admin.atLeastOneLoginRequired"));
		}
		// The count includes any entries the caller put in messages before the call, so a
		// non-empty list passed in always yields 1.
		if (messages.size() > 0) {
			return 1;
		} else {
			messages.add(velocityUtils.getText("saml2plugin.admin.message.saved"));
			return 0;
		}
	}

	/**
	 * StringUtils.isBlank treats null, "" and whitespace-only text as missing. Only then is the
	 * message added and false returned.
	 */
	private boolean validate(String value, String message, List<String> messages) {
		if (StringUtils.isBlank(value)) {
			addMessage(messages, message);
			return false;
		}
		return true;
	}

	/**
	 * The blank check reads the idpXml field, while the parse uses value. The only caller passes
	 * that same field, so they agree.
	 */
	private boolean validateXml(String value, SAMLVelocityUtils velocityUtils, List<String> messages) {
		if (!validate(getIdpXml(), velocityUtils.getText("saml2Plugin.admin.idpXmlEmpty"), messages)) {
			return false;
		}
		if (idpXmlProvider.equalsIgnoreCase("text")) {
			return checkXml(new StringReader(value), velocityUtils, messages);
		} else if (idpXmlProvider.equalsIgnoreCase("url")) {
			// Any exception here is turned into a message: a malformed URL, an I/O failure, or an
			// error status raised by getInputStream. A URL whose connection is not an
			// HttpURLConnection fails the cast with a ClassCastException, which is caught the same
			// way.
			try {
				URL url = new URL(value);
				HttpURLConnection huc = (HttpURLConnection) url.openConnection();
				return checkXml(new InputStreamReader(huc.getInputStream()), velocityUtils, messages);
			} catch (Exception ex) {
				addExceptionMessage(ex, messages, velocityUtils);
				return false;
			}
		} else if (idpXmlProvider.equalsIgnoreCase("file")) {
			// Only the open can throw here. Read and parse errors are caught inside checkXml.
			try {
				return checkXml(new FileReader(value), velocityUtils, messages);
			} catch (FileNotFoundException e) {
				addExceptionMessage(e, messages, velocityUtils);
				return false;
			}
		}
		// Reached only for an unrecognised provider, which passes without any parse.
		return true;
	}
	
	/**
	 * Tolerates a null list, unlike the public validate, which needs a list.
	 */
	private void addMessage(List<String> messages, String message) {
		if (messages != null) {
			messages.add(message);
		}
	}
	
	/**
	 * Checks only that the text parses as XML. No element of the parsed document is inspected. A
	 * new parser pool is built and initialised on each call. On any failure the full text is
	 * logged and one message is added.
	 */
	private boolean checkXml(Reader reader, SAMLVelocityUtils velocityUtils, List<String> messages) {
		String xmlString = "";
		try {
		    // Reading sits inside the try, so read errors are reported like parse errors. If
		    // reading fails, xmlString stays "", and the log line shows empty text.
		    xmlString = readerToString(reader);
		    StaticBasicParserPool parserPool = new StaticBasicParserPool();
		    parserPool.initialize();
		    Document document = parserPool.parse(new StringReader(xmlString));
		    if (document != null) {
		    	return true;
		    } else {
		    	log.error(String.format("Invalid xml: %s", xmlString));
		    	String message = velocityUtils.getText("saml2Plugin.admin.idpXmlInvalid");
		    	addMessage(messages, message);
		    	return false;
		    }
		    
		} catch (Exception e) {
			log.error(String.format("Invalid xml: %s", xmlString));
			addExceptionMessage(e, messages, velocityUtils);
			return false;
		}
	}
	
	/**
	 * Reads in 8192-char chunks and closes the reader, also when read throws; the exception
	 * propagates.
	 */
	private String readerToString(Reader reader) throws IOException {
		char[] arr = new char[8 * 1024];
	    StringBuilder buffer = new StringBuilder();
	    int numCharsRead;
	    try (Reader input = reader) {
		    // read may return fewer than 8192 chars, so only numCharsRead of them, minus a skipped
		    // mark, are appended.
		    while ((numCharsRead = input.read(arr, 0, arr.length)) != -1) {
		        int offset = 0;
				// skip a byte order mark at the start of the chunk
				if (arr[0] == 65279) {
					offset = 1;
				}
		        buffer.append(arr, offset, numCharsRead-offset);
		    }
	    }
	    return buffer.toString();
	    
	}
	
	/**
	 * Produces the invalid-XML text followed by the exception message in parentheses, for example
	 * "<text> (Connection refused)". escapeJavaScript escapes quotes and backslashes in that
	 * message. A null exception message shows as "null".
	 */
	private void addExceptionMessage(Exception exception, List<String> messages, SAMLVelocityUtils velocityUtils) {
		String message = velocityUtils.getText("saml2Plugin.admin.idpXmlInvalid");
		addMessage(messages, String.format("%s (%s)", message, StringEscapeUtils.escapeJavaScript(exception.getMessage())));
	}

}
