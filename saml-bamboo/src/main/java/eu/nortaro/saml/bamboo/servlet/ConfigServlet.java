/*
 * Answers GET requests by the "param" query value. "forceSAML" writes the literal false, "config"
 * writes the config string, and a missing param writes the service provider XML as text/xml. Any
 * other value writes an empty body.
 */
package eu.nortaro.saml.bamboo.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;

import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.bamboo.config.SAML4BambooConfig;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@UnrestrictedAccess
public class ConfigServlet extends HttpServlet {
    private SAML4BambooConfig config;

    @Inject
    public void setConfig(SAML4BambooConfig config) {
        this.config = config;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The context is built from the config and then dropped; any failure is printed and
            // the response is still written.
            new SAMLContext(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String param = req.getParameter("param");
        if ("forceSAML".equals(param)) {
            resp.getOutputStream().write("false".getBytes());
        } else if ("config".equals(param)) {
            resp.getOutputStream().write(config.getConfigString().getBytes());
        }

        // This check is separate from the chain above, so only a request with no param at all gets
        // the XML.
        if (param == null) {
            // The content type is set before the body is written, while the response is still
            // uncommitted.
            resp.setContentType("text/xml");
            resp.getOutputStream().write(config.getSPXML(req).getBytes());
        }
    }
}
