package eu.nortaro.saml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.nortaro.saml.model.SAMLSettings;
import eu.nortaro.saml.model.SAMLUserMapping;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.opensaml.DefaultBootstrap;

/**
 * The rules that the jobs rest on: user mapping, group checks, settings validation, base URLs and
 * the keystore.
 */
public class CoreRulesTest {

    private static SAMLUser user(String nameId, String idField, String groupsField, String... attributes) {
        SAMLUser user = new SAMLUser();
        SAMLUserMapping mapping = new SAMLUserMapping();
        mapping.setUseridField(idField);
        mapping.setUsernameField("user.first + ' ' + user.last");
        mapping.setGroupsField(groupsField);
        user.setSamlUserMapping(mapping);
        user.setNameId(nameId);
        for (int i = 0; i < attributes.length; i += 2) {
            user.addAttribute(attributes[i], attributes[i + 1].split("\\|"));
        }
        return user;
    }

    @Test
    public void mappingExpressions() {
        SAMLUser user = user("ada", "NameId", "memberOf", "user.first", "Ada", "user.last", "Lovelace",
                "memberOf", "analysts|engineers", "dept(s)", "R&D", "user", "ada1");
        assertEquals("ada", user.getUserId());
        assertEquals("Ada Lovelace", user.getUsername());
        assertArrayEquals(new String[] {"analysts", "engineers"}, user.getGroups());
        assertEquals("R&D", user.getValueFromExpression("dept(s)"));
        assertEquals("ADA", user.getValueFromExpression("NameId.toUpperCase()"));
        assertEquals("", user.getValueFromExpression("user.first +"));

        assertArrayEquals(new String[] {"a", "b"}, user("x", "NameId", "memberOf", "memberOf", "a,b").getGroups());
        assertEquals("x", user("x", null, "memberOf").getUserId());
        assertEquals("x", user("x", "uid", "memberOf").getUserId());

        SAMLUser overlapping = user("x", "email", "roles", "mail", "m@x", "email", "e@x", "role", "admin", "roles", "dev|ops", "o", "Acme");
        assertEquals("e@x", overlapping.getUserId());
        assertArrayEquals(new String[] {"dev", "ops"}, overlapping.getGroups());
    }

    @Test
    public void allowedGroups() {
        SAMLUser member = user("x", "NameId", "memberOf", "memberOf", "team a|ops");
        SAMLUser noGroups = user("y", "NameId", null);
        assertTrue(noGroups.isAllowedToUsergroups(null));
        assertTrue(noGroups.isAllowedToUsergroups(" "));
        assertTrue(noGroups.isAllowedToUsergroups("*"));
        assertTrue(member.isAllowedToUsergroups("+"));
        assertFalse(noGroups.isAllowedToUsergroups("+"));
        assertTrue(member.isAllowedToUsergroups("dev,ops"));
        assertFalse(member.isAllowedToUsergroups("dev,team"));
        assertTrue(member.isAllowedToUsergroups("\"team a\",dev"));
        assertArrayEquals(new String[] {"\"a,b\"", "c"}, member.splitByCommaNotInQuote("\"a,b\",c"));
    }

    @Test
    public void validateSettings() throws Exception {
        SAMLSettings current = new SAMLSettings("http://jira");
        current.setIdpXml("<current/>");

        SAMLSettings blank = new SAMLSettings("http://jira");
        blank.setSpEntityId(" ");
        blank.setIdpXml("");
        blank.setButtonTitle("");
        blank.setShowLogin(false);
        blank.setShowButton(false);
        List<String> messages = new ArrayList<>();
        assertEquals(1, blank.validate(current, messages));
        assertEquals(Arrays.asList("The SP entity ID must not be empty.", "The IdP metadata must not be empty.",
                "The button title must not be empty.", "At least one way to log in must stay on."), messages);
        assertEquals("http://jira", blank.getSpEntityId());
        assertEquals("<current/>", blank.getIdpXml());
        assertEquals("Login using SAML IDP Server", blank.getButtonTitle());

        SAMLSettings text = new SAMLSettings("http://jira");
        text.setIdpXml("\uFEFF<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"idp\"/>");
        messages.clear();
        assertEquals(0, text.validate(current, messages));
        assertEquals(Arrays.asList("The settings were saved."), messages);

        SAMLSettings invalid = new SAMLSettings("http://jira");
        invalid.setIdpXml("<unclosed>");
        messages.clear();
        assertEquals(1, invalid.validate(current, messages));
        assertTrue(messages.get(0).startsWith("The IdP metadata is not valid XML. ("));
        assertEquals("<current/>", invalid.getIdpXml());

        File file = Files.createTempFile("idp", ".xml").toFile();
        Files.write(file.toPath(), "<EntityDescriptor/>".getBytes());
        SAMLSettings fromFile = new SAMLSettings("http://jira");
        fromFile.setIdpXmlProvider("file");
        fromFile.setIdpXml(file.getPath());
        messages.clear();
        assertEquals(0, fromFile.validate(current, messages));
        assertTrue(file.delete());
        messages.clear();
        assertEquals(1, fromFile.validate(current, messages));
        assertEquals("text", fromFile.getIdpXmlProvider());

        DefaultBootstrap.bootstrap();
        File broken = Files.createTempFile("idp", ".xml").toFile();
        Files.write(broken.toPath(), "<unclosed>".getBytes());
        assertNull(new IdpMetadataGenerator().generateFromFile(null, broken));
    }

    @Test
    public void idpCertificate() {
        String metadata = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"%s\"><md:IDPSSODescriptor>"
                + "<md:KeyDescriptor%s><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>MIIC\n"
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor></md:IDPSSODescriptor></md:EntityDescriptor>";
        String pem = "-----BEGIN CERTIFICATE-----\nMIIC\n-----END CERTIFICATE-----\n";
        assertEquals(pem, SAMLUtils.getX509Certificate(String.format(metadata, "idp", "")));
        assertEquals(pem, SAMLUtils.getX509Certificate(String.format(metadata, "idp-\u00fc", " use=\"signing\"")));
    }

    @Test
    public void defaultBaseUrl() {
        assertEquals("http://jira", SAMLUtils.getDefaultBaseURL(request("http", 80, "")));
        assertEquals("https://jira/ctx", SAMLUtils.getDefaultBaseURL(request("https", 443, "/ctx")));
        assertEquals("http://jira:8080/ctx", SAMLUtils.getDefaultBaseURL(request("http", 8080, "/ctx")));
        assertEquals("https://jira", SAMLUtils.getDefaultBaseURL(request("http", 443, "")));
    }

    @Test
    public void keystore() throws Exception {
        File home = Files.createTempDirectory("saml-home").toFile();
        KeystoreUtils keystoreUtils = new KeystoreUtils();
        KeyStore keyStore = keystoreUtils.getKeyStore(home, "http://idp");
        String created = keystoreUtils.getCertificate(keyStore);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("saml");
        assertEquals(2048, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
        assertTrue(certificate.getSigAlgName().toUpperCase().startsWith("SHA256WITHRSA"));
        assertTrue(keystoreUtils.getValidString(created).matches("valid from: .* until: .*"));
        assertTrue(new File(home, "saml/samlKeystore.jks").isFile());
        assertEquals(created, keystoreUtils.getCertificate(keystoreUtils.getKeyStore(home, "http://other")));
        assertTrue(keystoreUtils.removeKeystore(home));
        assertFalse(keystoreUtils.removeKeystore(home));
        assertNotEquals(created, keystoreUtils.getCertificate(keystoreUtils.getKeyStore(home, "http://idp")));

        String pem = "-----BEGIN CERTIFICATE-----\n" + created + "\n-----END CERTIFICATE-----";
        assertTrue(keystoreUtils.getValidString(pem).matches("valid from: .* until: .*"));
        assertEquals("", keystoreUtils.getValidString(null));
        assertEquals("", keystoreUtils.getValidString("-----BEGIN CERTIFICATE-----\n-----END CERTIFICATE-----"));
    }

    private static HttpServletRequest request(String scheme, int port, String contextPath) {
        return (HttpServletRequest) Proxy.newProxyInstance(CoreRulesTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getScheme": return scheme;
                        case "getServerName": return "jira";
                        case "getServerPort": return port;
                        case "getContextPath": return contextPath;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
