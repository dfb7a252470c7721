/*
 * Helpers for a SAML integration. They build the application's base URL, turn IdP metadata XML
 * into a PEM certificate string and an X509Certificate, marshal OpenSAML objects to text, trigger
 * single logout and track each SAML user's login state. Metadata parsing starts with
 * getDocumentElement, which checks the root's local name, and then calls getSubElement repeatedly
 * to descend one level of direct children at a time. Login state lives in servlet-context
 * attributes keyed by user id, so every session of the web application shares it: setLoggedIn
 * writes "true", resetLoggedIn writes "false" and removeLoggedIn deletes the key.
 */
package eu.nortaro.saml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opensaml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SAMLUtils {

	/** Prefix of the servlet-context attribute key that holds a SAML user's login state */
	public static final String AUTH_USING_SAML = "eu.nortaro.saml.saml-auth";
	private static final Log log = LogFactory.getLog(SAMLUtils.class);
	
	
	/** Returns the full base-url without a trailing slash
	 * e.g. 'https://localhost:8080/base-url/' => 'https://localhost:8080/base-url'
	 */
	public static String getDefaultBaseURL(HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();

		String s = request.getScheme(); 
		String servername = request.getServerName();  
		int p = request.getServerPort(); 
		if ("https".equals(s) && p == 443) {
			p = -1;
		}
		if ("http".equals(s) && p == 80) {
			p = -1;
		}

		if (p == 443) {
			// port 443 is treated as https
			s = "https";
			p = -1;
		}
		sb.append(s).append("://").append(servername);
		if (p != -1) {
			sb.append(":").append(p);
		}  
		
		// The servlet context path is empty for the root context and otherwise starts with a
		// slash, so no separator is added here.
		sb.append(request.getContextPath());
		return sb.toString();
	}

	/** Produces a X509Certificate class for a given certificate as string
	 * @throws CertificateException 
	 */
    public static X509Certificate generateX509Certificate(String certificateStr) throws CertificateException
    {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	// Surrounding whitespace is trimmed before parsing, and the string is turned into bytes
    	// with the platform default charset.
    	return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateStr.trim().getBytes()));
    }

	
    /** Extracts the IdP certificate from metadata XML as a PEM string,
     * preferring the encryption key over the signing key, then one for any use
     * */
    public static String getX509Certificate(String xml) {
		Element documentElement = getDocumentElement("EntityDescriptor", xml);
		Element IDPSSODescriptor = getSubElement(documentElement, "IDPSSODescriptor", null, null);
		Element KeyDescriptor=null;
		try {
			// getSubElement throws when nothing matches, so each catch falls through to the next
			// preferred use value.
			KeyDescriptor = getSubElement(IDPSSODescriptor, "KeyDescriptor", "use", "encryption");
		} catch (Exception e) {
			try {
				KeyDescriptor = getSubElement(IDPSSODescriptor, "KeyDescriptor", "use", "signing");
			} catch (Exception noSigningKey) {
				// a KeyDescriptor without a use attribute serves both
				KeyDescriptor = getSubElement(IDPSSODescriptor, "KeyDescriptor", "use", "");
			}
		}
		Element KeyInfo = getSubElement(KeyDescriptor, "KeyInfo", null, null);
		Element X509Data = getSubElement(KeyInfo, "X509Data", null, null);
		Element X509Certificate = getSubElement(X509Data, "X509Certificate", null, null);
		// Only the first match at each level is used, and its text content becomes the body
		// between the PEM markers.
		String certificate = X509Certificate.getTextContent();

		return "-----BEGIN CERTIFICATE-----\n" + certificate
		+ "-----END CERTIFICATE-----\n";
	}

	public static Element getDocumentElement(String tagName, String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			Element element = document.getDocumentElement();
			// The root name is compared without its namespace prefix, so md:EntityDescriptor
			// matches EntityDescriptor.
			String name = getTagName(element);
			if (!name.equals(tagName)) {
				throw new RuntimeException("Cannot find documentelement ["
						+ tagName + "] in xml\n" + xml);
			}
			return element;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Element getSubElement(Element element, String tagName,
			String withAttributeName, String withAttributeValue) {

		// Only direct children are searched, in document order. The first element whose local name
		// matches, and whose attribute equals the given value when an attribute name is supplied,
		// is returned; the comparison is case-sensitive.
		NodeList elements = element.getChildNodes();
		int len = elements.getLength();
		for (int i = 0; i < len; i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element subElement = (Element) node;
				String name = getTagName(subElement);
				if (name.equals(tagName)) {
					if (withAttributeName == null) {
						return subElement;
					} else {
						if (subElement.getAttribute(withAttributeName).equals(
								withAttributeValue)) {
							return subElement;
						}
					}
				}
			}
		}
		// When no child matches, the result is an unchecked exception rather than null.
		throw new RuntimeException("Cannot find element [" + tagName
				+ "] in subElement");
	}

	/** Marshalls the object and returns it as XML text */
	public static String getXMLAsString(XMLObject xmlObject) throws MarshallingException {
		// The marshaller is looked up for the object's type in OpenSAML's global Configuration
		// registry.
		Element element = Configuration.getMarshallerFactory().getMarshaller(xmlObject).marshall(xmlObject);
		return XMLHelper.nodeToString(element);
	}

	private static String getTagName(Element subElement) {
		String name = subElement.getTagName();
		// Everything up to the first colon is stripped, so md:KeyInfo becomes KeyInfo.
		if (name.indexOf(':') > -1) {
			name = name.substring(name.indexOf(':') + 1);
		}
		return name;
	}
	
	public static void logout(SAMLConfig samlConfig, HttpServletRequest request, HttpServletResponse response) {
		try {
            // Nothing is sent unless single logout is enabled, and any failure is logged by its
            // message only, never reaching the caller.
            if (samlConfig.isSingleLogoutEnabled()) {
            	SAMLContext samlContext = new SAMLContext(samlConfig);
            	samlContext.sendLogoutRequest(request, response);
            }
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	
	/******************************************************************
	 * 
	 * SUPPORT USING SERVLET-CONTEXT for Single-Log-Out
	 * 
	 */
	
	public static void removeLoggedIn(HttpServletRequest request, String samlUserId) {
		log.info("Remove SAML attr.");
        // A null user id makes this and the other state methods do nothing (loggedOut returns
        // false).
        if(samlUserId == null){
        	return;
        }
        
        getContext(request).removeAttribute(getAttributeKey(samlUserId));
	}
	
	public static void setLoggedIn(HttpServletRequest request, String samlUserId) {
		log.info("Set SAML attr.");
        if(samlUserId == null){
        	return;
        }
        
        getContext(request).setAttribute(getAttributeKey(samlUserId), "true");
	}
	
	public static boolean loggedOut(HttpServletRequest request, String samlUserId){
		log.info("Check SAML attr.");		
		if(samlUserId == null){
        	return false;
        }
			
		String attribute = (String) getContext(request).getAttribute(getAttributeKey(samlUserId));
		// Only an explicit "false", in any case, counts as logged out; a missing key or "true"
		// returns false.
		return attribute != null && attribute.equalsIgnoreCase("false");
			
	}

	public static void resetLoggedIn(HttpServletRequest request, String samlUserId) {
		log.info("Unset SAML attr.");
		if(samlUserId == null){
        	return;
        }
       
        getContext(request).setAttribute(getAttributeKey(samlUserId), "false");
	}
	
	private static ServletContext getContext(HttpServletRequest request){
		// getSession() creates a session when none exists, but the attribute itself is stored on
		// the application-wide context rather than the session.
		ServletContext context = request.getSession().getServletContext();
		log.info(String.format("Context: %s", context.getServletContextName()));
		return context;
	}
	
	private static String getAttributeKey(String samlUserId){
		// For example, user id u1 gives the key eu.nortaro.saml.saml-auth-u1.
		return String.format("%s-%s", AUTH_USING_SAML, samlUserId);
	}
}
