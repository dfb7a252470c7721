/*
 * Adapts the shared XML-based SAML configuration to Bamboo. Global plugin settings hold the
 * key/value settings, and Bamboo's administration configuration supplies the base URL used for the
 * logout URL and the SAML endpoint. The license manager feeds both license checks. The platform
 * components arrive by setter injection, and the superclass loads settings only once both the
 * administration accessor and the global settings exist. The SAML home directory sits under
 * Bamboo's application home.
 */
package eu.nortaro.saml.bamboo.config;

import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.setup.BambooApplicationConfig;
import com.atlassian.bamboo.util.BuildUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import eu.nortaro.saml.AbstractXMLSAMLConfig;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@Named
public class SAML4BambooConfig extends AbstractXMLSAMLConfig {

    @ComponentImport
    private PluginSettingsFactory pluginSettingsFactory;

    private PluginSettings pluginSettings;

    @ComponentImport
    private PluginLicenseManager pluginLicenseManager;

    @ComponentImport
    private AdministrationConfigurationAccessor administrationConfigurationAccessor;

    public PluginLicenseManager getPluginLicenseManager() {
        return this.pluginLicenseManager;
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
    public boolean activateUserAvailable() {
        return false;
    }

    @Override
    public String getLogoutUrl(HttpServletRequest httpServletRequest) {
        // Appends Bamboo's logout action to the configured base URL, so a base URL ending in
        // /bamboo gives .../bamboo/userLogout.action; the request is not consulted.
        return String.format("%s/userLogout.action", getBaseUrl());
    }

    public AdministrationConfigurationAccessor getAdministrationConfigurationAccessor() {
        return this.administrationConfigurationAccessor;
    }

    public void loadSettings() {
        // Either setter may be injected first, so each of them calls this method; only the second
        // call finds both dependencies set and triggers super.getSettings().
        if (this.administrationConfigurationAccessor != null && this.pluginSettings != null) {
            super.getSettings();
        }
    }

    @Inject
    public void setAdministrationConfigurationAccessor(AdministrationConfigurationAccessor administrationConfigurationAccessor) {
        this.administrationConfigurationAccessor = administrationConfigurationAccessor;

        loadSettings();
    }

    @Inject
    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        loadSettings();
    }

    @Inject
    public void setPluginLicenseManager(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public String getVersion() {
        // Yields for example "Bamboo: <build version>, SAMLPlugin: Unknown" when the plugin
        // descriptor cannot be read.
        return String.format("Bamboo: %s, SAMLPlugin: %s", BuildUtils.getCurrentVersion(), getPluginVersion());
    }

    private String getPluginVersion() {
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            // Takes only the first plugin-info element and scans its direct children for one named
            // version, ignoring case; with no plugin-info element, item(0) is null and the
            // exception falls to the catch.
            NodeList nodes = doc.getDocumentElement().getElementsByTagName("plugin-info").item(0).getChildNodes();
            for(int i = 0; i < nodes.getLength(); i++){
                if(nodes.item(i).getNodeName().equalsIgnoreCase("version")){
                    return nodes.item(i).getTextContent();
                }
            }
            return "Unknown";
        } catch (Exception e) {}
        // Reached when the resource is missing, the XML does not parse or the lookup throws; every
        // such failure gives the same Unknown text.
        return "Unknown";
    }

    @Override
    public String getBaseUrl() {
        // Read on every call rather than cached, so a change to the administration base URL takes
        // effect at once; this throws if the accessor has not been injected yet.
        return this.administrationConfigurationAccessor.getAdministrationConfiguration().getBaseUrl();
    }

    @Override
    public String getLicense() {
        boolean licensed = false;
        String licenseMessage = "Unknown";

        Option<PluginLicense> license =  pluginLicenseManager.getLicense();
        if(license.isDefined()){
            if(license.get().getError().isDefined()){
                licensed=false;
                // Only four error kinds get their own message; any other error leaves
                // licenseMessage as Unknown while licensed stays false.
                if(license.get().getError().get().equals(LicenseError.EXPIRED))
                    licenseMessage = "Expired";
                else if(license.get().getError().get().equals(LicenseError.TYPE_MISMATCH))
                    licenseMessage = "Type Mismatch";
                else if(license.get().getError().get().equals(LicenseError.USER_MISMATCH))
                    licenseMessage = "User Mismatch";
                else if(license.get().getError().get().equals(LicenseError.VERSION_MISMATCH))
                    licenseMessage = "Version Mismatch";
            } else {
                licenseMessage = "Valid";
                licensed=true;
            }
        } else {
            licensed=false;
            licenseMessage="No License";
        }
        // Builds the JSON text by concatenation: an expired license gives licensed false with
        // licenseMessage Expired, and a missing one gives licensed false with No License.
        return "{  \"licensed\":"+licensed+" , \"licenseMessage\":\""+licenseMessage+"\"}";
    }

    @Override
    public boolean hasValidLicense() {
        boolean licensed=false;
        // Unlike getLicense, this tolerates a missing license manager and reports unlicensed; a
        // license counts as valid only when it is present and carries no error.
        if (this.pluginLicenseManager != null) {
            Option<PluginLicense> license =  pluginLicenseManager.getLicense();
            if(license.isDefined()){
                if(!license.get().getError().isDefined()){
                    licensed = true;
                } else {
                    licensed=false;
                }
            } else {
                licensed=false;
            }
        }
        return licensed;
    }

    @Override
    public File getSAMLHome() {
        BambooApplicationConfig bambooApplicationConfig = new BambooApplicationConfig();
        // Points at a saml directory under Bamboo's application home; the File is only constructed
        // here, not created on disk.
        File samlHome = new File(bambooApplicationConfig.getApplicationHome(), "saml");
        return samlHome;
    }

    /**
     * Returns the SAML endpoint derived from the configured base URL
     *
     * @param req The http servlet request
     * @return the endpoint
     */
    @Override
    public String getSamlEndPoint(HttpServletRequest req) {
        return getSAMLEndPointUsingBaseUrl();
    }
}
