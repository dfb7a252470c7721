package eu.nortaro.saml.bamboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import eu.nortaro.saml.Browser;
import eu.nortaro.saml.MessageContextProviderFactory;
import eu.nortaro.saml.PluginHost;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Directory;

/**
 * Each job of the Bamboo plug-in, through the stand-in host and identity provider over HTTP.
 */
public class BambooJobsTest {

    /**
     * Attributes as the identity provider form takes them: one name=value per line. A repeated
     * name, as groups is further down, gives several values.
     */
    private static final String ATTRIBUTES = "name=Carol Jones\nemail=carol@example.com";

    /**
     * One host serves every test in the class, so each test restores the settings it changes, some
     * in a finally block.
     */
    private static PluginHost bamboo;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        bamboo = new PluginHost("bamboo", "/userlogin.action");
        base = bamboo.base;
        // The user exists before any test runs, so logins by that name find an account without
        // user creation.
        Directory.get().addUser("carol", "Carol", "carol@example.com", "secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        bamboo.stop();
    }

    /**
     * The default is unlicensed, and tests that need a license switch it on themselves. Turning it
     * off after each test keeps that default for the next one.
     */
    @After
    public void noLicence() {
        bamboo.license(false);
    }

    @Test
    public void spMetadata() throws Exception {
        HttpResponse<String> response = new Browser().get(base + "/plugins/servlet/saml/loginconfig");
        assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        assertTrue(response.body().contains("entityID=\"" + base + "\""));
        // Checks that a Base64 certificate body sits inside the X509Certificate element of the
        // metadata.
        assertTrue(response.body().matches("(?s).*<ds:X509Certificate>\\s*MII.*"));
    }

    @Test
    public void loginPageConfig() throws Exception {
        // The license state is read on each request, so switching it changes the next answer.
        assertEquals("No License", bamboo.loginConfig().getAsJsonObject("license").get("licenseMessage").getAsString());
        bamboo.license(true);
        assertEquals("Valid", bamboo.loginConfig().getAsJsonObject("license").get("licenseMessage").getAsString());
        bamboo.save(settings -> settings.addProperty("forceSAML", true));
        assertEquals("false", new Browser().get(base + "/plugins/servlet/saml/loginconfig?param=forceSAML").body());
        bamboo.save(settings -> settings.addProperty("forceSAML", false));
    }

    @Test
    public void configPage() throws Exception {
        String config = base + "/plugins/servlet/saml/config";
        assertTrue(bamboo.admin.get(config).body().contains("<form id=\"samlSettings\">"));
        assertEquals(base, bamboo.settings(bamboo.admin).get("spEntityId").getAsString());
        assertTrue(bamboo.admin.get(config + "?spXml").body().contains("<md:EntityDescriptor"));
        assertTrue(bamboo.admin.get(config + "?spCert").body().startsWith("-----BEGIN CERTIFICATE-----"));
        // Before debug logging has been on, no log file exists, and the download answers with a
        // message instead.
        assertTrue(bamboo.admin.get(config + "?debuglog").body().startsWith("Logfile not found"));
        bamboo.save(settings -> settings.addProperty("enableDebugLog", true));
        assertEquals("attachment; filename=saml-debug.log",
                bamboo.admin.get(config + "?debuglog").headers().firstValue("Content-disposition").get());
        // Enabling debug logging creates the file in the log directory under the SAML home.
        assertTrue(new File(bamboo.host.getHome(), "saml/log/saml-debug.log").isFile());
        bamboo.save(settings -> settings.addProperty("enableDebugLog", false));

        // A user who is not an admin is sent to the base URL instead of seeing the config page.
        HttpResponse<String> refused = bamboo.login("carol", "secret").get(config);
        assertEquals(base, refused.headers().firstValue("Location").get());
    }

    @Test
    public void saveSettings() throws Exception {
        JsonObject saved = bamboo.save(settings -> settings.addProperty("buttonTitle", "Company login"));
        assertEquals(0, saved.get("code").getAsInt());
        assertEquals("Company login", bamboo.settings(bamboo.admin).get("buttonTitle").getAsString());

        // A blank entity ID is rejected, and the returned settings still hold the previous value.
        JsonObject blank = bamboo.save(settings -> settings.addProperty("spEntityId", ""));
        assertEquals("The SP entity ID must not be empty.", blank.get("message").getAsString());
        assertEquals(base, blank.getAsJsonObject("settings").get("spEntityId").getAsString());
        assertTrue(bamboo.saveIdpXml("text", "<md:EntityDescriptor").startsWith("The IdP metadata is not valid XML. ("));
        assertTrue(bamboo.saveIdpXml("file", "/no/such/metadata.xml").startsWith("The IdP metadata is not valid XML. ("));
        // Only the URL source gives valid metadata here. After saving, the message context must
        // report the identity provider's entity ID from it.
        assertEquals("The settings were saved.", bamboo.saveIdpXml("url", bamboo.host.getIdentityProvider().getMetadataUrl()));
        assertEquals(bamboo.host.getIdentityProvider().getEntityId(), MessageContextProviderFactory.getInstance()
                .getMessageContextProvider(bamboo.host.getPluginComponent(SAML4BambooConfig.class)).getIdpEntityId());

        String certificate = bamboo.settings(bamboo.admin).get("spCert").getAsString();
        // Renewing removes the keystore, so a new certificate is generated and differs from the
        // old one.
        JsonObject renewed = bamboo.save(settings -> settings.addProperty("renewCertificate", true));
        assertNotEquals(certificate, renewed.getAsJsonObject("settings").get("spCert").getAsString());

        // Removing the JSON blob forces a load from the legacy per-key values. That load must
        // write the blob back.
        Map<String, Object> stored = Directory.get().settings();
        stored.remove("saml2.settings");
        stored.put("saml2.buttonTitle", "Old title");
        assertEquals("Old title", bamboo.settings(bamboo.admin).get("buttonTitle").getAsString());
        assertTrue(stored.containsKey("saml2.settings"));
    }

    @Test
    public void ssoLoginStart() throws Exception {
        bamboo.useIdentityProvider(settings -> { });
        // Without a license, the auth endpoint returns to the login page with licenseError instead
        // of starting SSO.
        HttpResponse<String> refused = new Browser().get(base + "/plugins/servlet/saml/auth");
        assertEquals(base + "/userlogin!doDefault.action?samlerror=licenseError", refused.headers().firstValue("Location").get());
        bamboo.license(true);
        HttpResponse<String> start = new Browser().get(base + "/plugins/servlet/saml/auth?os_destination=%2Fbrowse%2FPLAN");
        assertTrue(Browser.location(start).startsWith(base + "/idp/sso?SAMLRequest="));
        // The requested destination is kept URL-encoded in a cookie, so the finishing step can
        // return there.
        assertTrue(start.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("bamboo-saml-redirect=%2Fbrowse%2FPLAN")));
    }

    @Test
    public void ssoLoginFinish() throws Exception {
        bamboo.license(true);
        Directory directory = Directory.get();
        bamboo.useIdentityProvider(settings -> {
            settings.addProperty("createUser", false);
            settings.addProperty("createUserGroups", "groups");
            settings.addProperty("defaultUsergroup", "");
        });
        Browser carol = new Browser();
        assertEquals(base + "/browse/SEC-1", Browser.location(bamboo.samlLogin(carol, "carol", ATTRIBUTES)));
        assertTrue(carol.get(base + "/allPlans.action").body().contains("Logged in as <span id=\"user\">carol</span>"));
        // Without os_destination the login ends on the plan list.
        Browser noDestination = new Browser();
        HttpResponse<String> idpForm = noDestination.follow(noDestination.get(base + "/plugins/servlet/saml/auth"));
        HttpResponse<String> post = noDestination.submit(idpForm, PluginHost.fields("carol", ATTRIBUTES));
        assertEquals(base + "/allPlans.action", Browser.location(noDestination.submit(post, Collections.emptyMap())));

        // With user creation off, an unknown name fails with user_not_found.
        assertError("user_not_found", bamboo.samlLogin(new Browser(), "nobody", ATTRIBUTES));
        bamboo.save(settings -> {
            settings.addProperty("createUser", true);
            settings.addProperty("canCreateUsergroups", true);
        });
        // With creation on, the new account takes its display name, e-mail and groups from the
        // attributes.
        bamboo.samlLogin(new Browser(), "dave", "name=Dave Doe\nemail=dave@example.com\ngroups=builders");
        assertEquals("Dave Doe", directory.user("dave").getDisplayName());
        assertEquals("dave@example.com", directory.user("dave").getEmailAddress());
        assertEquals("[builders]", directory.groupsOf("dave").toString());

        // A group the identity provider no longer sends is dropped, and a new one is added, only
        // because update and removal are both allowed.
        directory.addGroup("old-team");
        directory.addMember("old-team", "dave");
        bamboo.save(settings -> {
            settings.addProperty("canUpdateUsergroups", true);
            settings.addProperty("canRemoveUsergroups", true);
        });
        bamboo.samlLogin(new Browser(), "dave", "groups=builders\ngroups=testers");
        assertEquals("[builders, testers]", directory.groupsOf("dave").toString());

        bamboo.save(settings -> settings.addProperty("allowedUsergroups", "testers"));
        // An existing account outside the allowed groups is still refused.
        assertError("user_not_allowed", bamboo.samlLogin(new Browser(), "carol", "groups=staff"));
        bamboo.save(settings -> {
            settings.addProperty("allowedUsergroups", "");
            settings.addProperty("createUser", false);
        });

        // Changing the name in the response after it leaves the identity provider must fail with
        // plugin_exception rather than log in under the new name.
        assertError("plugin_exception", bamboo.alteredSamlLogin("carol", ATTRIBUTES, ">carol<", ">admin<"));
    }

    @Test
    public void forceSaml() throws Exception {
        bamboo.save(settings -> {
            settings.addProperty("forceSAML", true);
            settings.addProperty("headerUserName", "X-User");
            settings.addProperty("headerTokenName", "X-Token");
            settings.addProperty("headerTokenValue", "s3cret");
        });
        try {
            String login = base + "/userlogin!doDefault.action";
            // With SAML forced, the login page sends the browser to the auth endpoint and keeps
            // the destination.
            assertEquals(base + "/plugins/servlet/saml/auth?samlerror=forceSAML&os_destination=%2Fbrowse%2FPLAN",
                    Browser.location(new Browser().get(login + "?os_destination=%2Fbrowse%2FPLAN")));
            // noSSO skips the forced redirect, so the form still loads.
            assertEquals(200, new Browser().get(login + "?noSSO").statusCode());
            Directory.get().addUser("ivan", "Ivan", "ivan@example.com", "secret");
            Browser header = new Browser();
            // A matching token header logs in the user named in the user header without SAML. A
            // wrong token falls back to the redirect.
            assertEquals(200, header.get(login, "X-User", "ivan", "X-Token", "s3cret").statusCode());
            assertTrue(header.get(base + "/allPlans.action").body().contains("Logged in as <span id=\"user\">ivan</span>"));
            assertEquals(302, new Browser().get(login, "X-User", "ivan", "X-Token", "wrong").statusCode());
        } finally {
            // Restored in finally so a failed assertion does not leave SAML forced for later tests
            // on the shared host.
            bamboo.save(settings -> settings.addProperty("forceSAML", false));
        }
    }

    @Test
    public void restrictedLogin() throws Exception {
        bamboo.save(settings -> settings.addProperty("restrictedUsergroups", "bamboo-admin"));
        try {
            bamboo.license(true);
            // Only members of the restricted group may use form login. Others are sent back with
            // restrictSAML.
            assertEquals(base + "/userlogin!doDefault.action?samlwarn=restrictSAML", bamboo.formLogin("carol", "secret"));
            assertEquals(base + "/allPlans.action", bamboo.formLogin("admin", "admin"));
        } finally {
            bamboo.save(settings -> settings.addProperty("restrictedUsergroups", ""));
        }
    }

    @Test
    public void spInitiatedSingleLogout() throws Exception {
        bamboo.license(true);
        bamboo.useIdentityProvider(settings -> settings.addProperty("singleLogout", true));
        Browser carol = new Browser();
        bamboo.samlLogin(carol, "carol", ATTRIBUTES);

        HttpResponse<String> toIdp = carol.get(base + "/userLogout.action");
        // Logout goes to the identity provider first. Its answer comes back to the plug-in, which
        // then sends the browser to the host's own logout.
        assertTrue(Browser.location(toIdp).startsWith(base + "/idp/slo?SAMLRequest="));
        HttpResponse<String> toSp = carol.get(Browser.location(toIdp));
        HttpResponse<String> toHost = carol.get(Browser.location(toSp));
        assertEquals(base + "/userLogout.action", Browser.location(toHost));
        assertTrue(carol.follow(toHost).body().contains("You are now logged out."));
        assertTrue(carol.get(base + "/allPlans.action").body().contains("Not logged in."));
    }

    @Test
    public void idpInitiatedSingleLogout() throws Exception {
        bamboo.license(true);
        bamboo.useIdentityProvider(settings -> settings.addProperty("singleLogout", true));
        Browser first = new Browser();
        Browser second = new Browser();
        bamboo.samlLogin(first, "carol", ATTRIBUTES);
        // Two sessions for one user. A logout started at the identity provider must end the other
        // session on its next request as well.
        bamboo.samlLogin(second, "carol", ATTRIBUTES);

        HttpResponse<String> answer = first.follow(first.get(base + "/idp/logout?nameId=carol"));
        assertTrue(answer.body().contains("<span id=\"status\">urn:oasis:names:tc:SAML:2.0:status:Success</span>"));

        HttpResponse<String> other = second.get(base + "/allPlans.action");
        assertEquals(base + "/userLogout.action", Browser.location(other));
        second.follow(other);
        assertTrue(second.get(base + "/allPlans.action").body().contains("Not logged in."));
    }

    private static void assertError(String error, HttpResponse<String> response) {
        assertEquals(base + "/userlogin!doDefault.action?samlerror=" + error, Browser.location(response));
    }
}
