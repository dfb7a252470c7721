/*
 * Carries five names taken from the assertion, with defaults equal to those in SAMLSettings, which
 * fills them through createSAMLUserMapping. The setters do no checking, so null or blank names are
 * stored as given.
 */
package eu.nortaro.saml.model;

public class SAMLUserMapping {
	
	private String useridField = "NameId";
	private String usernameField = "name";
	private String emailField = "email";
	private String groupsField = "eduPersonAffiliation";
	private String avatarField = "thumbnailPhoto";
	
	public String getUseridField() {
		return useridField;
	}
	public void setUseridField(String useridField) {
		this.useridField = useridField;
	}
	public String getUsernameField() {
		return usernameField;
	}
	public void setUsernameField(String usernameField) {
		this.usernameField = usernameField;
	}
	public String getEmailField() {
		return emailField;
	}
	public void setEmailField(String emailField) {
		this.emailField = emailField;
	}
	public String getGroupsField() {
		return groupsField;
	}
	public void setGroupsField(String groupsField) {
		this.groupsField = groupsField;
	}
	public String getAvatarField() {
		return avatarField;
	}
	public void setAvatarField(String avatarField) {
		this.avatarField = avatarField;
	}
	
}
