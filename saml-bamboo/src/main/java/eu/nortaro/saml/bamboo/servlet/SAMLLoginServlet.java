/*
 * Adapts the shared SAML login servlet to Bamboo. The base class asks this class for the injected
 * config, one cookie helper and a user directory built on Bamboo's user, group and Bamboo user
 * managers. Once a user is resolved, authentication is handed to SAMLLoginUtils with only the user
 * name.
 */
package eu.nortaro.saml.bamboo.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.GroupManager;
import com.atlassian.user.UserManager;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.SAMLCookieUtils;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;
import eu.nortaro.saml.bamboo.user.BambooUserDirectory;
import eu.nortaro.saml.bamboo.utils.SAMLLoginUtils;
import eu.nortaro.user.IUser;
import eu.nortaro.user.IUserDirectory;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named
@UnrestrictedAccess
public class SAMLLoginServlet extends eu.nortaro.saml.servlet.SAMLLoginServlet {
    private final Log log = LogFactory.getLog(SAMLLoginServlet.class);
    /**
     * One helper built from fixed Bamboo values serves every request through getSamlCookieUtils.
     */
    private final SAMLCookieUtils samlCookieUtils = new SAMLCookieUtils("bamboo", "/allPlans.action", "os_destination", "/userlogin!doDefault.action");


    /**
     * These three managers are looked up from the container while the servlet is constructed, so
     * the container must already hold them at that point.
     */
    private final BambooUserManager bambooUserManager = (BambooUserManager) ContainerManager
            .getComponent("bambooUserManager");
    private final UserManager userManager = (UserManager) ContainerManager.getComponent("userManager");
    private final GroupManager groupManager = (GroupManager) ContainerManager.getComponent("groupManager");
    /**
     * Filled by setter injection; getSamlConfig returns null until then.
     */
    private SAML4BambooConfig config;

    @Inject
    public void setSAML4BambooConfig(SAML4BambooConfig config) {
        this.config = config;
    }

    @Override
    public void init() throws ServletException {
        super.init();
    }

    protected SAMLConfig getSamlConfig() {
        return config;
    }
    protected SAMLCookieUtils getSamlCookieUtils() {
        return samlCookieUtils;
    }

    @Override
    protected boolean authenticateUser(HttpServletRequest request, HttpServletResponse response, IUser user) {
        // A fresh helper per call; the result of authenticateSAMLUser is returned unchanged.
        SAMLLoginUtils samlLoginUtils = new SAMLLoginUtils();
        return samlLoginUtils.authenticateSAMLUser(request, response, user.getUserName());
    }

    @Override
    protected IUserDirectory getUserDirectory() {
        // Each call builds a new directory, but every instance wraps the same three managers held
        // by this servlet.
        return new BambooUserDirectory(userManager, groupManager, bambooUserManager);
    }
}
