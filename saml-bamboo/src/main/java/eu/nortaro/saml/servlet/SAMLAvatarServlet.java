/*
 * Serves a user's avatar image for a request path that ends in an email hash. doGet passes a chain
 * of gates in order: license, availability, the enable setting, path shape and an optional token.
 * Each failure is answered with a plain text message through write; otherwise it asks the
 * subclass's getUserAvatar for the bytes.
 */
package eu.nortaro.saml.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SAMLAvatarServlet  extends SAMLServlet {

    private Log log = LogFactory.getLog(SAMLAvatarServlet.class);

    /**
     * Returns the image bytes for the hash, or null, in which case doGet writes no body.
     */
    protected abstract byte[] getUserAvatar(String emailHash);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!config.hasValidLicense()) {
            write(resp,"Avatar servlet invalid license");
            return;
        }
        if (!config.avatarServletAvailable()) {
            write(resp,"Avatar servlet not available");
            return;
        }
        if (!config.getSettings().isEnableAvatarServlet()) {
            write(resp,"Avatar servlet is not enabled");
            return;
        }
        String pathInfo = req.getPathInfo();
        // Splitting keeps the leading empty segment, so "/tok/abc.png" gives ["", "tok",
        // "abc.png"]: the token is next-to-last and the hash file is last.
        String[] parts = pathInfo == null ? new String[0] : pathInfo.split("/");
        if (parts.length < 2) {
            write(resp,"Avatar servlet missing path info");
            return;
        }
        String token = config.getSettings().getTokenAvatarServlet();
        if (StringUtils.isNotBlank(token)) {
            if (parts.length < 3) {
                write(resp,"Avatar servlet missing token");
                return;
            }
            String tokenPart = parts[parts.length-2];
            if (!tokenPart.equals(token)) {
                write(resp, "Avatar servlet token does not match");
                return;
            }
        }
        // Only the text before the first dot is kept, so "abc.png" becomes "abc".
        String emailHash = parts[parts.length-1].split("\\.")[0];

        byte[] imageByte = this.getUserAvatar(emailHash);

        if (imageByte != null) {
            resp.setContentType("image/png");
            resp.getOutputStream().write(imageByte);
        }
    }

    private void write(HttpServletResponse resp,String message) {
        log.info(message);
        resp.setContentType("text/html");
        try {
            resp.getWriter().write(message);
        } catch (IOException e) {
            log("Unable to write",e);
        }
    }
}
