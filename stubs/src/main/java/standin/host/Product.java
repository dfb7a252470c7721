package standin.host;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What differs between the two hosts: their pages, their administrators' group and version.
 */
public enum Product {
    JIRA("Jira", "8.20.0", "jira-administrators", "/login.jsp", "/login.jsp", "/logout", "/secure/MyJiraHome.jspa", "/default.jsp"),
    BAMBOO("Bamboo", "9.2.0", "bamboo-admin", "/userlogin!doDefault.action", "/userlogin.action", "/userLogout.action", "/allPlans.action", "/allPlans.action");

    final String name;
    final String version;
    final String adminGroup;
    final String loginPage;
    final String loginPost;
    final String logoutPage;
    final String homePage;
    final String defaultPage;

    Product(String name, String version, String adminGroup, String loginPage, String loginPost, String logoutPage, String homePage, String defaultPage) {
        this.name = name;
        this.version = version;
        this.adminGroup = adminGroup;
        this.loginPage = loginPage;
        this.loginPost = loginPost;
        this.logoutPage = logoutPage;
        this.homePage = homePage;
        this.defaultPage = defaultPage;
    }

    Set<String> pages() {
        return new LinkedHashSet<>(Arrays.asList(loginPage, loginPost, logoutPage, homePage, defaultPage));
    }
}
