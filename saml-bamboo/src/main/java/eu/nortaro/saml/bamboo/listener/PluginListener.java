package eu.nortaro.saml.bamboo.listener;

import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Creates the SAML context and its timer when the plugin is enabled, once the config has been
 * injected, and stops the timer when it is disabled.
 */
public class PluginListener implements DisposableBean, InitializingBean {

    private static Log log = LogFactory.getLog(PluginListener.class);

    private SAML4BambooConfig config;

    @Inject
    public void setConfig(SAML4BambooConfig config) {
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

        // A failure is logged rather than rethrown, so the plugin still starts without a working
        // SAML context.
        try{
            new SAMLContext(this.config, true);
        } catch(Exception e){
            log.error(e.getMessage());
        }
    }

}
