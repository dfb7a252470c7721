/*
 * Holds a SAML user's NameID and attributes and derives the user ID, e-mail, username, groups and
 * avatar from them through a SAMLUserMapping whose fields are JEXL expressions over attribute
 * names. The expression methods rename each attribute to a generated variable, longest name first,
 * bind its value in a JEXL context next to NameId, and evaluate the script. isAllowedToUsergroups
 * then parses a comma-separated allowed list and compares it with getGroups.
 */
package eu.nortaro.saml;

import eu.nortaro.saml.model.SAMLUserMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an authenticated SAML user with its attributes.
 */
public class SAMLUser {
    private static final Logger LOGGER = LoggerFactory.getLogger(SAMLUser.class);
    private String nameId;
    /**
     * Maps each attribute name to its values as filled by SAMLContext.getUser; a name added twice
     * keeps only the last array.
     */
    private Map<String, String[]> attributes;
    private SAMLUserMapping samlUserMapping;

    public SAMLUser() {
        attributes = new HashMap<>();
        // Starts with a default mapping so the mapping getters have an object to read before
        // setSamlUserMapping is called.
        samlUserMapping = new SAMLUserMapping();
    }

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

    public void addAttribute(String name, String[] values) {
        attributes.put(name, values);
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

    /**
     * For mail = [a, b] this builds {mail:[ "a" , "b" ]}. Attributes are joined by a bare comma in
     * the map's iteration order, which a HashMap does not fix.
     */
    public String getAttributesString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");

        boolean firstAttr = true;
        if (attributes != null) {
            for (Map.Entry<String, String[]> attr : attributes.entrySet()) {
                if (firstAttr) {
                    firstAttr = false;
                } else {
                    sb.append(",");
                }

                boolean firstValue = true;
                sb.append(attr.getKey());
                sb.append(":[");
                for (String value : attr.getValue()) {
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

    /**
     * A null field or the literal NameId gives the NameID directly. Otherwise the field is
     * evaluated, and an empty result, which also stands for a failed or null evaluation, falls
     * back to the NameID.
     */
    private String getValue(String key) {
        if (key == null || "NameId".equals(key)) {
            return getNameId();
        } else {
            String value = getValueFromExpression(key);

            if (value.isEmpty()) {
                return getNameId();
            }
            return value;
        }
    }

    /**
     * Each attribute is bound with its first value only, or with null for an empty array, so
     * multi-valued attributes act as single strings here.
     */
    public String getValueFromExpression(String key) {
        JexlEngine jexl = new JexlBuilder().create();
        JexlContext jc = new MapContext();
        jc.set("NameId", getNameId());

        Set<Map.Entry<String, String[]>> entities = attributes.entrySet();
        if (entities == null) {
            entities = new HashSet<>();
        }

        int counter = 0;
        // Example: with attributes "first.name" and "name" and the expression first.name + ' ' +
        // name, the longer name becomes nortaro_var0 first, then name becomes nortaro_var1. In the
        // other order, name inside first.name would be replaced, because a dot is not a word
        // character.
        for (Map.Entry<String, String[]> entry : longestNameFirst(entities)) {
            String varName = "nortaro_var" + counter;
            jc.set(varName, entry.getValue().length == 0 ? null : entry.getValue()[0]);
            key = replaceName(key, entry.getKey(), varName);
            counter++;
        }

        try {
            JexlScript e = jexl.createScript(key);
            // A null result makes toString throw, which the catch turns into an empty string like
            // any parse or evaluation error.
            return e.execute(jc).toString();
        } catch (Exception e) {
            LOGGER.error("Error Evaluating Expression", e);
            return "";
        }
    }

    /**
     * Like getValueFromExpression, but a single-valued attribute is bound as a String and any
     * other as the whole array, so an expression can yield several values. A String result becomes
     * a one-element array; a null result or an error gives an empty array.
     */
    public String[] getValuesFromExpression(String key) {
        JexlEngine jexl = new JexlBuilder().create();
        JexlContext jc = new MapContext();
        jc.set("NameId", getNameId());

        Set<Map.Entry<String, String[]>> entities = attributes.entrySet();
        if (entities == null) {
            entities = new HashSet<>();
        }

        int counter = 0;
        for (Map.Entry<String, String[]> entry : longestNameFirst(entities)) {
            String varName = "nortaro_var" + counter;
            String[] value = entry.getValue();
            if (value.length == 1) {
                jc.set(varName, value[0]);
            }
            else {
                jc.set(varName, value);
            }
            key = replaceName(key, entry.getKey(), varName);
            counter++;
        }

        try {
            JexlScript e = jexl.createScript(key);
            Object result = e.execute(jc);
            if (result instanceof String) {
                return new String[] {(String) result};
            }

            String[] values = (String[]) result;
            if (values != null) {

                return values;
            }
            return new String[0];
        } catch (Exception e) {
            LOGGER.error(String.format("Error Evaluating Expression: %s",e.getMessage()));
            return new String[0];
        }

    }

    /**
     * The attributes with the longest names first, so that a name inside another one is replaced
     * only after the longer one.
     */
    private static List<Map.Entry<String, String[]>> longestNameFirst(Set<Map.Entry<String, String[]>> entities) {
        List<Map.Entry<String, String[]>> sorted = new ArrayList<>(entities);
        // Sorts by name length, longest first; names of equal length keep no fixed order, since
        // the map itself has none.
        sorted.sort((a, b) -> b.getKey().length() - a.getKey().length());
        return sorted;
    }

    /**
     * Replaces the attribute name where it stands as a whole name, not inside a longer word.
     */
    private static String replaceName(String expression, String name, String varName) {
        // The name is quoted so that characters such as dots match literally. The look-arounds
        // require no letter, digit or underscore on either side: for the name mail, mail2 is left
        // alone, while mail + 'x' is replaced.
        return expression.replaceAll("(?<!\\w)" + Pattern.quote(name) + "(?!\\w)", varName);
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

    /**
     * A single result is split on commas, so one attribute value a,b yields the groups a and b,
     * and the pieces are not trimmed. A null groups field gives no groups.
     */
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

    /**
     * Returns the first value the avatar expression yields, or null when it yields none.
     */
    public String getAvatarBase64() {
            String[] values = getValuesFromExpression(samlUserMapping.getAvatarField());
           if (values == null || values.length == 0) {
                return null;
            }
            return values[0];
        }

    /**
     * Checks if user is member of at least one usergroup.
     *
     * @param allowedUsergroups Array of usergroups.
     * @return True of user is a member of at least one usergroup, else false.
     */
    public boolean isMemberOfUsergroups(String[] allowedUsergroups){
        // Compares each allowed entry, after trimming and removing one pair of surrounding quotes,
        // with each group by exact, case-sensitive equality, and returns true on the first match.
        String[] myGroups = getGroups();
        for (String myGroup : myGroups) {
            for (String allowedUsergroup : allowedUsergroups) {
                if (trimQuotes(allowedUsergroup.trim()).equals(myGroup)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if user is allowed to log in.
     *
     * @return True if user is member of at least one allowed usergroup. False
     * if user isn't member of at least one allowed usergroup.
     */
    public boolean isAllowedToUsergroups(String allowedUsergroups) {

        // If allowedUsergroups is null or empty, all users are allowed (no usergroups are restricted).
        if (allowedUsergroups == null || allowedUsergroups.trim().length() == 0) {
            return true;
        }

        // If allowedUsergroups is * (asterisk), all users are allowed (no usergroups are restricted).
        if ("*".equals(allowedUsergroups.trim())) {
            return true;
        }
        // If allowedUsergroups is + (plus), all users with at least one group are allowed
        if ("+".equals(allowedUsergroups.trim()) && this.getGroups().length > 0) {
            return true;
        }


        // Get allowed usergroups in an array.
        String[] allowedUserGroupsArr = splitByCommaNotInQuote(allowedUsergroups);

        return isMemberOfUsergroups(allowedUserGroupsArr);
    }

    /**
     * Splits csv string.
     */
    public String[] splitByCommaNotInQuote(String str) {
        // Splits only on commas followed by an even number of quotes, that is, commas outside
        // quotes: a,"b,c",d gives a, "b,c" and d. The limit of -1 keeps trailing empty entries, so
        // a, gives a and an empty string.
        return str.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
    }

    /**
     * Removes quotes before and after string.
     */
    public String trimQuotes(String str) {
        // Removes one pair of quotes only when the string both starts and ends with one: "b,c"
        // becomes b,c.
        return str.replaceAll("^\"(.*)\"$", "$1");
    }
}
