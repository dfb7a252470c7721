/*
 * Serves SAML avatars in Jira by giving the shared avatar servlet the injected SAML config. It
 * answers the servlet's getUserAvatar hook from the Jira avatar service.
 */
package eu.nortaro.saml.jira.servlet;

import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.jira.service.JiraAvatarService;
import eu.nortaro.saml.servlet.SAMLAvatarServlet;

import org.springframework.beans.factory.annotation.Autowired;

public class JiraSAMLAvatarServlet extends SAMLAvatarServlet {

    private JiraAvatarService jiraAvatarService;

    @Override
    @Autowired
    public void setConfig(SAMLConfig samlConfig) {
        this.config = samlConfig;
    }

    @Autowired
    public void setJiraAvatarService(JiraAvatarService jiraAvatarService) {
        this.jiraAvatarService = jiraAvatarService;
    }

    @Override
    protected byte[] getUserAvatar(String emailHash) {
        // Unknown hashes and missing images come back from the service as the default image, not
        // as null.
        return jiraAvatarService.getAvatar(emailHash);
    }

}
