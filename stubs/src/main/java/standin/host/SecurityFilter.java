package standin.host;

import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the host's security filter (Seraph): puts the session's user on the request.
 */
public class SecurityFilter implements Filter {

    private static final ThreadLocal<DirectoryUser> CURRENT = new ThreadLocal<>();

    public static DirectoryUser currentUser() {
        return CURRENT.get();
    }

    /**
     * Seraph loads its security configuration here; this stub loads none and never sends a request
     * to the login page.
     */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpSession session = httpRequest.getSession(false);
        Principal principal = session == null ? null : (Principal) session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
        DirectoryUser user = principal == null ? null : Directory.get().user(principal.getName());
        CURRENT.set(user);
        try {
            chain.doFilter(user == null ? request : new HttpServletRequestWrapper(httpRequest) {
                @Override
                public String getRemoteUser() {
                    return user.getName();
                }

                @Override
                public Principal getUserPrincipal() {
                    return user;
                }
            }, response);
        } finally {
            CURRENT.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
