/*
 * Drives the SAML plug-in end to end over HTTP against one in-process host and its identity
 * provider, checking redirects, bodies, headers and the directory's users, groups and avatars. All
 * tests share the static host started once in start(), so saved settings carry over from one test
 * to the next; several tests put settings such as forceSAML or restrictedUsergroups back at the
 * end, and noLicence clears the licence after every test. Logins go through PluginHost.samlLogin,
 * which follows the redirect to the identity provider, fills its form with a NameID and
 * attributes, and posts the Response back.
 */
package eu.nortaro.saml.jira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import eu.nortaro.saml.Browser;
import eu.nortaro.saml.MessageContextProviderFactory;
import eu.nortaro.saml.PluginHost;
import eu.nortaro.saml.jira.config.SAML4JiraConfig;
import eu.nortaro.saml.jira.filter.RestrictedLoginFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.Directory;
import standin.host.Host;

/**
 * Each job of the Jira plug-in, through the stand-in host and identity provider over HTTP.
 */
public class JiraJobsTest {

    /**
     * Attributes for the identity provider's form are newline-separated key=value pairs; a key may
     * repeat to give several values, as the groups lines further down do.
     */
    private static final String ATTRIBUTES = "name=Carol Jones\nemail=carol@example.com";

    /**
     * Shared by every test, so settings saved by one test are still in place when the next one
     * runs.
     */
    private static PluginHost jira;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        jira = new PluginHost("jira", "/login.jsp");
        base = jira.base;
        // Adds a user with a password before any test runs, so password logins and SAML logins by
        // that NameID find an existing account.
        Directory.get().addUser("carol", "Carol", "carol@example.com", "secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        jira.stop();
    }

    @After
    public void noLicence() {
        // Each test therefore runs without a licence unless it calls license(true) itself.
        jira.license(false);
    }

    @Test
    public void spMetadata() throws Exception {
        // The metadata is fetched by a browser that has not logged in, so it must be served
        // without a session.
        HttpResponse<String> response = new Browser().get(base + "/plugins/servlet/saml/loginconfig");
        assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        // The SP entity ID defaults to the host's base URL, and the assertion consumer endpoint is
        // the auth servlet under it.
        assertTrue(response.body().contains("entityID=\"" + base + "\""));
        assertTrue(response.body().contains("Location=\"" + base + "/plugins/servlet/saml/auth\""));
        assertTrue(response.body().matches("(?s).*<ds:X509Certificate>\\s*MII.*"));
    }

    @Test
    public void loginPageConfig() throws Exception {
        // The quotes in the title check that the value survives the JSON save and the later read
        // back unchanged.
        jira.save(settings -> settings.addProperty("buttonTitle", "Log \"in\""));
        // Without a licence the login page config reports "No License"; once license(true) is
        // called the same call reports "Valid".
        assertEquals("No License", jira.loginConfig().getAsJsonObject("license").get("licenseMessage").getAsString());
        jira.license(true);
        JsonObject config = jira.loginConfig();
        assertEquals("Valid", config.getAsJsonObject("license").get("licenseMessage").getAsString());
        assertEquals("Log \"in\"", config.get("buttonTitle").getAsString());

        // With param=forceSAML the servlet answers with the bare text true or false, not with
        // JSON.
        assertEquals("false", new Browser().get(base + "/plugins/servlet/saml/loginconfig?param=forceSAML").body());
        jira.save(settings -> settings.addProperty("forceSAML", true));
        assertEquals("true", new Browser().get(base + "/plugins/servlet/saml/loginconfig?param=forceSAML").body());
        // Put back because the login page redirect in other tests depends on forceSAML.
        jira.save(settings -> settings.addProperty("forceSAML", false));
    }

    @Test
    public void checkUser() throws Exception {
        jira.save(settings -> settings.addProperty("restrictedUsergroups", "jira-administrators"));
        // With restrictedUsergroups set, a user outside the listed group gets restrict true and a
        // member of it gets false; restrictedLogin checks the same rule through the password form.
        assertEquals("{\"restrict\": true}", new Browser().get(base + "/plugins/servlet/saml/loginconfig?checkUser=carol").body());
        assertEquals("{\"restrict\": false}", new Browser().get(base + "/plugins/servlet/saml/loginconfig?checkUser=admin").body());
        jira.save(settings -> settings.addProperty("restrictedUsergroups", ""));
    }

    @Test
    public void configPage() throws Exception {
        Browser admin = jira.login(Host.ADMIN, Host.ADMIN);
        String config = base + "/plugins/servlet/saml/config";
        // The admin sees the settings form; ?json, ?spXml, ?spCert and ?debuglog on the same URL
        // give the settings, the SP metadata as a download, the certificate in PEM and the debug
        // log.
        assertTrue(admin.get(config).body().contains("<form id=\"samlSettings\">"));
        assertEquals(base, jira.settings(admin).get("spEntityId").getAsString());
        HttpResponse<String> spXml = admin.get(config + "?spXml");
        assertEquals("attachment; filename=saml-sp.xml", spXml.headers().firstValue("Content-disposition").get());
        assertTrue(spXml.body().contains("<md:EntityDescriptor"));
        assertTrue(admin.get(config + "?spCert").body().startsWith("-----BEGIN CERTIFICATE-----"));

        // No log file exists until enableDebugLog is saved; after that, the file is created under
        // the host home in log/saml-debug.log.
        assertTrue(admin.get(config + "?debuglog").body().startsWith("Logfile not found"));
        jira.save(settings -> settings.addProperty("enableDebugLog", true));
        HttpResponse<String> log = admin.get(config + "?debuglog");
        assertEquals("attachment; filename=saml-debug.log", log.headers().firstValue("Content-disposition").get());
        assertTrue(new File(jira.host.getHome(), "log/saml-debug.log").isFile());
        jira.save(settings -> settings.addProperty("enableDebugLog", false));

        // A logged-in user who is not an administrator and a browser that has not logged in are
        // both sent back to the base URL with a 302.
        for (Browser other : new Browser[] {jira.login("carol", "secret"), new Browser()}) {
            HttpResponse<String> refused = other.get(config);
            assertEquals(302, refused.statusCode());
            assertEquals(base, refused.headers().firstValue("Location").get());
        }
    }

    @Test
    public void saveSettings() throws Exception {
        JsonObject saved = jira.save(settings -> settings.addProperty("buttonTitle", "Company login"));
        // Code 0 marks a successful save and code 1 a rejected one; the message text tells which
        // check failed.
        assertEquals(0, saved.get("code").getAsInt());
        assertEquals("The settings were saved.", saved.get("message").getAsString());
        assertEquals("Company login", jira.settings(jira.admin).get("buttonTitle").getAsString());

        // A single space counts as empty, so the save is rejected and the returned settings still
        // hold the earlier entity ID.
        JsonObject blank = jira.save(settings -> settings.addProperty("spEntityId", " "));
        assertEquals(1, blank.get("code").getAsInt());
        assertEquals("The SP entity ID must not be empty.", blank.get("message").getAsString());
        assertEquals(base, blank.getAsJsonObject("settings").get("spEntityId").getAsString());

        // For the file provider the message quotes the path that could not be read, and for text
        // it reports broken XML.
        assertTrue(jira.saveIdpXml("text", "<md:EntityDescriptor").startsWith("The IdP metadata is not valid XML. ("));
        assertTrue(jira.saveIdpXml("file", "/no/such/metadata.xml").startsWith("The IdP metadata is not valid XML. (/no/such/metadata.xml"));
        String metadataUrl = jira.host.getIdentityProvider().getMetadataUrl();
        assertEquals("The settings were saved.", jira.saveIdpXml("url", metadataUrl));
        assertEquals(metadataUrl, jira.settings(jira.admin).get("idpXml").getAsString());
        // A successful save with the url provider updates the SAML context right away, so the
        // provider reports the identity provider's entity ID without a restart.
        assertEquals(jira.host.getIdentityProvider().getEntityId(), MessageContextProviderFactory.getInstance()
                .getMessageContextProvider(jira.host.getPluginComponent(SAML4JiraConfig.class)).getIdpEntityId());

        String certificate = jira.settings(jira.admin).get("spCert").getAsString();
        // renewCertificate makes a new SP certificate during the save, and the flag is returned as
        // false so it does not renew again on the next save.
        JsonObject renewed = jira.save(settings -> settings.addProperty("renewCertificate", true));
        assertNotEquals(certificate, renewed.getAsJsonObject("settings").get("spCert").getAsString());
        assertFalse(renewed.getAsJsonObject("settings").get("renewCertificate").getAsBoolean());

        // Removing the combined saml2.settings entry and writing the older per-key saml2.* entries
        // makes the next read build the settings from them; the string "true" turns into a
        // boolean, and the result is written back as JSON under saml2.settings.
        Map<String, Object> stored = Directory.get().settings();
        stored.remove("saml2.settings");
        stored.put("saml2.buttonTitle", "Old title");
        stored.put("saml2.forceSAML", "true");
        JsonObject migrated = jira.settings(jira.admin);
        assertEquals("Old title", migrated.get("buttonTitle").getAsString());
        assertTrue(migrated.get("forceSAML").getAsBoolean());
        assertTrue(stored.get("saml2.settings").toString().contains("\"buttonTitle\":\"Old title\""));
        jira.save(settings -> settings.addProperty("forceSAML", false));
    }

    @Test
    public void ssoLoginStart() throws Exception {
        // An empty change only points the plug-in at the identity provider's metadata URL.
        jira.useIdentityProvider(settings -> { });
        HttpResponse<String> refused = new Browser().get(base + "/plugins/servlet/saml/auth?os_destination=%2Fbrowse%2FSEC-1");
        // Without a licence the auth servlet refuses to start a login and sends the browser to the
        // login page with samlerror=licenseError.
        assertEquals(base + "/login.jsp?samlerror=licenseError", refused.headers().firstValue("Location").get());

        jira.license(true);
        HttpResponse<String> start = new Browser().get(base + "/plugins/servlet/saml/auth?os_destination=%2Fbrowse%2FSEC-1");
        String location = start.headers().firstValue("Location").get();
        // With a licence the browser is sent to the identity provider with a SAMLRequest in the
        // query, and the wanted destination is kept, still URL-encoded, in the jira-saml-redirect
        // cookie.
        assertTrue(location.startsWith(base + "/idp/sso?SAMLRequest="));
        assertTrue(start.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("jira-saml-redirect=%2Fbrowse%2FSEC-1")));
    }

    @Test
    public void ssoLoginFinish() throws Exception {
        jira.license(true);
        Directory directory = Directory.get();
        // createUserGroups names the attribute read for group names, here groups, and
        // defaultUsergroup is the group every created user gets.
        jira.useIdentityProvider(settings -> {
            settings.addProperty("createUser", false);
            settings.addProperty("createUserGroups", "groups");
            settings.addProperty("defaultUsergroup", "jira-software-users");
        });
        Browser carol = new Browser();
        // The directory counts logins, so the count goes up by exactly one when a SAML login
        // finishes.
        int loginAttempts = directory.loginAttempts("carol");
        HttpResponse<String> login = jira.samlLogin(carol, "carol", ATTRIBUTES);
        // The user lands on the destination taken from the cookie set when the login started.
        assertEquals(base + "/browse/SEC-1", Browser.location(login));
        assertTrue(carol.get(base + "/secure/MyJiraHome.jspa").body().contains("Logged in as <span id=\"user\">carol</span>"));
        assertEquals(loginAttempts + 1, directory.loginAttempts("carol"));

        // With createUser off, a NameID that matches no user ends at the login page with
        // user_not_found.
        assertError("user_not_found", jira.samlLogin(new Browser(), "nobody", ATTRIBUTES));

        jira.save(settings -> settings.addProperty("createUser", true));
        byte[] avatar = png();
        // thumbnailPhoto carries Base64 PNG bytes; the created user must get exactly these bytes
        // as an avatar, and that avatar is made the user's current one.
        login = jira.samlLogin(new Browser(), "dave", "name=Dave Doe\nemail=dave@example.com\nthumbnailPhoto="
                + Base64.getEncoder().encodeToString(avatar));
        assertEquals(base + "/browse/SEC-1", Browser.location(login));
        assertEquals("Dave Doe", directory.user("dave").getDisplayName());
        assertEquals("dave@example.com", directory.user("dave").getEmailAddress());
        assertEquals("[jira-software-users]", directory.groupsOf("dave").toString());
        assertArrayEquals(avatar, directory.avatarsOf("dave").get(0).getData());
        assertEquals(directory.avatarsOf("dave").get(0).getId(), directory.userAvatar("dave"));
        // A thumbnailPhoto that is a URL to nothing still ends in a normal login at the
        // destination.
        assertEquals(base + "/browse/SEC-1", Browser.location(jira.samlLogin(new Browser(), "gina", "thumbnailPhoto=" + base + "/no/avatar.png")));

        // Without canCreateUsergroups the groups listed in the attribute are not given to the
        // user, who ends up with only the default group.
        jira.samlLogin(new Browser(), "erin", "groups=existing\ngroups=new-team");
        assertEquals("[jira-software-users]", directory.groupsOf("erin").toString());
        jira.save(settings -> settings.addProperty("canCreateUsergroups", true));
        jira.samlLogin(new Browser(), "fred", "groups=new-team");
        // With canCreateUsergroups the missing group is created and added next to the default
        // group.
        assertEquals("[jira-software-users, new-team]", directory.groupsOf("fred").toString());

        directory.addGroup("old-team");
        directory.addMember("old-team", "fred");
        jira.save(settings -> {
            settings.addProperty("canUpdateUsergroups", true);
            settings.addProperty("canRemoveUsergroups", true);
        });
        // With update and remove on, the groups become the default group plus those listed:
        // [jira-software-users, new-team, old-team] turns into [jira-software-users, new-team,
        // team-a], so old-team is dropped and the default group stays although the attribute does
        // not list it.
        jira.samlLogin(new Browser(), "fred", "groups=team-a\ngroups=new-team");
        assertEquals("[jira-software-users, new-team, team-a]", directory.groupsOf("fred").toString());

        directory.setActive("dave", false);
        // A deactivated user is refused with user_not_active until activateUser is saved, after
        // which the login also makes the account active again.
        assertError("user_not_active", jira.samlLogin(new Browser(), "dave", ATTRIBUTES));
        jira.save(settings -> settings.addProperty("activateUser", true));
        assertEquals(base + "/browse/SEC-1", Browser.location(jira.samlLogin(new Browser(), "dave", ATTRIBUTES)));
        assertTrue(directory.user("dave").isActive());

        jira.save(settings -> settings.addProperty("allowedUsergroups", "team-a"));
        // With allowedUsergroups set, only users in team-a may log in; a user whose groups
        // attribute lists only staff is refused with user_not_allowed.
        assertError("user_not_allowed", jira.samlLogin(new Browser(), "carol", "groups=staff"));
        assertEquals(base + "/browse/SEC-1", Browser.location(jira.samlLogin(new Browser(), "fred", "groups=team-a")));

        jira.save(settings -> {
            settings.addProperty("allowedUsergroups", "");
            settings.addProperty("createUser", false);
            settings.addProperty("useEmailForLookup", true);
        });
        Browser byEmail = new Browser();
        // With useEmailForLookup the NameID is matched against email addresses, so an email NameID
        // logs in the user who has that address.
        jira.samlLogin(byEmail, "carol@example.com", ATTRIBUTES);
        assertTrue(byEmail.get(base + "/secure/MyJiraHome.jspa").body().contains("Logged in as <span id=\"user\">carol</span>"));
        jira.save(settings -> settings.addProperty("useEmailForLookup", false));

        // Changing the NameID inside the signed Response after it is made must end in
        // plugin_exception rather than a login as admin.
        assertError("plugin_exception", jira.alteredSamlLogin("carol", ATTRIBUTES, ">carol<", ">admin<"));
    }

    @Test
    public void forceSaml() throws Exception {
        // The header settings name a request header with the user name and another with a token
        // that must match the saved value.
        jira.save(settings -> {
            settings.addProperty("forceSAML", true);
            settings.addProperty("headerUserName", "X-User");
            settings.addProperty("headerTokenName", "X-Token");
            settings.addProperty("headerTokenValue", "s3cret");
        });
        try {
            // With forceSAML the login page sends the browser to the auth servlet with
            // samlerror=forceSAML and keeps the wanted destination.
            HttpResponse<String> forced = new Browser().get(base + "/login.jsp?os_destination=%2Fbrowse%2FSEC-2");
            assertEquals(base + "/plugins/servlet/saml/auth?samlerror=forceSAML&os_destination=%2Fbrowse%2FSEC-2",
                    forced.headers().firstValue("Location").get());
            Browser password = new Browser();
            // The noSSO parameter still shows the password form, so an administrator can log in
            // without SAML.
            HttpResponse<String> noSso = password.get(base + "/login.jsp?noSSO");
            assertEquals(base + "/secure/MyJiraHome.jspa", Browser.location(password.submit(noSso, Map.of("os_username", Host.ADMIN, "os_password", Host.ADMIN))));
            assertTrue(password.get(base + "/secure/MyJiraHome.jspa").body().contains("Logged in as <span id=\"user\">" + Host.ADMIN + "</span>"));
            // A browser that is already logged in gets the login page with 200 instead of the
            // forced redirect.
            assertEquals(200, jira.admin.get(base + "/login.jsp").statusCode());

            Directory.get().addUser("ivan", "Ivan", "ivan@example.com", "secret");
            Browser header = new Browser();
            // A request with the user header and the matching token logs in that user without
            // SAML; a wrong token gets the forced 302.
            assertEquals(200, header.get(base + "/login.jsp", "X-User", "ivan", "X-Token", "s3cret").statusCode());
            assertTrue(header.get(base + "/secure/MyJiraHome.jspa").body().contains("Logged in as <span id=\"user\">ivan</span>"));
            assertEquals(302, new Browser().get(base + "/login.jsp", "X-User", "ivan", "X-Token", "wrong").statusCode());
        } finally {
            // Only forceSAML is put back here; the header settings stay saved.
            jira.save(settings -> settings.addProperty("forceSAML", false));
        }
    }

    @Test
    public void restrictedLogin() throws Exception {
        boolean[] passed = {false};
        // Called with no request or response, the filter still passes the call on to the chain.
        new RestrictedLoginFilter().doFilter(null, null, (request, response) -> passed[0] = true);
        assertTrue(passed[0]);
        jira.save(settings -> settings.addProperty("restrictedUsergroups", "jira-administrators"));
        try {
            // Restriction only applies with a licence: the same password login succeeds before
            // license(true) and is sent back with samlwarn=restrictSAML after it, while a member
            // of the restricted group still logs in.
            assertEquals(base + "/secure/MyJiraHome.jspa", jira.formLogin("carol", "secret"));
            jira.license(true);
            assertEquals(base + "/login.jsp?samlwarn=restrictSAML", jira.formLogin("carol", "secret"));
            assertEquals(base + "/secure/MyJiraHome.jspa", jira.formLogin(Host.ADMIN, Host.ADMIN));
        } finally {
            jira.save(settings -> settings.addProperty("restrictedUsergroups", ""));
        }
    }

    @Test
    public void spInitiatedSingleLogout() throws Exception {
        jira.license(true);
        jira.useIdentityProvider(settings -> settings.addProperty("singleLogout", true));
        Browser carol = new Browser();
        jira.samlLogin(carol, "carol", ATTRIBUTES);

        // Logging out of the host starts the round trip: host to identity provider with a
        // SAMLRequest, back to the plug-in's logout servlet with a SAMLResponse, then to the
        // host's own logout.
        HttpResponse<String> toIdp = carol.get(base + "/logout");
        assertTrue(Browser.location(toIdp).startsWith(base + "/idp/slo?SAMLRequest="));
        HttpResponse<String> toSp = carol.get(Browser.location(toIdp));
        assertTrue(Browser.location(toSp).startsWith(base + "/plugins/servlet/saml/logout?SAMLResponse="));
        HttpResponse<String> toHost = carol.get(Browser.location(toSp));
        // The host logout URL carries an empty atl_token, and following it ends the local session.
        assertEquals(base + "/logout?atl_token=", Browser.location(toHost));
        assertTrue(carol.follow(toHost).body().contains("You are now logged out."));
        assertTrue(carol.get(base + "/secure/MyJiraHome.jspa").body().contains("Not logged in."));
    }

    @Test
    public void idpInitiatedSingleLogout() throws Exception {
        jira.license(true);
        jira.useIdentityProvider(settings -> settings.addProperty("singleLogout", true));
        Browser first = new Browser();
        Browser second = new Browser();
        jira.samlLogin(first, "carol", ATTRIBUTES);
        // Two browsers logged in as the same user, so a logout started at the identity provider
        // must end both sessions.
        jira.samlLogin(second, "carol", ATTRIBUTES);

        // The identity provider's logout by NameID goes through the plug-in, whose answer carries
        // the SAML Success status.
        HttpResponse<String> answer = first.follow(first.get(base + "/idp/logout?nameId=carol"));
        assertTrue(answer.body().contains("<span id=\"status\">urn:oasis:names:tc:SAML:2.0:status:Success</span>"));
        assertTrue(first.get(base + "/secure/MyJiraHome.jspa").body().contains("Not logged in."));

        HttpResponse<String> other = second.get(base + "/secure/MyJiraHome.jspa");
        // The second session learns of the logout only on its next request, which is redirected to
        // the host logout.
        assertEquals(base + "/logout?atl_token=", Browser.location(other));
        second.follow(other);
        assertTrue(second.get(base + "/secure/MyJiraHome.jspa").body().contains("Not logged in."));
    }

    @Test
    public void avatarServlet() throws Exception {
        jira.license(true);
        byte[] avatar = png();
        jira.useIdentityProvider(settings -> {
            settings.addProperty("createUser", true);
            settings.addProperty("enableAvatarServlet", true);
            // Avatar URLs take the form avatar/<token>/<hash>.png, and the token segment must
            // match tokenAvatarServlet.
            settings.addProperty("tokenAvatarServlet", "tok");
        });
        jira.samlLogin(new Browser(), "hank", "email=Hank@Example.com\nthumbnailPhoto=" + Base64.getEncoder().encodeToString(avatar));
        String servlet = base + "/plugins/servlet/saml/avatar/";
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("hank@example.com".getBytes(StandardCharsets.UTF_8))));

        HttpResponse<byte[]> image = new Browser().getBytes(servlet + "tok/" + hash + ".png");
        assertEquals("image/png", image.headers().firstValue("Content-Type").get());
        assertArrayEquals(avatar, image.body());
        byte[] unknown = new Browser().getBytes(servlet + "tok/0123456789abcdef0123456789abcdef.png").body();
        // An unknown hash still gets an image, 48 pixels wide, instead of an error.
        assertEquals(48, ImageIO.read(new java.io.ByteArrayInputStream(unknown)).getWidth());
        assertEquals("Avatar servlet token does not match", new Browser().get(servlet + "bad/" + hash + ".png").body());
        assertEquals("Avatar servlet missing token", new Browser().get(servlet + hash + ".png").body());

        jira.save(settings -> settings.addProperty("enableAvatarServlet", false));
        // With the servlet off and a licence it reports that it is not enabled; with both failing
        // it reports the licence, so the licence is checked first.
        assertEquals("Avatar servlet is not enabled", new Browser().get(servlet + "tok/" + hash + ".png").body());
        jira.license(false);
        assertEquals("Avatar servlet invalid license", new Browser().get(servlet + "tok/" + hash + ".png").body());
        // Put back so later tests do not create users from unknown NameIDs.
        jira.save(settings -> settings.addProperty("createUser", false));
    }

    private static void assertError(String error, HttpResponse<String> response) {
        // Failed SAML logins end at the login page with the reason in samlerror.
        assertEquals(base + "/login.jsp?samlerror=" + error, Browser.location(response));
    }

    private static byte[] png() throws Exception {
        // A 3 by 2 image with one red pixel gives small, fixed PNG bytes that can be compared byte
        // for byte with the stored avatar.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
