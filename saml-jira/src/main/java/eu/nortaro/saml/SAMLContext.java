/*
 * Drives the SAML 2.0 service-provider side of a login through Spring Security SAML. It builds a
 * message context whose local metadata is rewritten to the current request's base URL, sends
 * authentication and logout requests, and consumes the identity provider's responses. One
 * SAMLProcessor is shared by all instances and is set up once with the redirect binding and, if
 * Velocity starts, the POST binding. Every public flow starts with createSamlMessageContext.
 * getUser stores the validated credential in the HTTP session under "SAMLCredential", which
 * sendLogoutRequest reads and processLogout removes, so a logout request is only sent after
 * getUser has run in that session.
 */
package eu.nortaro.saml;

import eu.nortaro.saml.model.SAMLUserMapping;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLException;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.util.resource.ResourceException;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.message.encoder.MessageEncodingException;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.encryption.DecryptionException;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.XSBase64Binary;
import org.opensaml.xml.schema.XSBoolean;
import org.opensaml.xml.schema.XSDateTime;
import org.opensaml.xml.schema.XSInteger;
import org.opensaml.xml.schema.XSQName;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.XSURI;
import org.opensaml.xml.validation.ValidationException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.context.SAMLMessageContext;
import org.springframework.security.saml.processor.HTTPPostBinding;
import org.springframework.security.saml.processor.HTTPRedirectDeflateBinding;
import org.springframework.security.saml.processor.SAMLBinding;
import org.springframework.security.saml.processor.SAMLProcessor;
import org.springframework.security.saml.processor.SAMLProcessorImpl;
import org.springframework.security.saml.util.SAMLUtil;
import org.springframework.security.saml.websso.SingleLogoutProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfile;
import org.springframework.security.saml.websso.WebSSOProfileConsumerImpl;
import org.springframework.security.saml.websso.WebSSOProfileImpl;
import org.springframework.security.saml.websso.WebSSOProfileOptions;

/**
 * Instances copy their settings from the configuration once, at construction; only the processor
 * is static and shared.
 */
public class SAMLContext {
    private Log log = LogFactory.getLog(SAMLContext.class);
    /**
     * Shared by every instance and written only inside the synchronized initSAMLProcessor. It
     * stays null if the OpenSAML bootstrap fails, which is why getSamlProcessor checks it again.
     */
    private static SAMLProcessor samlProcessor;

    /**
     * When false, processLogout keeps the session credential and does not answer an incoming
     * LogoutRequest.
     */
    private final boolean isLogoutEnabled;
    /**
     * Allowed clock difference handed to the response consumer; a setting of zero or below is
     * replaced by Integer.MAX_VALUE.
     */
    private int responseSkew;

    /**
     * Maximum authentication age handed to the response consumer, with the same zero-or-below
     * replacement as responseSkew.
     */
    private int maxAuthenticationAge;
    /**
     * Supplies the local and peer message context, the metadata manager and the configured IdP
     * entity ID.
     */
    MessageContextProvider messageContextProvider;
    SAMLUserMapping samlUserMapping;

    static {
        // Runs once when the class loads, so the bootstrap is done before any instance builds a
        // context.
        initSAMLProcessor();
    }

    /**
     * Bootstraps OpenSAML and builds the processor from the HTTP-Redirect binding plus the
     * HTTP-POST binding. The null check and the synchronized modifier together make repeated calls
     * from getSamlProcessor do the work at most once after a success.
     */
    private static synchronized void initSAMLProcessor() {
        if (samlProcessor == null) {
            try {
                DefaultBootstrap.bootstrap();
                SAMLBinding redirectBinding = new HTTPRedirectDeflateBinding(Configuration.getParserPool());
                try {
                    // The POST binding needs a Velocity engine; if creating it fails, the catch
                    // below registers the redirect binding alone.
                    SAMLBinding postBinding = new HTTPPostBinding(Configuration.getParserPool(), getVelocityEngine());
                    samlProcessor = new SAMLProcessorImpl(Arrays.asList(redirectBinding, postBinding));
                } catch (ConfigurationException e) {
                    e.printStackTrace();
                    System.out.println("trying without postBinding");
                    samlProcessor = new SAMLProcessorImpl(Arrays.asList(redirectBinding));
                }
            } catch (ConfigurationException e) {
                e.printStackTrace();
                // A failed bootstrap leaves the processor null, and getSamlProcessor tries again
                // on its next call.
                samlProcessor = null;
            }
        }
    }

    /**
     * Velocity engine for the POST binding, loading templates from the classpath in UTF-8 with
     * Velocity's own logging sent to a no-op log. Any failure is wrapped in ConfigurationException
     * so that initSAMLProcessor can fall back to the redirect binding.
     */
    private static VelocityEngine getVelocityEngine() throws ConfigurationException {
        try {
            VelocityEngine engine = new VelocityEngine();

            engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            engine.setProperty("input.encoding", "UTF-8");
            engine.setProperty("output.encoding", "UTF-8");
            engine.setProperty("resource.loader", "classpath");
            engine.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            engine.init();
            return engine;
        } catch (Exception e) {
            throw new ConfigurationException("Error creating Velocity", e);
        }
    }

    /**
     * Same as the two-argument constructor with force set to false.
     */
    public SAMLContext(SAMLConfig configuration) throws CertificateException, ServletException, IOException,
            ResourceException, MetadataProviderException, ConfigurationException {
        this(configuration, false);
    }

    public SAMLContext(SAMLConfig configuration, boolean force) throws CertificateException, ServletException,
            IOException, ResourceException, MetadataProviderException, ConfigurationException {
        // Forcing calls reset on the shared factory before the provider is fetched, and has the
        // configuration create its timer.
        if (force) {
            MessageContextProviderFactory.getInstance().reset();
            configuration.createTimer();
        }
        messageContextProvider = MessageContextProviderFactory.getInstance().getMessageContextProvider(configuration);
        maxAuthenticationAge = configuration.getMaxAuthenticationAge();
        // Zero or a negative age means no limit here: for example, 0 becomes 2147483647 before it
        // reaches the consumer.
        if (maxAuthenticationAge <= 0) {
            maxAuthenticationAge = Integer.MAX_VALUE;
        }
        responseSkew = configuration.getResponseSkew();
        if (responseSkew <= 0) {
            responseSkew = Integer.MAX_VALUE;
        }
        samlUserMapping = configuration.getSAMLUserMapping();
        // The numeric and boolean settings are copied into this instance, so later changes to them
        // in the configuration do not reach it.
        isLogoutEnabled = configuration.isSingleLogoutEnabled();
    }

    /**
     * Asks the provider for a context with local and peer entities, then rewrites the local SP
     * descriptor in place so every assertion consumer and single logout endpoint points at this
     * request's base URL. A base URL B gives B + "/plugins/servlet/saml/auth" and B +
     * "/plugins/servlet/saml/logout". Because the rewrite happens on every call, metadata and
     * outgoing requests follow whichever host the user reached.
     */
    public SAMLMessageContext createSamlMessageContext(HttpServletRequest request, HttpServletResponse response) throws ServletException, MetadataProviderException, IOException, org.opensaml.xml.security.SecurityException, SAMLException, MessageDecodingException {
        SAMLMessageContext context = messageContextProvider.getMessageContextProvider().getLocalAndPeerEntity(request, response);
        SPSSODescriptor spDescriptor = (SPSSODescriptor) context.getLocalEntityRoleMetadata();
        String responseURL = SAMLUtils.getDefaultBaseURL(request) + "/plugins/servlet/saml/auth";
        spDescriptor.getDefaultAssertionConsumerService().setResponseLocation(responseURL);
        // Each consumer service gets both Location and ResponseLocation, while the default service
        // above only gets ResponseLocation.
        for (AssertionConsumerService as : spDescriptor.getAssertionConsumerServices()) {
            as.setResponseLocation(responseURL);
            as.setLocation(responseURL);
        }
        String singleLogoutUrl = SAMLUtils.getDefaultBaseURL(request) + "/plugins/servlet/saml/logout";
        for (SingleLogoutService service : spDescriptor.getSingleLogoutServices()) {
            service.setLocation(singleLogoutUrl);
            service.setResponseLocation(singleLogoutUrl);
        }

        // Advertises unsigned authentication requests and requires signed assertions in the SP
        // metadata this context carries.
        spDescriptor.setAuthnRequestsSigned(false);
        spDescriptor.setWantAssertionsSigned(true);

        // Marks the context with the SAML 2.0 Web Browser SSO profile identifier; getProfileName
        // returns the same value.
        context.setCommunicationProfileId("urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser");
        return context;
    }

    /**
     * If the static bootstrap failed, each call tries initialization again, and the result may
     * still be null.
     */
    public SAMLProcessor getSamlProcessor() {
        if (samlProcessor == null) {
            initSAMLProcessor();
        }
        return samlProcessor;
    }

    /**
     * Consumes the identity provider's response at the assertion consumer URL and turns the
     * validated credential into a SAMLUser that carries this context's user mapping.
     */
    public SAMLUser getUser(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException, MetadataProviderException, org.opensaml.xml.security.SecurityException, SAMLException, MessageDecodingException, ValidationException, DecryptionException {
        SAMLMessageContext context = createSamlMessageContext(req, resp);
        // Decodes the inbound message into the context. It must come before the endpoint lookup
        // below, which reads the inbound binding and transport that this step sets.
        getSamlProcessor().retrieveMessage(context);
        // Use the configured IdP entity id as the peer entity id
        context.getPeerEntityMetadata().setEntityID(messageContextProvider.getIdpEntityId());
        // Selects, from the local endpoints rewritten in createSamlMessageContext, the one that
        // matches the binding and transport the response arrived on.
        context.setLocalEntityEndpoint(SAMLUtil.getEndpoint(context.getLocalEntityRoleMetadata().getEndpoints(), context.getInboundSAMLBinding(), context.getInboundMessageTransport()));
        WebSSOProfileConsumerImpl consumer = new WebSSOProfileConsumerImpl(getSamlProcessor(), messageContextProvider.getMetadataManager());
        consumer.setMaxAuthenticationAge(maxAuthenticationAge);
        consumer.setResponseSkew(responseSkew);
        // Response validation, including authentication age and clock skew, happens here; a
        // failure surfaces as one of the declared exceptions.
        SAMLCredential credential = consumer.processAuthenticationResponse(context);
        // Stored under the key that sendLogoutRequest reads and processLogout removes.
        req.getSession().setAttribute("SAMLCredential", credential);

        SAMLUser user = new SAMLUser();
        user.setSamlUserMapping(samlUserMapping);
        user.setNameId(credential.getNameID().getValue());
        // Each attribute becomes a string array; a null value list gives an empty array, and a
        // repeated attribute name replaces the earlier entry in the user's map.
        for (Attribute attr : credential.getAttributes()) {
            List<XMLObject> attributeValues = attr.getAttributeValues();
            String[] values = new String[0];
            if (attributeValues != null) {
                values = new String[attributeValues.size()];
                for (int i = 0; i < attributeValues.size(); i++) {
                    XMLObject attrValue = attributeValues.get(i);
                    // Text is taken according to the XML schema type. String, any, base64 and URI
                    // values are used directly; boolean, dateTime, integer and QName values go
                    // through toString. Any other type falls back to the object's own toString.
                    if (attrValue instanceof XSString) {
                        values[i] = ((XSString) attrValue).getValue();
                    } else if (attrValue instanceof XSAny) {
                        values[i] = ((XSAny) attrValue).getTextContent();
                    } else if (attrValue instanceof XSBase64Binary) {
                        values[i] = ((XSBase64Binary) attrValue).getValue();
                    } else if (attrValue instanceof XSBoolean) {
                        values[i] = ((XSBoolean) attrValue).getValue().toString();
                    } else if (attrValue instanceof XSDateTime) {
                        values[i] = ((XSDateTime) attrValue).getValue().toString();
                    } else if (attrValue instanceof XSInteger) {
                        values[i] = ((XSInteger) attrValue).getValue().toString();
                    } else if (attrValue instanceof XSQName) {
                        values[i] = ((XSQName) attrValue).getValue().toString();
                    } else if (attrValue instanceof XSURI) {
                        values[i] = ((XSURI) attrValue).getValue();
                    } else {
                        values[i] = attrValue.toString();
                    }
                }
            }
            user.addAttribute(attr.getName(), values);
        }
        return user;
    }

    public void sendAuthenticationRequest(HttpServletRequest req, HttpServletResponse resp) throws SAMLException,
            MetadataProviderException, MessageEncodingException, ServletException, IOException,
            MessageDecodingException, org.opensaml.xml.security.SecurityException {
        SAMLMessageContext messageContext = createSamlMessageContext(req, resp);
        WebSSOProfileOptions options = new WebSSOProfileOptions();
        // Scoping is left out of the AuthnRequest built by the profile.
        options.setIncludeScoping(false);
        WebSSOProfile webSSOprofile = new WebSSOProfileImpl(getSamlProcessor(), messageContextProvider.getMetadataManager());
        webSSOprofile.sendAuthenticationRequest(messageContext, options);
    }

    /**
     * Starts single logout only when the session holds the credential stored by getUser; without
     * it, nothing is sent.
     */
    public void sendLogoutRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, MessageDecodingException,
            org.opensaml.xml.security.SecurityException, IOException, MetadataProviderException, SAMLException, ValidationException, DecryptionException, MessageEncodingException {
        SAMLMessageContext messageContext = createSamlMessageContext(request, response);

        SAMLCredential credential = (SAMLCredential) request.getSession().getAttribute("SAMLCredential");
        if (credential != null) {
            // The credential's local and remote entity IDs are exposed as request attributes
            // before the logout request is built.
            request.setAttribute("localEntityId", credential.getLocalEntityID());
            request.setAttribute("peerEntityId", credential.getRemoteEntityID());
            SingleLogoutProfileImpl singleLogoutProfile = new SingleLogoutProfileImpl();
            singleLogoutProfile.setProcessor(getSamlProcessor());
            singleLogoutProfile.setMetadata(messageContextProvider.getMetadataManager());
            singleLogoutProfile.sendLogoutRequest(messageContext, credential);
        }
    }

    /**
     * Handles a message arriving at the logout URL and returns whether the caller should still
     * redirect. Only a LogoutRequest handled while single logout is enabled returns false, because
     * a Success LogoutResponse has then been sent on the response. A LogoutResponse, a
     * LogoutRequest with logout disabled, or any other message type returns true.
     */
    public boolean processLogout(HttpServletRequest request, HttpServletResponse response, SAMLLogoutHandler logoutHandler)
            throws ServletException, MessageDecodingException, org.opensaml.xml.security.SecurityException, IOException, MetadataProviderException, SAMLException, ValidationException, MessageEncodingException, DecryptionException {
        log.info("Process Logout");
        boolean doRedirect = true;
        SAMLMessageContext messageContext = createSamlMessageContext(request, response);
        SAMLProcessor samlProcessor = getSamlProcessor();
        samlProcessor.retrieveMessage(messageContext);
        SAMLObject message = messageContext.getInboundSAMLMessage();
        if (message instanceof LogoutResponse) {
            log.info("LogoutResponse");
            SingleLogoutProfileImpl singleLogoutProfile = new SingleLogoutProfileImpl();
            singleLogoutProfile.setProcessor(samlProcessor);
            singleLogoutProfile.setMetadata(messageContextProvider.getMetadataManager());
            // Validates the IdP's answer to a logout this SP started; the session credential is
            // removed only when single logout is enabled.
            singleLogoutProfile.processLogoutResponse(messageContext);
            if (isLogoutEnabled){
                request.getSession().removeAttribute("SAMLCredential");
            }
        } else if (message instanceof LogoutRequest) {
           log.info(String.format("LogoutRequest for: %s", ((LogoutRequest) message).getNameID().getValue()));
            SingleLogoutProfileImpl singleLogoutProfile = new SingleLogoutProfileImpl();
            singleLogoutProfile.setProcessor(getSamlProcessor());
            singleLogoutProfile.setMetadata(messageContextProvider.getMetadataManager());
            // The credential is removed and the handler ends the local session before the Success
            // status is sent back, so the local logout is done before the IdP is told it
            // succeeded.
            if (isLogoutEnabled){
                request.getSession().removeAttribute("SAMLCredential");
                log.info("Call logout handler");
                logoutHandler.logout(request, response);
                singleLogoutProfile.sendLogoutResponse(messageContext, "urn:oasis:names:tc:SAML:2.0:status:Success", null);
                doRedirect = false;
            }
        }
        return doRedirect;
    }

    /**
     * Same profile identifier that createSamlMessageContext sets on each context.
     */
    protected String getProfileName() {
        return "urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser";
    }

    /**
     * Serializes the SP descriptor after the per-request URL rewrite, so the metadata lists
     * endpoints under the requesting host. Errors are not thrown: the stack trace is printed and
     * an Error element with the message in CDATA is returned instead.
     */
    public String getSPXML(HttpServletRequest request, HttpServletResponse response) {
        try {
            SAMLMessageContext context = createSamlMessageContext(request, response);
            SPSSODescriptor spDescriptor = (SPSSODescriptor) context.getLocalEntityRoleMetadata();

            return SAMLUtils.getXMLAsString(spDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
            return "<Error><![CDATA[" + e.getMessage() + "]]></Error>";
        }
    }

    /**
     * Returns the container's principal name when there is one. Otherwise it decodes the inbound
     * message as a LogoutRequest and returns its NameID. Any exception on the way is logged and
     * gives null.
     */
    public String getUserId(HttpServletRequest request, HttpServletResponse response) {
        try {
            log.info("Get user id");
            Principal principal = request.getUserPrincipal();
            if (principal != null) {
                return principal.getName();
            } else {
                SAMLMessageContext context = createSamlMessageContext(request, response);
                if (context != null) {
                    SAMLProcessor samlProcessor = getSamlProcessor();
                    samlProcessor.retrieveMessage(context);
                    LogoutRequest lr = (LogoutRequest) context.getInboundSAMLMessage();
                    if (lr != null) {
                        return lr.getNameID().getValue();
                    } else {
                        log.warn("Logout Request is NULL");
                    }
                } else {
                    log.warn("Message Context is NULL");
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
        return null;
    }


}
