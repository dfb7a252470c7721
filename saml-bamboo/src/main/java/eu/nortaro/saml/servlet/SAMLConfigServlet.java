/*
 * Admin page for the SAML settings. GET either downloads one artifact (service-provider XML,
 * certificate, debug log, or the settings as JSON) or renders the config.vm template. PUT accepts
 * edited settings as JSON, validates them, renews the certificate, saves them and echoes back the
 * stored result. Both methods first construct a SAMLContext from the inherited config, and both
 * send non-admin callers to the default base URL instead. The subclass decides which admin check
 * applies and which headers the page shows.
 */
package eu.nortaro.saml.servlet;

import com.google.gson.Gson;

import eu.nortaro.saml.SAMLContext;
import eu.nortaro.saml.SAMLTemplateRenderer;
import eu.nortaro.saml.SAMLUtils;
import eu.nortaro.saml.model.SAMLSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SAMLConfigServlet extends SAMLServlet {

    private final Log log = LogFactory.getLog(SAMLConfigServlet.class);

    /**
     * Passed to the template renderer along with config when the page is drawn.
     */
    public abstract List<String> getHeaders();

    public abstract boolean isAdmin(HttpServletRequest request);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The context is built only for its construction; a failure is logged and the request
            // still proceeds.
            new SAMLContext(config);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        resp.setContentType("text/html");
        if (isAdmin(req)) {
            String json = req.getParameter("json");
            String accept = req.getHeader("Accept");
            // The parameters are checked in this order and the first one present wins; only their
            // presence matters, not their value.
            if (req.getParameter("spXml") != null) {
                this.download(resp, this.config.getSettings().getSpXml(), "saml-sp.xml");
                return;
            }
            if (req.getParameter("spCert") != null) {
                this.download(resp, this.config.getSettings().getSpCert(), "saml-sp.cert");
                return;
            }
            if (req.getParameter("debuglog") != null) {
                this.download(resp, this.config.getLogFilePath());
                return;
            }
            // The Accept header must equal "application/json" exactly; a list such as
            // "application/json, text/plain" falls through to the HTML page.
            if (json != null || "application/json".equals(accept)) {
                String jsonSettings = new Gson().toJson(config.getSettings(), SAMLSettings.class);
                this.download(resp, jsonSettings, "saml-config.json");
            } else {
                SAMLTemplateRenderer renderer = new SAMLTemplateRenderer();
                renderer.render(resp.getWriter(), "config.vm", config, getHeaders());
            }
        } else {
            resp.sendRedirect(SAMLUtils.getDefaultBaseURL(req));
        }
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (isAdmin(req)) {
            try {
                new SAMLContext(config);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            BufferedReader reader = req.getReader();
            Gson gson = new Gson();
            SAMLSettings samlSettings = gson.fromJson(reader, SAMLSettings.class);
            List<String> messages = new ArrayList<>();
            // The validation code and messages are only reported back; the renewal and save below
            // run whatever the code is.
            int result = samlSettings.validate(config.getSettings(),messages);
            config.renewCertificate(samlSettings);
            config.saveSettings(samlSettings);
            // Reloading from config means the response shows what was stored, not the raw request
            // body.
            samlSettings = config.getSettings();
            String jsonSettings = gson.toJson(samlSettings, SAMLSettings.class);
            PrintWriter out = resp.getWriter();
            resp.setContentType("application/json");
            out.printf("{\"code\": %d, \"message\": \"%s\", \"settings\": %s}",result, String.join(", ", messages),jsonSettings);
            out.flush();
        } else {
            resp.sendRedirect(SAMLUtils.getDefaultBaseURL(req));
        }
    }

    private void download(HttpServletResponse resp, String value, String filename) throws IOException {
        // A missing value downloads as an empty line instead of failing.
        if (value == null) {
            value = "";
        }
        PrintWriter out = resp.getWriter();
        resp.setHeader("Content-disposition", "attachment; filename=" + filename);
        resp.setContentType("application/json");
        out.println(value);
        out.flush();
    }

    private void download(HttpServletResponse resp, String filename) throws IOException {
        resp.setContentType("text/plain");
        File file = new File(filename);

        if (!file.exists()) {
            PrintWriter out = resp.getWriter();
            out.println("Logfile not found. Is debug log enabled?");
            out.flush();
            return;
        }
        resp.setHeader("Content-disposition", "attachment; filename=" + file.getName());

        try (InputStream in = new FileInputStream(filename);
             OutputStream out = resp.getOutputStream()) {

            // Copies the log file to the response in chunks of this size until read reports no
            // more bytes.
            byte[] buffer = new byte[1048];

            int numBytesRead;
            while ((numBytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, numBytesRead);
            }
        }
    }
}
