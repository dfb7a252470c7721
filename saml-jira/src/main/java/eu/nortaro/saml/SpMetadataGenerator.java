package eu.nortaro.saml;

import javax.xml.namespace.QName;

import org.opensaml.Configuration;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.springframework.security.saml.metadata.MetadataMemoryProvider;

/**
 * Builds the SP's own metadata in memory. The locations are placeholders that SAMLContext rewrites
 * per request; it uses no key manager, since the provider is built before one exists.
 */
public class SpMetadataGenerator {

    /**
     * Shared path prefix for the consumer and logout locations. It is concatenated unchanged, so a
     * base URL ending in "/" yields a double slash before "plugins".
     */
    private static final String ENDPOINT = "/plugins/servlet/saml/";

    /**
     * Read once per generator, so the OpenSAML configuration must be bootstrapped before
     * construction. Otherwise getBuilder returns null and build throws NullPointerException.
     */
    private XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

    public MetadataProvider generate(SAMLConfig configuration) throws MetadataProviderException {
        EntityDescriptor entityDescriptor = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entityDescriptor.setEntityID(configuration.getSpEntityId());

        SPSSODescriptor spDescriptor = build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        spDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);

        NameIDFormat nameIDFormat = build(NameIDFormat.DEFAULT_ELEMENT_NAME);
        nameIDFormat.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        spDescriptor.getNameIDFormats().add(nameIDFormat);

        AssertionConsumerService consumerService = build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        consumerService.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        consumerService.setLocation(configuration.getBaseUrl() + ENDPOINT + "auth");
        // Index 0 with the default flag makes this the only and preferred consumer service.
        consumerService.setIndex(0);
        consumerService.setIsDefault(true);
        spDescriptor.getAssertionConsumerServices().add(consumerService);

        // One logout endpoint per binding, both at the same location, so the IdP may use either.
        for (String binding : new String[] {SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI}) {
            SingleLogoutService logoutService = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
            logoutService.setBinding(binding);
            logoutService.setLocation(configuration.getBaseUrl() + ENDPOINT + "logout");
            spDescriptor.getSingleLogoutServices().add(logoutService);
        }
        entityDescriptor.getRoleDescriptors().add(spDescriptor);

        MetadataMemoryProvider provider = new MetadataMemoryProvider(entityDescriptor);
        // The provider must be initialised before it answers metadata lookups.
        provider.initialize();
        return provider;
    }

    /**
     * The cast is unchecked. A caller whose target type does not match the element's builder gets
     * a ClassCastException at the assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends SAMLObject> T build(QName name) {
        return ((SAMLObjectBuilder<T>) builderFactory.getBuilder(name)).buildObject();
    }
}
