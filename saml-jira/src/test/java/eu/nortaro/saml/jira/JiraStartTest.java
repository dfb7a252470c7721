/*
 * Starts its own host to check the plug-in's start and stop: enabling creates the SAML keystore
 * under the host home and a timer, and saving the identity provider metadata as text builds a SAML
 * context with the hosted SP. Stopping the host must clear the timer, which is checked after the
 * finally block has stopped it.
 */
package eu.nortaro.saml.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.nortaro.saml.MessageContextProvider;
import eu.nortaro.saml.MessageContextProviderFactory;
import eu.nortaro.saml.PluginHost;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;

import java.io.File;

import org.junit.Test;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.SPSSODescriptor;

public class JiraStartTest {

    @Test
    public void enablingBuildsTheSamlContextAndDisablingStopsTheTimer() throws Exception {
        PluginHost jira = new PluginHost("jira", "/login.jsp");
        SAML4JiraConfig config = jira.host.getPluginComponent(SAML4JiraConfig.class);
        try {
            assertTrue(new File(jira.host.getHome(), "saml/samlKeystore.jks").isFile());
            assertNotNull(config.getTimer());

            String metadata = jira.host.getIdentityProvider().getMetadataXml();
            // Text metadata is parsed during the save, and code 0 shows it was accepted.
            assertEquals(0, jira.save(settings -> {
                settings.addProperty("idpXmlProvider", "text");
                settings.addProperty("idpXml", metadata);
            }).get("code").getAsInt());
            MessageContextProvider provider = MessageContextProviderFactory.getInstance().getMessageContextProvider(config);
            assertEquals(jira.host.getIdentityProvider().getEntityId(), provider.getIdpEntityId());
            assertEquals(jira.base, provider.getMetadataManager().getHostedSPName());
            SPSSODescriptor sp = (SPSSODescriptor) provider.getMetadataManager().getRole(jira.base, SPSSODescriptor.DEFAULT_ELEMENT_NAME, SAMLConstants.SAML20P_NS);
            assertEquals(jira.base + "/plugins/servlet/saml/auth", sp.getDefaultAssertionConsumerService().getLocation());
            // The SP metadata lists two single logout services, and its default assertion consumer
            // is the auth servlet under the base URL.
            assertEquals(2, sp.getSingleLogoutServices().size());
        } finally {
            jira.stop();
        }
        assertNull(config.getTimer());
    }
}
