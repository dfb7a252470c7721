/*
 * Drives the SAML single sign-on handshake for a web application whose user store and session
 * login come from a subclass. GET stores the return target in a cookie and sends an authentication
 * request to the identity provider. POST receives the provider's answer, turns it into a SAMLUser
 * and hands it to authenticateUserAndLogin. That method checks group access, optionally creates
 * the local user or syncs its groups, activates it if allowed, logs it in and redirects back using
 * the cookie. Every failure ends in redirectError with a short code. init must run before any
 * request, since it fetches the config and cookie utils that all handlers use.
 */
package eu.nortaro.saml.servlet;

import eu.nortaro.avatar.service.AvatarService;
import eu.nortaro.saml.Debugger;
import eu.nortaro.saml.SAMLConfig;
import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.SAMLCookieUtils;
import eu.nortaro.saml.SAMLUser;
import eu.nortaro.saml.SAMLUtils;
import eu.nortaro.saml.model.SAMLSettings;
import eu.nortaro.user.IGroup;
import eu.nortaro.user.IUser;
import eu.nortaro.user.IUserDirectory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SAMLLoginServlet extends HttpServlet {

    private Log log = LogFactory.getLog(SAMLLoginServlet.class);

    /**
     * Set once in init from getSamlConfig, or replaced through setSAMLConfig.
     */
    private SAMLConfig config;

    private SAMLCookieUtils samlCookieUtils;

    protected SAMLLoginServlet() {
    }

    /**
     * The default null means avatars are never stored; subclasses override this to enable it.
     */
    protected AvatarService getAvatarService() {
        return null;
    }

    protected abstract SAMLConfig getSamlConfig();

    protected abstract SAMLCookieUtils getSamlCookieUtils();

    /**
     * Performs the application's own login for a resolved local user; a false result is reported
     * as user_not_found.
     */
    protected abstract boolean authenticateUser(
            HttpServletRequest request, HttpServletResponse response, IUser user);

    protected abstract IUserDirectory getUserDirectory();

    /**
     * Refreshed from config at the start of each GET and POST and read by the helper methods
     * during that request.
     */
    protected SAMLSettings settings;

    public void init() throws ServletException {
        super.init();
        this.samlCookieUtils = getSamlCookieUtils();
        this.config = getSamlConfig();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if (!config.hasValidLicense()) {
                redirectError(request, response, "licenseError");
                return;
            }
            if (config.isInDebugMode()) {
                Debugger.debugRequest(request);
            }
            settings = config.getSettings();
            // The redirect cookie is written before the provider request is sent; the POST path
            // later redirects through the same cookie utilities.
            samlCookieUtils.setRedirectCookie(request, response);
            SAMLContext context = new SAMLContext(config);
            log.info("saml plugin : GET : sending authentication request");
            context.sendAuthenticationRequest(request, response);
        }catch(Throwable e){
            log.error("saml login error : GET : ",e);
            redirectError(request, response, "general");
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            if (!config.hasValidLicense()) {
                redirectError(req, resp, "licenseError");
                return;
            }
            if (config.isInDebugMode()) {
                Debugger.debugRequest(req);
            }
            settings = config.getSettings();
            log.info("saml plugin : doPost entry");

            SAMLContext context = new SAMLContext(config);
            // Builds the user from the posted SAML response; a null result is treated as a failed
            // authentication.
            SAMLUser user = context.getUser(req, resp);

            if (user == null) {
                log.info("saml plugin: user authentication failed");
                redirectError(req, resp, "plugin_exception");
                return;
            }
            log.info("saml plugin : authenticateUserAndLogin user :["+ user.getNameId() + "]");
            // Attribute dumping runs only in debug mode with user creation on; any exception while
            // reading the attributes is swallowed so logging cannot stop the login.
            if (config.isInDebugMode() && settings.isCreateUser()) {
                try {
                    log.debug("userId:    [" + user.getUserId() + "]");
                    log.debug("userName:  [" + user.getUsername() + "]");
                    log.debug("email:     [" + user.getEmail() + "]");
                    String[] groups = user.getGroups();
                    if (groups != null) {
                        for (String group:groups) {
                            log.debug("group:    [" + group + "]");
                        }
                    } else {
                        log.debug("groups: null");
                    }
                    log.debug("thumbnail: [" + user.getAvatarBase64() + "]");
                }catch (Exception e) {

                }
            }
            this.authenticateUserAndLogin(req, resp, user);
        } catch (RuntimeException e) {
            try {
                log.error("saml plugin : authentication exception ", e);
                redirectError(req, resp, "plugin_exception");
            } catch (IOException ioException) {
                throw new ServletException();
            }
        } catch (Exception e) {
            try {
                log.error("saml plugin : error ", e);
                redirectError(req, resp, "plugin_exception");
            } catch (IOException ioException) {
                throw new ServletException();
            }
        }
    }

    protected void redirectError(HttpServletRequest req, HttpServletResponse resp, String error) throws IOException {
        // With context path "/app", an error redirect of "/error" and code user_not_found, the
        // target is "/app/error?samlerror=user_not_found".
        resp.sendRedirect(req.getContextPath() + samlCookieUtils.getErrorRedirect() + "?samlerror=" + error);
    }

    private void authenticateUserAndLogin(HttpServletRequest request, HttpServletResponse response, SAMLUser samlUser) {
        log.info("authenticating with SAML : " + samlUser.toString());
        try {
            // Clears the logged-in mark for this id before any check; it is set again only after
            // authenticateUser succeeds.
            SAMLUtils.removeLoggedIn(request, samlUser.getUserId());
            if (!this.isAllowed(samlUser)) {
                this.redirectError(request, response, "user_not_allowed");
                return;
            }
            // Group access is checked before checkUser, so a refused user is neither created nor
            // has its groups changed.
            this.checkUser(samlUser);
            // The user is looked up again after checkUser, so one created there is found here.
            IUser user = getUser(samlUser);
            if (user == null) {
                log.warn("saml plugin : User Not Found : [" + samlUser.getNameId() + "]");
                this.redirectError(request, response, "user_not_found");
                return;
            }
            // An inactive user is refused unless activation is enabled, in which case a failed
            // activate() also ends the login.
            if (!user.isActive()) {
                if (!settings.isActivateUser()) {
                    redirectError(request, response, "user_not_active");
                    return;
                } else {
                    if (!user.activate()) {
                        log.error("saml plugin: unable to activate user");
                        redirectError(request, response, "unable to activate user");
                        return;
                    }
                }
            }
            if (authenticateUser(request, response, user)) {
                // The avatar is updated only when user creation is on, an AvatarService is
                // supplied and the SAML user carries an avatar value; a null from the download is
                // skipped.
                if (settings.isCreateUser()) {
                    AvatarService avatarService = getAvatarService();
                    String avatarBase64 = samlUser.getAvatarBase64();
                    if (avatarService != null && avatarBase64 != null) {
                        byte[] bytes = getOrDownloadAvatar(avatarBase64);
                        if (bytes != null) {
                            avatarService.setAvatar(samlUser.getUserId(),bytes);
                        }
                    }
                }
                SAMLUtils.setLoggedIn(request, samlUser.getUserId());
                samlCookieUtils.sendRedirectUsingCookie(request, response);
                return;
            }
            // Reached when authenticateUser returns false.
            log.warn("saml plugin : User Not Found : [" + samlUser.getNameId() + "]");
            this.redirectError(request, response, "user_not_found");

        } catch (Exception e) {
            log.error("saml plugin : error During authenticateUserAndLogin", e);
            // Rethrown unchecked, so doPost's RuntimeException handler logs it again and redirects
            // with plugin_exception.
            throw new RuntimeException(e);
        }
    }

    private IUser getUser(SAMLUser samlUser) {
        IUserDirectory userDirectory = getUserDirectory();
        // Both branches look up by samlUser.getUserId(); the setting only decides whether that
        // value is matched as an email or as a user name.
        if (config.useEmailForLookup()) {
            return userDirectory.getUserByEmail(samlUser.getUserId());
        }
        return userDirectory.getUserByName(samlUser.getUserId());
    }

    private byte[] getOrDownloadAvatar(String value) {
        if (value.toLowerCase().startsWith("http")) {
            try {
                URL url = new URL(value);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try(InputStream inputStream = url.openStream()) {
                    byte[] byteChunk = new byte[4096];
                    int n;
                    // Accumulates the response in 4096-byte chunks until read returns 0 or -1.
                    while ( (n = inputStream.read(byteChunk)) > 0 ) {
                        outputStream.write(byteChunk, 0, n);
                    }
                    return outputStream.toByteArray();
                } catch (IOException e) {
                    // An avatar that cannot be read is left out; the login goes on.
                    log.error("Error reading avatar", e);
                    return null;
                }
            } catch (MalformedURLException e) {
                // A malformed URL is only logged; the value then goes on to the Base64 decoder
                // below.
                log.error("Error avatar url", e);
            }
        }
        return Base64.getDecoder().decode(value);
    }

    private boolean isAllowed(SAMLUser samlUser) {
        // Access rests wholly on samlUser.isAllowedToUsergroups with the configured allowed
        // groups; on refusal both lists are logged for diagnosis.
        if(samlUser.isAllowedToUsergroups(settings.getAllowedUsergroups())) {
            return true;
        }
        log.warn("no usergroups allowed : [" + String.join(",", samlUser.getGroups()) + "] and ["+settings.getAllowedUsergroups()+"]");
        return false;
    }

    private void checkUser(SAMLUser samlUser) {
        // Provisioning and group syncing happen only when user creation is enabled; otherwise the
        // directory is left as it is.
        if (!settings.isCreateUser()) {
            return;
        }
        IUser user = getUser(samlUser);
        if (user == null) {
            log.info("Creating user :" + samlUser.toString());
            // A 16-character random password drawn with SecureRandom is set on the new account.
            String password = RandomStringUtils.random(16, 0, 0, false, false, null, new SecureRandom());
            IUserDirectory userDirectory = getUserDirectory();
            user = userDirectory.createUser(samlUser.getUserId(), samlUser.getUsername(), samlUser.getEmail(), password);
            if ( user == null ) {
                log.error("saml plugin : error During createUser");
            }
            String[] groups = samlUser.getGroups();
            // A new user without SAML groups gets the default usergroup setting split on commas,
            // so "staff,dev" gives staff and dev.
            if (groups == null || groups.length == 0) {
                groups = settings.getDefaultUsergroup().split(",");
            }
            // With group creation allowed, each name goes to createGroupAndAddUser; otherwise it
            // goes to addUserToGroup. Failures are logged and the loop continues.
            for (String groupName : groups) {
                if (settings.isCanCreateUsergroups()) {
                    log.info("saml plugin : create and add group:[" + groupName + "]");
                    if (!createUserGroupAndAddUser(user, groupName)) {
                        log.error("saml plugin : error During createAndAddUsertoGroup group:[" + groupName + "]");
                    }
                } else {
                    log.info("saml plugin : add group:[" + groupName + "]");
                    if (!addUserToGroup(user,groupName)) {
                        log.error("saml plugin : error During addUsertoGroup group:[" + groupName + "]");
                    }
                }
            }
        } else {
            String[] groups = samlUser.getGroups();
            // For an existing user, groups are first trimmed to the SAML list when removal is
            // allowed, then SAML groups are joined when updating is allowed, and finally the
            // default groups are always joined.
            if (settings.isCanRemoveUsergroups()) {
                log.info("saml plugin : check removing groups");
                if (!removeUserGroups(user, groups)) {
                    log.error("saml plugin : error During removeUserFromGroup");
                }
            } else {
                log.info("saml plugin : cannot removing groups");
            }
            if (settings.isCanUpdateUsergroups()) {
                // A group missing from the directory is created and joined only if group creation
                // is allowed, and otherwise skipped; an existing group is joined.
                for (String groupName : groups) {
                    if (!hasGroup(groupName)) {
                        if (settings.isCanCreateUsergroups()) {
                            log.info("saml plugin : create group:[" + groupName + "]");
                            if (!createUserGroupAndAddUser(user, groupName)) {
                                log.error("saml plugin : error During updateUsertoGroup group:[" + groupName + "]");
                            }
                        }
                    } else {
                        log.info("saml plugin : add group:[" + groupName + "]");
                        if (!addUserToGroup(user, groupName)) {
                            log.error("saml plugin : error During updateUsertoGroup group:[" + groupName + "]");
                        }
                    }
                }
            }
            groups = settings.getDefaultUsergroup().split(",");
            for (String groupName : groups) {
                // Empty names are skipped, so "staff,,dev" adds staff and dev, and an empty
                // setting adds nothing.
                if (!groupName.isEmpty()) {
                    log.info("saml plugin: add user to default group:[" + groupName + "]");
                    if (!addUserToGroup(user, groupName)) {
                        log.error("saml plugin: error during add to group:[" + groupName + "]");
                    }
                }
            }
        }
    }

    /**
     * Removes the user from every directory group whose name is not an exact, case-sensitive match
     * in excludeGroups: a member of A, B and C with SAML groups [A, C] loses only B. A failed
     * removal is logged and makes the result false, but the remaining groups are still processed.
     */
    private boolean removeUserGroups(IUser user, String[] excludeGroups) {
        boolean successAll = true;
        IUserDirectory userDirectory = getUserDirectory();
        IGroup[] userGroups = userDirectory.getUserGroups(user);
        for (IGroup group: userGroups) {
            boolean found = false;
            for (String excludeGroup: excludeGroups) {
                if (excludeGroup.equals(group.getGroupName())) {
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            }
            boolean success = userDirectory.removeUserFromGroup(user, group);
            if (!success) {
                log.error("saml plugin : error During removeUserFromGroup : user : " + user.getUserName() + " group: " + group.getGroupName());
                successAll = false;
            }
        }
        return successAll;
    }

    private boolean hasGroup(String groupName) {
        IUserDirectory userDirectory = getUserDirectory();
        return userDirectory.getGroupByName(groupName) != null;
    }

    private boolean addUserToGroup(IUser user, String groupName) {
        IUserDirectory userDirectory = getUserDirectory();
        return userDirectory.addUserToGroup(user, groupName);
    }

    private boolean createUserGroupAndAddUser(IUser user, String groupName) {
        IUserDirectory userDirectory = getUserDirectory();
        return userDirectory.createGroupAndAddUser(user, groupName);
    }

    /**
     * init overwrites this value, so it only lasts when called after init.
     */
    protected void setSAMLConfig(SAMLConfig config) {
        this.config = config;
    }

    /**
     * Uses the same cookie-based redirect as after login; an IOException is logged, not thrown.
     */
    protected void sendRedirect(HttpServletRequest request, HttpServletResponse response) {
        try {
            samlCookieUtils.sendRedirectUsingCookie(request, response);
        } catch (IOException e) {
            log.error("Error redirecting",e);
        }
    }
}
