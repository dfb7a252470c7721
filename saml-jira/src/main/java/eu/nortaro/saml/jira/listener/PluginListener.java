/*
 * Ties the plugin's lifecycle to Spring. Once the config has been injected it builds a SAML
 * context from it, and on shutdown it stops the config's timer.
 */
package eu.nortaro.saml.jira.listener;

import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class PluginListener implements DisposableBean, InitializingBean {

    private final Log log = LogFactory
            .getLog(PluginListener.class);

    private SAML4JiraConfig config;

    /**
     * Spring runs setter injection before afterPropertiesSet, so config is set both when the
     * context is built and when destroy runs.
     */
    @Autowired
    public void setSAML4JiraConfig(SAML4JiraConfig config) {
        this.config = config;
    }

    @Override
    public void destroy() throws Exception {
        log.info("*** Plugin disabled ***");
        this.config.destroyTimer();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("*** Plugin enabled - Initializing SAML Context ***");
        try {
            // The context is not kept. If building it fails, only the message is logged, so
            // enabling the plugin still completes.
            new SAMLContext(this.config, true);
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }
}
