package standin.host;

import com.atlassian.bamboo.configuration.AdministrationConfiguration;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.login.LoginManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.idp.IdentityProvider;

/**
 * Stand-in host: does Jira's or Bamboo's part for a plug-in and no more. It serves the host pages
 * on Jetty, reads the plug-in's atlassian-plugin.xml from the classpath, creates its components,
 * servlets and servlet filters, fills their setters from the host components, enables and disables
 * the components, and serves the stand-in identity provider in a context of its own under /idp.
 */
public class Host {

    public static final String ADMIN = "admin";

    private final Product product;
    private final int port;
    private final File home;
    private final String baseUrl;
    private final PluginLicenseManager licenseManager = new PluginLicenseManager();
    private final List<Object> pluginComponents = new ArrayList<>();
    private IdentityProvider identityProvider;
    private Server server;

    public Host(String product, int port, File home, String baseUrl) {
        this.product = Product.valueOf(product.toUpperCase());
        this.port = port == 0 ? freePort() : port;
        this.home = home;
        this.baseUrl = baseUrl != null ? baseUrl : "http://localhost:" + this.port;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("host.port", 2990);
        Host host = new Host(args.length > 0 ? args[0] : "jira", port,
                new File(System.getProperty("host.home", "target/home")), System.getProperty("host.baseUrl"));
        host.start();
        System.out.println(host.product.name + " stand-in host: " + host.baseUrl + host.product.loginPage
                + " (" + ADMIN + "/" + ADMIN + "), SAML settings: " + host.baseUrl + "/plugins/servlet/saml/config"
                + ", identity provider metadata: " + host.identityProvider.getMetadataUrl());
        host.server.join();
    }

    public void start() throws Exception {
        home.mkdirs();
        Directory.reset();
        Components.reset(home, product.version);
        seed();

        Document descriptor = readDescriptor();
        Element root = descriptor.getDocumentElement();
        String pluginKey = root.getAttribute("key");
        Set<String> webResources = new HashSet<>();
        for (Element resource : elements(root, "web-resource")) {
            webResources.add(pluginKey + ":" + resource.getAttribute("key"));
        }
        String version = text(elements(root, "plugin-info").get(0), "version");
        registerHostComponents(Collections.singletonMap(pluginKey, new Plugin(new PluginInformation(version))), webResources);

        for (Element component : elements(root, "component")) {
            pluginComponents.add(create(component));
        }
        for (Object component : pluginComponents) {
            inject(component);
        }
        for (Object component : pluginComponents) {
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
        }

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new SecurityFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element element : elements(root, "servlet-filter")) {
            FilterHolder holder = new FilterHolder((Filter) inject(create(element)));
            for (Element pattern : elements(element, "url-pattern")) {
                context.addFilter(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element element : elements(root, "servlet")) {
            ServletHolder holder = new ServletHolder((Servlet) inject(create(element)));
            for (Element pattern : elements(element, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        ServletHolder pages = new ServletHolder(new HostPages(product));
        for (String page : product.pages()) {
            context.addServlet(pages, page);
        }
        identityProvider = new IdentityProvider(baseUrl + "/idp", baseUrl + "/plugins/servlet/saml/logout");
        ServletContextHandler idpContext = new ServletContextHandler();
        idpContext.setContextPath("/idp");
        idpContext.addServlet(new ServletHolder(identityProvider.servlet()), "/*");

        server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(new ContextHandlerCollection(idpContext, context));
        server.start();
    }

    public void stop() throws Exception {
        for (Object component : pluginComponents) {
            if (component instanceof DisposableBean) {
                ((DisposableBean) component).destroy();
            }
        }
        server.stop();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public File getHome() {
        return home;
    }

    public PluginLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public IdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    /**
     * The plug-in's component of the given type, as the host created it.
     */
    public <T> T getPluginComponent(Class<T> type) {
        for (Object component : pluginComponents) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }

    private void seed() {
        Directory directory = Directory.get();
        directory.addUser(ADMIN, "Administrator", "admin@example.com", ADMIN);
        directory.addGroup(product.adminGroup);
        directory.addMember(product.adminGroup, ADMIN);
        if (product == Product.JIRA) {
            directory.addGroup("jira-software-users");
        }
    }

    private void registerHostComponents(Map<String, Plugin> plugins, Set<String> webResources) {
        Map<String, String> properties = new HashMap<>();
        properties.put("jira.baseurl", baseUrl);
        Components.register("pluginSettingsFactory", new PluginSettingsFactory());
        Components.register("pluginLicenseManager", licenseManager);
        Components.register("loginUriProvider", new LoginUriProvider(product.loginPage));
        Components.register("pluginAccessor", new PluginAccessor(plugins));
        Components.register("webResourceManager", new WebResourceManager(webResources));
        Components.register("applicationProperties", new ApplicationProperties(properties));
        Components.register("jiraHome", new JiraHome(home));
        Components.register("buildUtilsInfo", new BuildUtilsInfo(product.version));
        Components.register("jiraUserManager", new UserManager());
        Components.register("userUtil", new UserUtil());
        Components.register("userSearchService", new UserSearchService());
        Components.register("jiraGroupManager", new GroupManager());
        Components.register("avatarManager", new AvatarManager());
        Components.register("avatarService", new AvatarService());
        Components.register("jiraAuthenticationContext", new JiraAuthenticationContext());
        Components.register("globalPermissionManager",
                new GlobalPermissionManager(Collections.singletonMap(GlobalPermissionKey.ADMINISTER, product.adminGroup)));
        Components.register("loginManager", new LoginManager());
        Components.register("administrationConfigurationAccessor",
                new AdministrationConfigurationAccessor(new AdministrationConfiguration(baseUrl)));
        Components.register("userManager", new com.atlassian.user.UserManager());
        Components.register("groupManager", new com.atlassian.user.GroupManager());
        Components.register("bambooUserManager", new BambooUserManager());
        Components.register("salUserManager", new com.atlassian.sal.api.user.UserManager(product.adminGroup));
    }

    private Object create(Element element) throws ReflectiveOperationException {
        return Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
    }

    /**
     * Calls each @Autowired or @Inject setter with the plug-in component, or else the host
     * component, that fits its parameter.
     */
    private Object inject(Object target) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != 1 || !(method.isAnnotationPresent(Autowired.class)
                        || method.isAnnotationPresent(javax.inject.Inject.class))) {
                    continue;
                }
                Object value = find(method.getParameterTypes()[0]);
                if (value == null) {
                    throw new IllegalStateException("No component for " + method);
                }
                method.setAccessible(true);
                method.invoke(target, value);
            }
        }
        return target;
    }

    private Object find(Class<?> type) {
        for (Object component : pluginComponents) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        for (Object component : Components.all().values()) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        return null;
    }

    private static Document readDescriptor() throws Exception {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("No atlassian-plugin.xml on the classpath");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static String text(Element parent, String name) {
        List<Element> found = elements(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
