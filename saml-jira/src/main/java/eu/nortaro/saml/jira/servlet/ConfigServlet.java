/*
 * Answers GET requests on the plugin's configuration endpoint. Each request first builds a SAML
 * context from the config and then chooses one reply. With param=forceSAML or param=config it
 * writes the matching config string. With checkUser it writes JSON saying whether that user's
 * login must be restricted. Otherwise it writes the service provider XML used to set up the
 * identity provider.
 */
package eu.nortaro.saml.jira.servlet;

import com.atlassian.jira.user.util.UserUtil;

import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;
import eu.nortaro.saml.jira.helpers.UserHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigServlet extends HttpServlet {

    private UserUtil userUtil;

    private SAML4JiraConfig config;

    private Log log = LogFactory
            .getLog(ConfigServlet.class);

    @Autowired
    public void setUserUtil(UserUtil userUtil) {
        this.userUtil = userUtil;
    }

    @Autowired
    public void setConfig(SAML4JiraConfig config) {
        this.config = config;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The context is built only for its effects. A failure is logged, and the reply is
            // still written.
            new SAMLContext(config);
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }

        String param = req.getParameter("param");
        // A param value other than the two known ones writes nothing, so the response stays empty.
        if (param != null) {
            if ("forceSAML".equals(param)) {
                // getBytes uses the platform default charset, here and for the other replies.
                resp.getOutputStream().write(config.getForceSAMLValue().getBytes());
            } else if ("config".equals(param)) {
                resp.getOutputStream().write(config.getConfigString().getBytes());
            }
        } else {
            String checkUser = req.getParameter("checkUser");
            if (checkUser != null) {
                // Check current user for restriction on login form
                UserHelper userHelper = new UserHelper(userUtil);
                String[] groupList = this.config.getSettings().getRestrictedUserGroupList();
                // An empty group list restricts nobody, as in the RestrictedLoginFilter.
                boolean belongsToUserGroup = groupList.length == 0 || userHelper.userBelongsToUserGroup(checkUser, groupList);
                // For example, with the list [jira-admins] and a user who is only in jira-users,
                // belongsToUserGroup is false and the reply is {"restrict": true}.
                String response = String.format("{\"restrict\": %s}", !belongsToUserGroup ? "true" : "false");
                resp.getOutputStream().write(response.getBytes());
            } else {
                // Show SP XML to allow SAML IDP configuration
                resp.setContentType("text/xml");
                resp.getOutputStream().write(this.config.getSPXML(req).getBytes());
            }
        }
    }
}
