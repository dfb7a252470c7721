/*
 * Plugs the Spring-injected Jira SAML configuration into the shared logout filter through
 * getSamlConfig, which returns null until injection has happened.
 */
package eu.nortaro.saml.jira.filter;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.filter.SAMLLogoutFilter;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;

import org.springframework.beans.factory.annotation.Autowired;

public class LogoutFilter extends SAMLLogoutFilter {
    private SAML4JiraConfig config;

    @Autowired
    public void setConfig(SAML4JiraConfig config) {
        this.config = config;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }
}
