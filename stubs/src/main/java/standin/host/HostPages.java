package standin.host;

import com.atlassian.seraph.auth.DefaultAuthenticator;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stand-in for the host's own pages: the login form, the form post, the logout and a home page
 * that tells who is logged in.
 */
public class HostPages extends HttpServlet {

    private final Product product;

    public HostPages(Product product) {
        this.product = product;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        if (path.equals(product.loginPost) && "POST".equals(request.getMethod())) {
            DirectoryUser user = Directory.get().user(request.getParameter("os_username"));
            if (user != null && user.isActive() && user.checkPassword(request.getParameter("os_password"))) {
                request.getSession().setAttribute(DefaultAuthenticator.LOGGED_IN_KEY, user);
                String destination = request.getParameter("os_destination");
                response.sendRedirect(request.getContextPath() + (destination == null || destination.isEmpty() ? product.homePage : destination));
            } else {
                page(response, "Log in", "<p class=\"error\">Sorry, your username and password are incorrect.</p>" + loginForm(request));
            }
        } else if (path.equals(product.loginPage)) {
            page(response, "Log in", loginForm(request));
        } else if (path.equals(product.logoutPage)) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            page(response, "Logged out", "<p>You are now logged out.</p><p><a href=\"" + request.getContextPath() + product.loginPage + "\">Log in again</a></p>");
        } else {
            String user = request.getRemoteUser();
            page(response, product.name, user == null ? "<p>Not logged in.</p>" : "<p>Logged in as <span id=\"user\">" + escape(user) + "</span>.</p>");
        }
    }

    private String loginForm(HttpServletRequest request) {
        StringBuilder html = new StringBuilder();
        for (String notice : new String[] {"samlerror", "samlwarn"}) {
            if (request.getParameter(notice) != null) {
                html.append("<p class=\"").append(notice).append("\">").append(escape(request.getParameter(notice))).append("</p>");
            }
        }
        String destination = request.getParameter("os_destination");
        String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
        return html.append("<form method=\"post\" action=\"").append(escape(request.getContextPath() + product.loginPost + query)).append("\">")
                .append("<label>Username <input name=\"os_username\"/></label> ")
                .append("<label>Password <input type=\"password\" name=\"os_password\"/></label> ")
                .append("<input type=\"hidden\" name=\"os_destination\" value=\"").append(escape(destination == null ? "" : destination)).append("\"/>")
                .append("<button type=\"submit\">Log in</button></form>").toString();
    }

    private void page(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html><html><head><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>");
    }

    private static String escape(String value) {
        return StringEscapeUtils.escapeHtml(value);
    }
}
