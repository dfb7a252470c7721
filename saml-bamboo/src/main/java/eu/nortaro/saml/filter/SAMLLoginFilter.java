/*
 * Decides for each request whether it continues down the chain or is redirected to the SAML
 * endpoint. Subclasses supply the login and authentication hooks. With no config, or when
 * skipFilter says so, the request passes untouched. Otherwise a matching shared-secret header can
 * log the named user in and turn off forced SAML. If SAML is still forced, checkForceSAML looks at
 * the request parameters, and a request that remains forced is redirected with samlerror=forceSAML
 * and its original destination.
 */
package eu.nortaro.saml.filter;

import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.model.SAMLSettings;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SAMLLoginFilter extends SAMLFilter {
    private Log log = LogFactory.getLog(SAMLLoginFilter.class);

    protected abstract String getLoginUri(HttpServletRequest request);

    /**
     * Should log the named user in and report success. It is called only after the configured
     * header token matches the incoming one.
     */
    protected abstract boolean authenticateSAMLUser(HttpServletRequest request, HttpServletResponse response, String username);

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        if (getSamlConfig() == null || skipFilter(request)) {

            chain.doFilter(request, response);

        } else {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;

            try {
                // The new context isn't kept. A failure to build it is only logged, and filtering
                // goes on with the settings as they are.
                new SAMLContext(getSamlConfig());
            } catch (Exception e) {
                log.error(e.getMessage());
            }

            SAMLSettings settings = getSamlConfig().getSettings();

            // Starts from the configured flag; only a successful header login clears it before the
            // parameter check.
            boolean forceSAML = settings.isForceSAML();

            String headerUserName = settings.getHeaderUserName();

            //try http header authentication
            String headerTokenName = settings.getHeaderTokenName();
            String headerTokenValue = settings.getHeaderTokenValue();
            // Headers are read only when both header names are configured.
            if (headerUserName != null && headerTokenName != null) {
                String httpHeaderUserName  = req.getHeader(headerUserName);
                String httpHeaderTokenValue  = req.getHeader(headerTokenName);
                // Requires five non-blank values: both configured header names, the expected
                // token, and the two incoming header values. If any is blank, header login is
                // skipped and the request carries on.
                if (StringUtils.isNotBlank(headerUserName) && StringUtils.isNotBlank(headerTokenName) && StringUtils.isNotBlank(headerTokenValue)
                        && StringUtils.isNotBlank(httpHeaderUserName) && StringUtils.isNotBlank(httpHeaderTokenValue)) {
                    // MessageDigest.isEqual compares the whole byte arrays without returning at
                    // the first differing byte.
                    if (MessageDigest.isEqual(headerTokenValue.getBytes(StandardCharsets.UTF_8),
                            httpHeaderTokenValue.getBytes(StandardCharsets.UTF_8))) {
                        try {
                            log.info("Http header authentication found");
                            // Exceptions from the hook are logged rather than propagated, so the
                            // request still reaches the forceSAML decision with the flag
                            // unchanged.
                            if (authenticateSAMLUser(req, res, httpHeaderUserName)) {
                                log.info("Http header authentication success");
                                forceSAML = false;
                            } else {
                                log.info("Http header authentication failed");
                            }
                        } catch (Exception e) {
                            log.error("saml plugin: error ", e);
                        }
                    } else {
                        log.info("Http header authentication mismatch.");
                    }
                } else {
                    log.info("Http header authentication missing. Continue without ...");
                }
            }

            //check other parameters
            if (forceSAML) {
                forceSAML = checkForceSAML(req);
            }

            if (forceSAML) {
                // For example, endpoint "/sso" becomes "/sso?samlerror=forceSAML", while
                // "/sso?a=1" becomes "/sso?a=1&samlerror=forceSAML".
                String url = settings.getSamlEndPoint();
                if (url.contains("?")) {
                    url = url + "&samlerror=forceSAML";
                } else {
                    url = url + "?samlerror=forceSAML";
                }
                // The URL already has a query at this point, so "&" is always right here. The
                // value is URL-encoded as UTF-8, so os_destination "/browse/X" is appended as
                // "&os_destination=%2Fbrowse%2FX".
                String parameter = request.getParameter(getRedirectParameter());
                if (parameter != null) {
                    url = url + String.format("&%s=%s", getRedirectParameter(), URLEncoder.encode(parameter, StandardCharsets.UTF_8.toString()));
                }
                res.sendRedirect(url);

            } else {
                // Allow normal processing
                chain.doFilter(request, response);
            }

        }
    }

    /**
     * The default never skips; subclasses override this to exempt requests.
     */
    protected boolean skipFilter(ServletRequest request) {
        return false;
    }

    /**
     * Define conditions to skip SSO
     */
    protected boolean checkForceSAML(HttpServletRequest httpServletRequest) {
        // Any one of these parameters counts when present, even with an empty value. Because the
        // redirect adds samlerror, a request coming back with it isn't forced again.
        return httpServletRequest.getParameter("noSSO") == null
                && httpServletRequest.getParameter("noSAML") == null
                && httpServletRequest.getParameter("samlerror") == null
                && httpServletRequest.getParameter("samlwarn") == null;
    }

    /**
     * Names the parameter whose value is carried into the redirect; subclasses can rename it.
     */
    protected String getRedirectParameter() {
        return "os_destination";
    }
}
