/*
 * Connects the shared SAML configuration page to Bamboo. It receives the SAML config and the user
 * manager through setter injection. It adds a header that selects the admin page decorator and
 * decides admin access from the user behind the request.
 */
package eu.nortaro.saml.bamboo.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.servlet.SAMLConfigServlet;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

@UnrestrictedAccess
public class CommonConfigServlet extends SAMLConfigServlet {

    /**
     * Set only by setUserManager; isAdmin dereferences it, so injection must happen before the
     * first request.
     */
    @ComponentImport
    private UserManager userManager;

    @Inject
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    @Inject
    public void setConfig(SAMLConfig config) {
        // The config field belongs to the base servlet; injection fills it here.
        this.config = config;
    }

    @Override
    public List<String> getHeaders() {
        List<String> headers = new ArrayList<String>();
        // The decorator meta tag asks the platform to render the page inside its admin layout.
        headers.add("<meta name=\"decorator\" content=\"atl.admin\"/>");

        StringWriter writer = new StringWriter();
        headers.add(writer.toString());

        return headers;
    }

    @Override
    public boolean isAdmin(HttpServletRequest request) {
        // get the current user from the request
        UserKey userKey = userManager.getRemoteUserKey(request);
        // An anonymous request has no user key, so it is never treated as admin.
        if (userKey != null)
            return userManager.isAdmin(userKey);
        // else return false
        return false;
    }

}
