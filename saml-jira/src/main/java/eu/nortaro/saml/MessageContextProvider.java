/*
 * Builds and holds the Spring Security SAML objects one configuration needs: a metadata manager
 * over the service-provider and identity-provider metadata, a JKS key manager, and a SAML context
 * provider wired to both. The constructor works in a fixed order: metadata providers first, then
 * the IdP entity ID read from the IdP metadata, then the keystore, because creating it uses that
 * ID, then the manager and context. Any failure is rethrown as MessageContextProviderException,
 * and the getters return what the constructor stored.
 */
package eu.nortaro.saml;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.xml.XMLObject;
import org.springframework.security.saml.context.SAMLContextProviderImpl;
import org.springframework.security.saml.key.JKSKeyManager;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.storage.EmptyStorageFactory;

public class MessageContextProvider {

    private static final Log log = LogFactory.getLog(MessageContextProvider.class);

    private final SAMLConfig configuration;
    private SAMLContextProviderImpl messageContextProvider;
    private MetadataManager metadataManager;
    private String idpEntityId;

    /**
     * For an EntitiesDescriptor group only the first contained descriptor counts, so a group
     * listing entities A and B yields A's ID; an empty group throws IndexOutOfBoundsException.
     * Anything else is cast to EntityDescriptor.
     */
    private String getEntityId(XMLObject xmlObject) {
        EntityDescriptor entityDescriptor;
        if(xmlObject instanceof EntitiesDescriptor) {
            entityDescriptor = ((EntitiesDescriptor)xmlObject).getEntityDescriptors().get(0);
        } else {
            entityDescriptor = (EntityDescriptor) xmlObject;
        }
        return entityDescriptor.getEntityID();
    }

    public MessageContextProvider(SAMLConfig configuration) throws MessageContextProviderException {
        this.configuration = configuration;

        try {
            IdpMetadataGenerator idpMetadataGenerator = new IdpMetadataGenerator();
            MetadataProvider idpMetadataProvider = idpMetadataGenerator.generate(configuration);

            SpMetadataGenerator spMetadataGenerator = new SpMetadataGenerator();
            MetadataProvider spMetadataProvider = spMetadataGenerator.generate(configuration);

            // A null IdP provider from the generator fails here and ends up wrapped in
            // MessageContextProviderException.
            idpEntityId = getEntityId(idpMetadataProvider.getMetadata());
            KeyManager jksKeyManager = getKeyManager(idpEntityId);

            // Both providers go into one manager; the hosted SP name marks which entity is local,
            // and refreshMetadata loads them before the context provider is built.
            metadataManager = new MetadataManager(Arrays.asList(spMetadataProvider, idpMetadataProvider));
            metadataManager.setKeyManager(jksKeyManager);
            metadataManager.setHostedSPName(configuration.getSpEntityId());
            metadataManager.refreshMetadata();

            messageContextProvider = new SAMLContextProviderImpl();
            messageContextProvider.setMetadata(metadataManager);
            messageContextProvider.setKeyManager(jksKeyManager); 
            // EmptyStorageFactory keeps no record of sent requests, so InResponseTo values in
            // responses are not matched against them.
            if (configuration.disableInResponseToCheck()) messageContextProvider.setStorageFactory(new EmptyStorageFactory());
            messageContextProvider.afterPropertiesSet();
        } catch (Exception e) {
            throw new MessageContextProviderException(e);
        }
    }

    /**
     * get the key manager
     * @param idpEntityId id from the IDP
     * @return the JKS key manager for the "saml" key
     * @throws Exception if the keystore cannot be loaded or created
     */
    public KeyManager getKeyManager(String idpEntityId) throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        // Maps the "saml" alias to its key password, the one KeystoreUtils.getKeyStore uses.
        map.put("saml", KeystoreUtils.KEYSTORE_PASSWORD);
        // Loads saml/samlKeystore.jks under the SAML home directory, creating it with a
        // self-signed key for CN=idpEntityId when absent.
        KeyStore ks = new KeystoreUtils().getKeyStore(configuration.getSAMLHome(), idpEntityId);
        return new JKSKeyManager(ks, map, "saml");
    }

    public MetadataManager getMetadataManager() {
        return metadataManager;
    }

    public SAMLContextProviderImpl getMessageContextProvider() {
        return messageContextProvider;
    }

    public String getIdpEntityId() {
        return idpEntityId;
    }
    
    /**
     * Reloads the keystore on every call and returns the Base64 body of the saml certificate, or
     * an empty string if loading fails.
     */
    public String getCertificate() {
        try {
            KeystoreUtils ku = new KeystoreUtils();
            KeyStore ks = ku.getKeyStore(configuration.getSAMLHome(), idpEntityId);
            return ku.getCertificate(ks);
        } catch (Exception e) {
            log.error(e.getMessage());
            return "";
        }
    }
}
