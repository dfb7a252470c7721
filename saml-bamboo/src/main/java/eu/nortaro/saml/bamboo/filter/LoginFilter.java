/*
 * Connects the shared SAML login filter to Bamboo. The filter calls back into getSamlConfig for
 * the injected config and into getLoginUri, which builds Bamboo's login address from the SAL login
 * URI provider. It also calls authenticateSAMLUser, which hands the asserted user name to
 * SAMLLoginUtils and returns its result.
 */
package eu.nortaro.saml.bamboo.filter;

import com.atlassian.sal.api.auth.LoginUriProvider;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;
import eu.nortaro.saml.bamboo.utils.SAMLLoginUtils;
import eu.nortaro.saml.filter.SAMLLoginFilter;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginFilter extends SAMLLoginFilter {

    private final SAMLLoginUtils loginUtils;

    private SAML4BambooConfig config;
    private LoginUriProvider loginUriProvider;

    public LoginFilter() {
        // The helper is created here rather than injected, so each filter instance owns its own
        // SAMLLoginUtils.
        this.loginUtils = new SAMLLoginUtils();
    }

    @Inject
    public void setConfig(SAML4BambooConfig config) {
        this.config = config;
    }

    @Inject
    public void setLoginUriProvider(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    protected SAMLConfig getSamlConfig() {
        return this.config;
    }

    @Override
    protected String getLoginUri(HttpServletRequest request) {
        return loginUtils.getLoginUri(loginUriProvider, request);
    }

    @Override
    protected boolean authenticateSAMLUser(HttpServletRequest request, HttpServletResponse response, String userName) {
        return loginUtils.authenticateSAMLUser(request, response, userName);
    }
}
