/*
 * Adapts the shared SAML configuration servlet to Jira. Its pages are rendered inside Jira's admin
 * layout together with the plugin's web resources. The admin check passes only for a logged-in
 * user who holds the global administer permission.
 */
package eu.nortaro.saml.jira.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.WebResourceManager;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.servlet.SAMLConfigServlet;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class CommonConfigServlet extends SAMLConfigServlet {

    private WebResourceManager resourceManager;

    @Override
    @Autowired
    public void setConfig(SAMLConfig config) {
        this.config = config;
    }

    @Autowired
    public void setResourceManager(WebResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    @Override
    public List<String> getHeaders() {
        List<String> headers = new ArrayList<>();
        // This decorator meta tag asks Jira to wrap the page in its admin layout.
        headers.add("<meta name=\"decorator\" content=\"atl.admin\"/>");

        StringWriter writer = new StringWriter();
        // requireResource writes the include markup for the plugin's resource module into the
        // writer, and that text becomes the second header.
        resourceManager.requireResource("eu.nortaro.saml.jira.SAML4JIRA:SAML4JIRA-resources", writer);
        headers.add(writer.toString());
        return headers;
    }

    @Override
    public boolean isAdmin(HttpServletRequest req) {
        // The user comes from Jira's authentication context rather than from the request argument.
        // An anonymous caller is never treated as an admin.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user != null)
            return ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, user);
        else
            return false;
    }
}
