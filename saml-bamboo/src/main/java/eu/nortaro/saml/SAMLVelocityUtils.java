package eu.nortaro.saml;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Provide access to resource bundles and convienient functions
 * to work with texts in Velocity templates
 */
public class SAMLVelocityUtils {

    /** Used to access text resources */
    private final ResourceBundle resourceBundle;

    public SAMLVelocityUtils() {
        // TODO: get current session's locale
        Locale locale = new Locale("en", "EN");
        // Construction fails if no "saml" bundle exists.
        resourceBundle = ResourceBundle.getBundle("saml", locale);
    }

    public String getText(String key) {
        // Throws MissingResourceException for an unknown key instead of returning null.
        return resourceBundle.getString(key);
    }

    public String encodeHtml(String value) {
        // Null becomes an empty string, so templates print nothing.
        if (value == null) {
            return "";
        }
        return StringEscapeUtils.escapeHtml4(value);
    }


}
