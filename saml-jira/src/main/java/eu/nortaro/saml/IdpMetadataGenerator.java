/*
 * Turns the identity-provider settings of a SAMLConfig into an OpenSAML metadata provider.
 * generate picks a source from getIdpXMLProvider, compared without case: text writes getIdpXML to
 * a temporary file, file reads getIdpXML as a path, and url fetches getIdpXML over HTTP. The two
 * file cases go through generateFromFile, and any other provider value yields null.
 */
package eu.nortaro.saml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.Configuration;
import org.opensaml.saml2.metadata.provider.FilesystemMetadataProvider;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.util.resource.ResourceException;
import org.opensaml.xml.XMLObjectBuilderFactory;

public class IdpMetadataGenerator {

    private Log log = LogFactory.getLog(IdpMetadataGenerator.class);
    private XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

    public MetadataProvider generate(SAMLConfig configuration) throws IOException, MetadataProviderException, ResourceException {
        String provider = configuration.getIdpXMLProvider();
        String idpXML = configuration.getIdpXML();
        if (provider.equalsIgnoreCase("text")) {
            if (idpXML.isEmpty()) {
                // Empty text is replaced by an EntityDescriptor root with no children and no
                // entityID attribute.
                idpXML = "<?xml version=\"1.0\"?><md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\"></md:EntityDescriptor>";
            }
            // A fresh temporary file is created on every call, and the XML is written with the
            // platform default charset.
            File file = File.createTempFile("idp-meta", ".xml");

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(idpXML.getBytes());
            fos.close();

            return generateFromFile(configuration, file);
        } else if (provider.equalsIgnoreCase("file")) {
            File file = new File(idpXML);
            return generateFromFile(configuration, file);
        } else if (provider.equalsIgnoreCase("url")) {
            Timer timer = configuration.getTimer();
            // The HTTP provider needs the configuration's timer for its refresh task; without one,
            // null is returned.
            if (timer == null) {
                log.error("Timer is NULL");
                return null;
            }
            HTTPMetadataProvider httpProvider = new HTTPMetadataProvider(timer, new HttpClient(), idpXML);
            httpProvider.setParserPool(Configuration.getParserPool());
            httpProvider.initialize();
            return httpProvider;
        } else {
            return null;
        }
    }

    /**
     * Unlike the url branch, a metadata failure here is logged and turned into a null result
     * instead of being thrown.
     */
    public MetadataProvider generateFromFile(SAMLConfig configuration, File file) {

        FilesystemMetadataProvider result = null;
        try {
            result = new FilesystemMetadataProvider(file);
            result.setParserPool(Configuration.getParserPool());
            result.initialize();
        } catch (MetadataProviderException exception) {
            log.error(exception.getMessage());
            result = null;
        }
        return result;
    }
}
