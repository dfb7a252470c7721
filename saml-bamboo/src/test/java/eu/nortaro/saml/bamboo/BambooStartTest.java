package eu.nortaro.saml.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.nortaro.saml.MessageContextProviderFactory;
import eu.nortaro.saml.PluginHost;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;

import java.io.File;

import org.junit.Test;

public class BambooStartTest {

    /**
     * Covers keystore creation at start, the version line on the config page, loading IdP metadata
     * by URL, and the timer being cleared on stop.
     */
    @Test
    public void enablingBuildsTheSamlContextFromMetadataByUrlAndDisablingStopsTheTimer() throws Exception {
        PluginHost bamboo = new PluginHost("bamboo", "/userlogin.action");
        SAML4BambooConfig config = bamboo.host.getPluginComponent(SAML4BambooConfig.class);
        try {
            // Starting the host creates the keystore under the SAML home.
            assertTrue(new File(bamboo.host.getHome(), "saml/saml/samlKeystore.jks").isFile());
            assertNotNull(config.getTimer());
            assertTrue(bamboo.admin.get(bamboo.base + "/plugins/servlet/saml/config").body()
                    .contains("<p id=\"version\">Bamboo: 9.2.0, SAMLPlugin: 1.0.0</p>"));

            bamboo.useIdentityProvider(settings -> { });
            assertEquals(bamboo.host.getIdentityProvider().getEntityId(),
                    MessageContextProviderFactory.getInstance().getMessageContextProvider(config).getIdpEntityId());
        } finally {
            bamboo.stop();
        }
        // Checked after stop: the timer field must be back to null.
        assertNull(config.getTimer());
    }
}
