package eu.nortaro.saml.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.nortaro.saml.MessageContextProviderFactory;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;

import java.io.File;

import org.junit.Test;

public class JiraStartTest {

    @Test
    public void enablingBuildsTheSamlContextAndDisablingStopsTheTimer() throws Exception {
        JiraHost jira = new JiraHost();
        SAML4JiraConfig config = jira.host.getPluginComponent(SAML4JiraConfig.class);
        try {
            assertTrue(new File(jira.host.getHome(), "saml/samlKeystore.jks").isFile());
            assertNotNull(config.getTimer());

            String metadata = jira.host.getIdentityProvider().getMetadataXml();
            assertEquals(0, jira.save(settings -> {
                settings.addProperty("idpXmlProvider", "text");
                settings.addProperty("idpXml", metadata);
            }).get("code").getAsInt());
            assertEquals(jira.host.getIdentityProvider().getEntityId(),
                    MessageContextProviderFactory.getInstance().getMessageContextProvider(config).getIdpEntityId());
        } finally {
            jira.stop();
        }
        assertNull(config.getTimer());
    }
}
