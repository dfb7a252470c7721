package eu.nortaro.saml;

import eu.nortaro.saml.model.SAMLUserMapping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for user attributes and NameId.
 * Contains the SAMLUserMapping that defines what attribute
 * is used for which use like a username.
 */
public class SAMLUser {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAMLUser.class);

    /** Contains the SAML NameId */
    private String nameId;

    /** Contains key/value pairs of attributes */
    private Map<String, String[]> attributes = new HashMap<String, String[]>();

    /** Contains user-mapping configuration */
    private SAMLUserMapping samlUserMapping = new SAMLUserMapping();

    public String getNameId() {
        return nameId;
    }

    public void setNameId(String nameId) {
        this.nameId = nameId;
    }

    public Map<String, String[]> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String[]> attributes) {
        this.attributes = attributes;
    }

    public void addAttribute(String key, String[] values) {
        attributes.put(key, values);
    }

    public SAMLUserMapping getSamlUserMapping() {
        return samlUserMapping;
    }

    public void setSamlUserMapping(SAMLUserMapping samlUserMapping) {
        this.samlUserMapping = samlUserMapping;
    }

    @Override
    public String toString() {
        return "SAMLUser{" +
                "NameId='" + nameId + '\'' +
                ", attributes=" + getAttributesString() +
                '}';
    }

    public String getAttributesString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        boolean firstAttribute = true;

        if (attributes != null) {
            for (Map.Entry<String, String[]> attribute : attributes.entrySet()) {

                if (firstAttribute) {
                    firstAttribute = false;
                } else {
                    sb.append(",");
                }
                boolean firstValue = true;

                sb.append(attribute.getKey());
                sb.append(":[");

                for (String value : attribute.getValue()) {
                    if (firstValue) {
                        firstValue = false;
                    } else {
                        sb.append(",");
                    }

                    sb.append(" \"");
                    sb.append(value);
                    sb.append("\" ");
                }

                sb.append("]");
            }
        }

        sb.append("}");
        return sb.toString();
    }

    private String getValue(String fieldName) {
        if (fieldName == null || "NameId".equals(fieldName)) {
            return getNameId();
        }
        String[] values = new String[] {getValueFromExpression(fieldName)};

        if (values == null || values.length == 0) {
            return getNameId();
        }

        return values[0];
    }

    public String getValueFromExpression(String expression) {
        JexlEngine jexlEngine = new JexlBuilder().create();
        JexlContext jexlContext = new MapContext();
        jexlContext.set("NameId", getNameId());
        Set<Entry<String, String[]>> entries = attributes.entrySet();

        if (entries == null) {
            entries = new HashSet<Entry<String, String[]>>();
        }
        int index = 0;
        for (Entry<String, String[]> entry : entries) {
            String localVar = "nortaro_var" + index;
            jexlContext.set(localVar, entry.getValue()[0]);
            expression = expression.replace(entry.getKey(), localVar);
            index++;
        }
        try {
            JexlScript jexlScript = jexlEngine.createScript(expression);
            return jexlScript.execute(jexlContext).toString();
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
        return "";
    }

    public String[] getValuesFromExpression(String expression) {
        JexlEngine jexlEngine = new JexlBuilder().create();
        JexlContext jexlContext = new MapContext();
        jexlContext.set("NameId", getNameId());
        Set<Entry<String, String[]>> entries = attributes.entrySet();

        if (entries == null) {
            entries = new HashSet<Entry<String, String[]>>();
        }
        int index = 0;
        for (Entry<String, String[]> entry : entries) {
            String localVar = "nortaro_var" + index;
            String[] value = entry.getValue();
            if (value.length == 1) {
                jexlContext.set(localVar, value[0]);
            } else {
                jexlContext.set(localVar, value);
            }
            expression = expression.replace(entry.getKey(), localVar);
            index++;
        }
        try {
            JexlScript jexlScript = jexlEngine.createScript(expression);
            Object scriptResult = jexlScript.execute(jexlContext);

            if (scriptResult instanceof String) {
                return new String[] {(String)scriptResult};
            }
            String[] result = (String[])(String[])scriptResult;
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
        return new String[] {};
    }

    public String getUserId() {
        return getValue(samlUserMapping.getUseridField());
    }

    public String getEmail() {
        return getValue(samlUserMapping.getEmailField());
    }

    public String getUsername() {
        return getValue(samlUserMapping.getUsernameField());
    }

    public String[] getGroups() {
        if (samlUserMapping.getGroupsField() == null) {
            return new String[0];
        }
        String[] groups = getValuesFromExpression(samlUserMapping.getGroupsField());
        if (groups.length == 1) {
            groups = groups[0].split(",");
        }
        return groups;
    }

    public String getAvatarBase64() {
        String[] values = getValuesFromExpression(samlUserMapping.getAvatarField());

        if (values == null || values.length == 0) {
            return null;
        }

        return values[0];
    }

    public boolean isMemberOfUsergroups(String[] usergroups) {
        String[] groups = getGroups();
        for (String group : groups) {
            for (String usergroup : usergroups) {
                if (trimQuotes(usergroup).equals(group)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determines wether the user is allowed to login
     *
     * @param allowedUsergroups Contains a list of usergroups that are allowed to login
     * users not part of these groups are deined to log in for this app
     * @return True if SAML user is allowed to login, otherwise false
     */
    public boolean isAllowedToUsergroups(String allowedUsergroups) {
        // return true, if usergroups are not specified
        if (allowedUsergroups == null
                || allowedUsergroups.trim().length() == 0) {
            return true;
        }

        // allow all users
        if ("*".equals(allowedUsergroups.trim())) {
            return true;
        } else if ("+".equals(allowedUsergroups.trim())
                && getGroups().length > 0) {
            // allow from one group
            return true;
        }

        // split by comma but not in quotes
        String[] usergroups = splitByCommaNotInQuote(allowedUsergroups);

        return isMemberOfUsergroups(usergroups);
    }

    public String[] splitByCommaNotInQuote(String string) {
        return string.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
    }

    public String trimQuotes(String string) {
        // trim quotes
        return string.replaceAll("^\"(.*)\"$", "$1");
    }
}
