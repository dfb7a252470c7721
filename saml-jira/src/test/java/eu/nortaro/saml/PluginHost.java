package eu.nortaro.saml;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.function.Consumer;

import standin.host.Host;

/**
 * The stand-in host with the plug-in on the classpath, started in-process on a free port with a temporary home,
 * and what the tests do through it as a user would.
 */
public class PluginHost {

    public final Host host;
    public final String base;
    public final Browser admin;
    private final String loginPost;

    public PluginHost(String product, String loginPost) throws Exception {
        this.loginPost = loginPost;
        File home = Files.createTempDirectory(product + "-home").toFile();
        host = new Host(product, 0, home, null);
        host.start();
        base = host.getBaseUrl();
        admin = login(Host.ADMIN, Host.ADMIN);
    }

    public void stop() throws Exception {
        host.stop();
    }

    public void license(boolean valid) {
        host.getLicenseManager().setLicense(valid ? new PluginLicense(null) : null);
    }

    public Browser login(String user, String password) throws Exception {
        Browser browser = new Browser();
        browser.post(base + loginPost, Map.of("os_username", user, "os_password", password));
        return browser;
    }

    public JsonObject settings(Browser admin) throws Exception {
        return JsonParser.parseString(admin.get(base + "/plugins/servlet/saml/config?json").body()).getAsJsonObject();
    }

    /**
     * Saves the settings with the given changes as the administrator and returns the answer.
     */
    public JsonObject save(Consumer<JsonObject> changes) throws Exception {
        JsonObject settings = settings(admin);
        changes.accept(settings);
        return JsonParser.parseString(admin.put(base + "/plugins/servlet/saml/config", settings.toString()).body()).getAsJsonObject();
    }

    /**
     * Points the plug-in at the stand-in identity provider by its metadata URL.
     */
    public void useIdentityProvider(Consumer<JsonObject> changes) throws Exception {
        save(settings -> {
            settings.addProperty("idpXmlProvider", "url");
            settings.addProperty("idpXml", host.getIdentityProvider().getMetadataUrl());
            changes.accept(settings);
        });
    }

    /**
     * A SAML login: the SP's redirect to the identity provider, the NameID and attributes typed
     * into its form, and the signed Response posted back; returns the plug-in's answer.
     */
    public HttpResponse<String> samlLogin(Browser browser, String nameId, String attributes) throws Exception {
        HttpResponse<String> idpForm = browser.follow(browser.get(base + "/plugins/servlet/saml/auth?os_destination=%2Fbrowse%2FSEC-1"));
        HttpResponse<String> post = browser.submit(idpForm, fields(nameId, attributes));
        return browser.submit(post, Collections.emptyMap());
    }

    /**
     * A SAML login whose signed Response has the text "from" replaced by "to" before it is posted.
     */
    public HttpResponse<String> alteredSamlLogin(String nameId, String attributes, String from, String to) throws Exception {
        Browser browser = new Browser();
        HttpResponse<String> post = browser.submit(browser.follow(browser.get(base + "/plugins/servlet/saml/auth")), fields(nameId, attributes));
        String response = new String(Base64.getDecoder().decode(post.body().replaceAll("(?s).*name=\"SAMLResponse\" value=\"([^\"]*)\".*", "$1")), StandardCharsets.UTF_8);
        String altered = Base64.getEncoder().encodeToString(response.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return browser.submit(post, Collections.singletonMap("SAMLResponse", altered));
    }

    public JsonObject loginConfig() throws Exception {
        return JsonParser.parseString(new Browser().get(base + "/plugins/servlet/saml/loginconfig?param=config").body()).getAsJsonObject();
    }

    /**
     * Saves the IdP metadata setting and returns the message of the answer.
     */
    public String saveIdpXml(String provider, String value) throws Exception {
        return save(settings -> {
            settings.addProperty("idpXmlProvider", provider);
            settings.addProperty("idpXml", value);
        }).get("message").getAsString();
    }

    /**
     * Posts the host's login form and returns where it sends the browser.
     */
    public String formLogin(String user, String password) throws Exception {
        return Browser.location(new Browser().post(base + loginPost, Map.of("os_username", user, "os_password", password)));
    }

    public static Map<String, String> fields(String nameId, String attributes) {
        return Map.of("nameId", nameId, "attributes", attributes);
    }
}
