/*
 * Writes a readable dump of one servlet request to the SLF4J log: request and connection details,
 * then cookies, headers, parameters, session attributes, the authenticated principal and finally
 * the raw body, framed by dashed lines. debugRequest is the public entry point; it hands the
 * request to printRequest, which calls printSession and then printUser part way through. The class
 * keeps no state besides its logger, so concurrent calls share nothing but may interleave their
 * log lines.
 */
package eu.nortaro.saml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debugger {

    private static final Logger LOGGER = LoggerFactory.getLogger(Debugger.class);

    /**
     * Catches Throwable, not just Exception, so nothing thrown while dumping, including errors
     * from the container's request or session objects, reaches the caller; the failure is logged
     * at error level and the caller continues.
     */
    public static void debugRequest(HttpServletRequest request) {
        try {
            printRequest(request);
        } catch (Throwable t) {
            LOGGER.error("Could not dump the servlet", t);
        }
    }


    /**
     * A null request logs nothing at all, not even the framing lines. Each block below keeps its
     * own counter k starting at 0, so indexes restart in every section.
     */
    private static void printRequest(final HttpServletRequest req) {
        if (req == null) return;

        {
            LOGGER.info("----------------------------------------");
            LOGGER.info("HttpServletRequest");
            LOGGER.info("\tRequestURL : {}", req.getRequestURL());
            LOGGER.info("\tRequestURI : {}", req.getRequestURI());
            LOGGER.info("\tScheme : {}", req.getScheme());

            LOGGER.info("\tAuthType : {}", req.getAuthType());
            LOGGER.info("\tEncoding : {}", req.getCharacterEncoding());
            LOGGER.info("\tContentLength : {}", req.getContentLength());
            LOGGER.info("\tContentType : {}", req.getContentType());

            LOGGER.info("\tContextPath : {}", req.getContextPath());
            LOGGER.info("\tMethod : {}", req.getMethod());
            LOGGER.info("\tPathInfo : {}", req.getPathInfo());
            LOGGER.info("\tProtocol : {}", req.getProtocol());
            LOGGER.info("\tQuery : {}", req.getQueryString());
            LOGGER.info("\tRemoteAddr : {}", req.getRemoteAddr());
            LOGGER.info("\tRemoteHost : {}", req.getRemoteHost());
            LOGGER.info("\tRemotePort : {}", req.getRemotePort());

            LOGGER.info("\tRemoteUser : {}", req.getRemoteUser());
            LOGGER.info("\tRequestedSessionId : {}", req.getRequestedSessionId());

            LOGGER.info("\tServerName : {}", req.getServerName());
            LOGGER.info("\tServerPort : {}", req.getServerPort());
            LOGGER.info("\tServletPath : {}", req.getServletPath());
            LOGGER.info("");
        }
        {
            LOGGER.info("\tCookies");
            // Cookie indexes follow array order, so the third cookie is logged as Cookie[2].
            int k = 0;
            // getCookies() returns null when the request carries no cookies
            Cookie[] cookies = req.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    LOGGER.info("\tCookie[{}].name={}", k, cookie.getName());
                    LOGGER.info("\tCookie[{}].comment={}", k, cookie.getComment());
                    LOGGER.info("\tCookie[{}].domain={}", k, cookie.getDomain());
                    LOGGER.info("\tCookie[{}].maxAge={}", k, cookie.getMaxAge());
                    LOGGER.info("\tCookie[{}].path={}", k, cookie.getPath());
                    LOGGER.info("\tCookie[{}].secured={}", k, cookie.getSecure());
                    LOGGER.info("\tCookie[{}].value={}", k, cookie.getValue());
                    LOGGER.info("\tCookie[{}].version={}", k, cookie.getVersion());
                    k++;
                }
            }
            LOGGER.info("");
        }
        {
            LOGGER.info("\tHeaders");
            int k = 0;
            for (Enumeration<String> headerNames = req.getHeaderNames(); headerNames.hasMoreElements();) {
                String headerName = headerNames.nextElement();
                // getHeader returns only the first value of a header sent several times, so a
                // repeated header shows one value.
                String headerValue = req.getHeader(headerName);
                LOGGER.info("\tHeader[{}].name={}", k, headerName);
                LOGGER.info("\tHeader[{}].value={}", k, headerValue);
                k++;
            }
            LOGGER.info("\tLocalAddr : {}", req.getLocalAddr());
            LOGGER.info("\tLocale : {}", req.getLocale());
            LOGGER.info("\tLocalPort : {}", req.getLocalPort());
            LOGGER.info("");
        }

        {
            LOGGER.info("\tParameters");
            int k = 0;
            for (Enumeration<String> parameterNames = req.getParameterNames(); parameterNames.hasMoreElements();) {
                String paramName = parameterNames.nextElement();
                // getParameter yields only the first value of a multi-valued parameter; for a
                // query of a=1&a=2 the log shows a=1.
                String paramValue = req.getParameter(paramName);
                LOGGER.info("\tParam[{}].name={}", k, paramName);
                LOGGER.info("\tParam[{}].value={}", k, paramValue);
                k++;
            }

        }
        // DUMP Session

        printSession(req.getSession());

        // DUMP User
        printUser(req.getUserPrincipal());


        // Any failure while reading or decoding the body, such as an encoding name the String
        // constructor rejects, is only logged at debug level, so the closing dashed line is still
        // written.
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            InputStream is = req.getInputStream();

            byte[] buf = new byte[1024];
            int numRead = 0;
            // Copies in chunks of up to 1024 bytes until read returns -1; a 2500-byte body may
            // arrive as 1024, 1024 and 452 bytes, after which os holds all 2500.
            while ((numRead = is.read(buf)) != -1) {
                os.write(buf, 0, numRead);
            }
            // Decodes the collected bytes with the request's declared character encoding, the same
            // value logged as Encoding above.
            LOGGER.info("Request Body : {}", new String(os.toByteArray(), req.getCharacterEncoding()));
        } catch (Exception e) {
            LOGGER.debug("Exception e", e);
        }
        LOGGER.info("----------------------------------------");
    }

    /**
     * A null session logs an error line and stops. Creation and last-access times are logged as
     * raw epoch milliseconds and the inactive interval in seconds, as the servlet API returns
     * them.
     */
    private static void printSession(final HttpSession session) {
        LOGGER.info("-");
        if (session == null) {
            LOGGER.error("No session");
            return;
        }

        LOGGER.info("\tSession Attributes");
        LOGGER.info("\tSession.id:  {}", session.getId());
        LOGGER.info("\tSession.creationTime:  {}", session.getCreationTime());
        LOGGER.info("\tSession.lastAccessTime:  {}", session.getLastAccessedTime());
        LOGGER.info("\tSession.maxInactiveInterval:  {}", session.getMaxInactiveInterval());

        int k = 0;
        for (Enumeration<String> attributeNames = session.getAttributeNames(); attributeNames.hasMoreElements();) {
            String paramName = attributeNames.nextElement();
            // Values are logged through their toString, so the output depends on each stored
            // object's class.
            Object paramValue = session.getAttribute(paramName);
            LOGGER.info("\tSession Attribute[{}].name={}", k, paramName);
            if (paramValue.getClass() != null) {
                LOGGER.info("\tSession Attribute[{}].class={}", k, paramValue.getClass());
            }
            LOGGER.info("\tSession Attribute[{}].value={}", k, paramValue);
            k++;
        }

    }

    /**
     * Logs the principal's name, runtime class and toString; without an authenticated user it logs
     * a single none line.
     */
    private static void printUser(final Principal userPrincipal) {
        LOGGER.info("-");

        if (userPrincipal == null) {
            LOGGER.info("User Authentication : none");
            return;
        }

        LOGGER.info("User Authentication.name :  {}", userPrincipal.getName());
        LOGGER.info("User Authentication.class :  {}", userPrincipal.getClass());
        LOGGER.info("User Authentication.value :  {}", userPrincipal);


    }
}
