/*
 * Adapts the shared XML-based SAML configuration to Jira. Spring injects the plugin settings
 * store, license manager, plugin accessor and build info through setters. The overridden methods
 * answer from those fields or from ComponentAccessor: Jira's base URL, home directory, cookies and
 * license state. The Jira filters in this plugin hand this object back as their SAMLConfig. The
 * setters must have run before settings or licensing are read, because those methods use the
 * injected fields directly.
 */
package eu.nortaro.saml.jira.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import eu.nortaro.saml.AbstractXMLSAMLConfig;

import java.io.File;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SAML4JiraConfig extends AbstractXMLSAMLConfig {
    private static Log LOGGER = LogFactory.getLog(SAML4JiraConfig.class);

    /**
     * Created once from the injected factory in global scope, so one set of values is shared
     * across the whole instance; getPluginSetting and setPluginSetting read and write it.
     */
    private PluginSettings pluginSettings;
    private PluginLicenseManager pluginLicenseManager;
    private PluginAccessor pluginAccessor;
    private BuildUtilsInfo buildUtilsInfo;

    @Autowired
    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    @Autowired
    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Autowired
    void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Autowired
    void setBuildUtilsInfo(BuildUtilsInfo buildUtilsInfo) {
        this.buildUtilsInfo = buildUtilsInfo;
    }

    @Override
    public String getVersion() {
        // Falls back to the base-class version when either dependency was not injected; an
        // uninstalled plugin key (null plugin) falls back the same way.
        if (pluginAccessor == null) {
            LOGGER.warn("PluginAccessor is NULL! Unable to determine version.");
            return super.getVersion();
        }
        if (buildUtilsInfo == null) {
            LOGGER.warn("BuildUtils is NULL! Unable to determine version.");
            return super.getVersion();
        }

        Plugin plugin = pluginAccessor.getPlugin("eu.nortaro.saml.jira.SAML4JIRA");
        if (plugin != null) {
            // Produces "Jira: <build version>, SAMLPlugin: <plugin version>".
            return String.format("Jira: %s, SAMLPlugin: %s", buildUtilsInfo.getVersion(), plugin.getPluginInformation().getVersion());
        }

        return super.getVersion();
    }

    @Override
    public String getBaseUrl() {
        // Uses the base URL configured in Jira's application properties, not the host of the
        // current request.
        return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }

    @Override
    public Object getPluginSetting(String key) {
        return this.pluginSettings.get(key);
    }

    @Override
    public void setPluginSetting(String key, String value) {
        this.pluginSettings.put(key, value);
    }

    @Override
    public boolean serviceDeskAvailable() {
        return true;
    }

    @Override
    public boolean avatarServletAvailable() {
        return true;
    }

    @Override
    public String getLogoutUrl(HttpServletRequest httpServletRequest) {
        // Empty default means that without the XSRF cookie the URL is still built, ending in
        // "atl_token=" with no value.
        String value = "";

        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Cookie name is matched ignoring case, and the first match wins.
                if (cookie.getName().equalsIgnoreCase("atlassian.xsrf.token")) {
                    value = cookie.getValue();
                    break;
                }
            }
        }
        // With base URL B and cookie value t this yields "B/logout?atl_token=t".
        return String.format("%s/logout?atl_token=%s", getBaseUrl(), value);
    }

    @Override
    public String getLicense() {
        boolean licensed = false;
        String licenseMessage = "Unknown";

        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (license.isDefined()) {
            // An error other than the four listed keeps the message "Unknown", with licensed still
            // false.
            if (license.get().getError().isDefined()) {
                if (license.get().getError().get().equals(LicenseError.EXPIRED))
                    licenseMessage = "Expired";
                else if (license.get().getError().get().equals(LicenseError.TYPE_MISMATCH))
                    licenseMessage = "Type Mismatch";
                else if (license.get().getError().get().equals(LicenseError.USER_MISMATCH))
                    licenseMessage = "User Mismatch";
                else if (license.get().getError().get().equals(LicenseError.VERSION_MISMATCH))
                    licenseMessage = "Version Mismatch";
            } else {
                licenseMessage = "Valid";
                licensed = true;
            }
        } else
            licenseMessage = "No License";

        // JSON is assembled by hand from fixed messages; an expired license gives {
        // "licensed":false , "licenseMessage":"Expired"}.
        return "{  \"licensed\":" + licensed + " , \"licenseMessage\":\"" + licenseMessage + "\"}";
    }

    @Override
    public boolean hasValidLicense() {
        boolean licensed = false;
        // A missing license manager counts as unlicensed instead of failing; otherwise only a
        // present license with no error is valid, the same case getLicense reports as "Valid".
        if (pluginLicenseManager != null) {
            Option<PluginLicense> license = pluginLicenseManager.getLicense();
            if (license.isDefined())
                if (license.get().getError().isDefined())
                    licensed = false;
                else
                    licensed = true;
            else
                licensed = false;
        }

        return licensed;
    }

    @Override
    public File getSAMLHome() {
        // Anything resolved against getSAMLHome lands under the Jira home directory.
        return ComponentAccessor.getComponentOfType(JiraHome.class).getHome();
    }

    @Override
    public String getSamlEndPoint(HttpServletRequest req) {
        // Ignores the request and derives the endpoint from the configured base URL, so it stays
        // the same whatever host the request came through.
        return this.getSAMLEndPointUsingBaseUrl();
    }
}
