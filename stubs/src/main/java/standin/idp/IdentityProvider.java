package standin.idp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.security.auth.x500.X500Principal;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusResponseType;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Stand-in SAML 2.0 identity provider on OpenSAML 2. Its key pair is made at start. It serves its
 * metadata, answers an AuthnRequest (HTTP-Redirect) with a signed assertion for the NameID and
 * attributes typed into its form, answers a LogoutRequest with a LogoutResponse, and sends an
 * IdP-initiated LogoutRequest for a NameID.
 */
public class IdentityProvider {

    private final String url;
    private final String spLogoutUrl;
    private final BasicX509Credential credential;

    /**
     * A new key pair and self-signed certificate are made on each start, so an SP must load the
     * metadata again after a restart, unlike an IdP with a configured signing key.
     */
    public IdentityProvider(String url, String spLogoutUrl) throws Exception {
        this.url = url;
        this.spLogoutUrl = spLogoutUrl;
        DefaultBootstrap.bootstrap();
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X509V1CertificateGenerator certificateGenerator = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=stand-in identity provider");
        certificateGenerator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        certificateGenerator.setIssuerDN(name);
        certificateGenerator.setSubjectDN(name);
        certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        certificateGenerator.setPublicKey(keyPair.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA256WithRSA");
        X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate(), "BC");
        credential = SecurityHelper.getSimpleCredential(certificate, keyPair.getPrivate());
    }

    public String getEntityId() {
        return url;
    }

    public String getMetadataUrl() {
        return url + "/metadata";
    }

    public String getMetadataXml() throws Exception {
        EntityDescriptor entity = build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(url);
        IDPSSODescriptor idp = build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        KeyDescriptor key = build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        key.setUse(UsageType.SIGNING);
        key.setKeyInfo(keyInfoGenerator().newInstance().generate(credential));
        idp.getKeyDescriptors().add(key);
        SingleLogoutService logout = build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        logout.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        logout.setLocation(url + "/slo");
        idp.getSingleLogoutServices().add(logout);
        SingleSignOnService sso = build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
        sso.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        sso.setLocation(url + "/sso");
        idp.getSingleSignOnServices().add(sso);
        entity.getRoleDescriptors().add(idp);
        return XMLHelper.nodeToString(marshall(entity));
    }

    /**
     * The page that posts a signed Response to the request's AssertionConsumerServiceURL, for the
     * NameID and attributes given ("name=value" lines; a name given twice has two values).
     */
    public String responseForm(String samlRequest, String relayState, String nameId, String attributes) throws Exception {
        // The AuthnRequest's signature is not checked, and its AssertionConsumerServiceURL is used
        // as sent; an IdP normally accepts only one listed in the SP's metadata.
        AuthnRequest request = (AuthnRequest) decode(samlRequest);
        String acs = request.getAssertionConsumerServiceURL();
        DateTime now = new DateTime();

        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());

        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID name = build(NameID.DEFAULT_ELEMENT_NAME);
        name.setFormat(NameID.UNSPECIFIED);
        // Whatever NameID is typed in is asserted with no password asked, though the AuthnContext
        // below names PasswordProtectedTransport.
        name.setValue(nameId);
        subject.setNameID(name);
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setNotOnOrAfter(now.plusMinutes(5));
        data.setRecipient(acs);
        data.setInResponseTo(request.getID());
        confirmation.setSubjectConfirmationData(data);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusMinutes(1));
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audience = build(Audience.DEFAULT_ELEMENT_NAME);
        audience.setAudienceURI(request.getIssuer().getValue());
        restriction.getAudiences().add(audience);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        AuthnStatement authn = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authn.setAuthnInstant(now);
        authn.setSessionIndex(newId());
        AuthnContext context = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        classRef.setAuthnContextClassRef(AuthnContext.PPT_AUTHN_CTX);
        context.setAuthnContextClassRef(classRef);
        authn.setAuthnContext(context);
        assertion.getAuthnStatements().add(authn);

        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        for (Map.Entry<String, List<String>> entry : parseAttributes(attributes).entrySet()) {
            Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(entry.getKey());
            for (String value : entry.getValue()) {
                XSString xsValue = (XSString) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                xsValue.setValue(value);
                attribute.getAttributeValues().add(xsValue);
            }
            statement.getAttributes().add(attribute);
        }
        assertion.getAttributeStatements().add(statement);

        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        signature.setKeyInfo(keyInfoGenerator().newInstance().generate(credential));
        assertion.setSignature(signature);

        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        fill(response, acs, request.getID());
        response.getAssertions().add(assertion);
        Element element = marshall(response);
        Signer.signObject(signature);

        String encoded = Base64.getEncoder().encodeToString(XMLHelper.nodeToString(element).getBytes(StandardCharsets.UTF_8));
        return "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                + escape(acs) + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + encoded + "\"/>"
                + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\"/>")
                + "<button type=\"submit\">Continue</button></form></body></html>";
    }

    /**
     * The address that brings an IdP-initiated LogoutRequest for the NameID to the SP.
     */
    public String logoutRequestUrl(String nameId) throws Exception {
        LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId());
        request.setIssueInstant(new DateTime());
        request.setDestination(spLogoutUrl);
        request.setIssuer(issuer());
        NameID name = build(NameID.DEFAULT_ELEMENT_NAME);
        name.setValue(nameId);
        request.setNameID(name);
        // The LogoutRequest goes unsigned, without the SigAlg and Signature parameters the
        // HTTP-Redirect binding uses for a signed message.
        return spLogoutUrl + "?SAMLRequest=" + encode(request);
    }

    /**
     * The address that brings the LogoutResponse for the SP's LogoutRequest back to the SP.
     */
    public String logoutResponseUrl(String samlRequest, String relayState) throws Exception {
        LogoutRequest request = (LogoutRequest) decode(samlRequest);
        LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        // Every LogoutRequest gets Success: this IdP keeps no sessions, so there is nothing to
        // end.
        fill(response, spLogoutUrl, request.getID());
        return spLogoutUrl + "?SAMLResponse=" + encode(response)
                + (relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, "UTF-8"));
    }

    public HttpServlet servlet() {
        return new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                try {
                    handle(req, resp);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    // Any failure gives HTTP 400 with the exception text, not a SAML response with
                    // an error status.
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString());
                }
            }
        };
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        String samlRequest = req.getParameter("SAMLRequest");
        String relayState = req.getParameter("RelayState");
        if (path.equals("/metadata")) {
            resp.setContentType("text/xml;charset=UTF-8");
            resp.getWriter().write(getMetadataXml());
        } else if (path.equals("/sso") && "POST".equals(req.getMethod())) {
            page(resp, responseForm(samlRequest, relayState, req.getParameter("nameId"), req.getParameter("attributes")));
        } else if (path.equals("/sso")) {
            page(resp, "<!DOCTYPE html><html><body><h1>Stand-in identity provider</h1><form method=\"post\" action=\"" + url + "/sso\">"
                    + "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + escape(samlRequest) + "\"/>"
                    + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\"/>")
                    + "<p><label>NameID <input name=\"nameId\"/></label></p>"
                    + "<p><label>Attributes, one name=value a line<br/><textarea name=\"attributes\" rows=\"6\" cols=\"60\"></textarea></label></p>"
                    + "<button type=\"submit\">Log in</button></form></body></html>");
        } else if (path.equals("/slo") && samlRequest != null) {
            resp.sendRedirect(logoutResponseUrl(samlRequest, relayState));
        } else if (path.equals("/slo") && req.getParameter("SAMLResponse") != null) {
            LogoutResponse response = (LogoutResponse) decode(req.getParameter("SAMLResponse"));
            page(resp, "<!DOCTYPE html><html><body><h1>Logged out</h1><p>Status: <span id=\"status\">"
                    + escape(response.getStatus().getStatusCode().getValue()) + "</span></p></body></html>");
        } else if (path.equals("/logout") && req.getParameter("nameId") != null) {
            resp.sendRedirect(logoutRequestUrl(req.getParameter("nameId")));
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void fill(StatusResponseType response, String destination, String inResponseTo) {
        response.setID(newId());
        response.setIssueInstant(new DateTime());
        response.setDestination(destination);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(StatusCode.SUCCESS_URI);
        status.setStatusCode(code);
        response.setStatus(status);
    }

    private static Map<String, List<String>> parseAttributes(String attributes) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (attributes != null) {
            for (String line : attributes.split("\\r?\\n")) {
                int equals = line.indexOf('=');
                if (equals > 0) {
                    result.computeIfAbsent(line.substring(0, equals).trim(), k -> new ArrayList<>()).add(line.substring(equals + 1).trim());
                }
            }
        }
        return result;
    }

    private Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(url);
        return issuer;
    }

    private static X509KeyInfoGeneratorFactory keyInfoGenerator() {
        X509KeyInfoGeneratorFactory factory = new X509KeyInfoGeneratorFactory();
        factory.setEmitEntityCertificate(true);
        return factory;
    }

    private static String newId() {
        return "_" + UUID.randomUUID();
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    private static Element marshall(XMLObject object) throws Exception {
        return Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
    }

    /**
     * HTTP-Redirect encoding: deflated, Base64, URL-encoded.
     */
    private static String encode(SAMLObject message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
            deflater.write(XMLHelper.nodeToString(marshall(message)).getBytes(StandardCharsets.UTF_8));
        }
        return URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()), "UTF-8");
    }

    private static XMLObject decode(String message) throws Exception {
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(message)), new Inflater(true));
        Element element = Configuration.getParserPool().parse(in).getDocumentElement();
        return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    private static void page(HttpServletResponse resp, String html) throws IOException {
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(html);
    }

    private static String escape(String value) {
        return StringEscapeUtils.escapeHtml(value);
    }
}
