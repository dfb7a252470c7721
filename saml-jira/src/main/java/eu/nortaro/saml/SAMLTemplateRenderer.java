/*
 * Renders a Velocity template read from the classpath root into a writer. The context holds the
 * configuration's settings and display flags plus the given headers.
 */
package eu.nortaro.saml;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.Scanner;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class SAMLTemplateRenderer {
    public void render(final Writer writer, String templateName, SAMLConfig samlConfig, final List<String> headers) {
        // A fresh engine is built on every call, and the template text is evaluated directly, so
        // no Velocity resource loader is involved.
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");

        ve.init();
        VelocityContext vc = new VelocityContext();
        vc.put("samlUtils", new SAMLVelocityUtils());
        vc.put("settings", samlConfig.getSettings());
        vc.put("headers", headers);
        vc.put("showTitle", samlConfig.showTitle());
        vc.put("showServiceDesk", samlConfig.serviceDeskAvailable());
        vc.put("showChangePassword", samlConfig.disableChangePasswordAvailable());
        vc.put("avatarServletAvailable", samlConfig.avatarServletAvailable());
        InputStream resource = SAMLTemplateRenderer.class.getResourceAsStream("/" + templateName);
        String content;
        // The \A delimiter matches only at the start of input, so next() returns the whole file;
        // an empty template makes next() throw NoSuchElementException.
        try (Scanner scanner = new Scanner(resource, "UTF-8")) {
            content = scanner.useDelimiter("\\A").next();
        }
        ve.evaluate(vc, writer, "",  content);
    }

}
