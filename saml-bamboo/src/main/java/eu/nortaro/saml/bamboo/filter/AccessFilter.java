/*
 * Plugs the Bamboo SAML configuration into the shared access filter, which does the actual
 * filtering; getSamlConfig returns null until setConfig has run.
 */
package eu.nortaro.saml.bamboo.filter;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;
import eu.nortaro.saml.filter.SAMLAccessFilter;

import javax.inject.Inject;

public class AccessFilter extends SAMLAccessFilter {

    private SAML4BambooConfig config;

    @Inject
    public void setConfig(SAML4BambooConfig config) {
        this.config = config;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }

}
