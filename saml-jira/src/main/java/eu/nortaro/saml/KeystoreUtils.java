package eu.nortaro.saml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;

/**
 * Simple Class to generate key pair and certificate ring. Important to create
 * self signed in case of none.
 */
public class KeystoreUtils {

    private final Log log = LogFactory.getLog(KeystoreUtils.class);

    /**
     * Used both as the default key size and as the size of every generated RSA key.
     */
    private static final int KEY_SIZE = 2048;

    /**
     * Protects both the store and the "saml" key entry; set by the system property
     * "saml.keystore.password", "changeit" when it is not set.
     */
    public static final String KEYSTORE_PASSWORD = System.getProperty("saml.keystore.password", "changeit");

    /**
     * Creates a BouncyCastleProvider on initialization
     */
    public KeystoreUtils() {
        // Registers Bouncy Castle, which key and certificate generation request by the name "BC".
        // addProvider returns -1 and adds nothing when it is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Loads the keystore, creating it with a self-signed key pair if it does not exist.
     * 
     * @param directory the directory to store the keystore
     * @param idpEntityId the id from the IDP
     * @return the keystore
     * 
     */
    public KeyStore getKeyStore(File directory, String idpEntityId) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // MessageContextProvider.getKeyManager passes the same password for the key entry.
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        try {
            File file = new File(directory, "saml/samlKeystore.jks");
            // With a null stream, load initialises an empty keystore.
            try (FileInputStream fis = file.exists() ? new FileInputStream(file) : null) {
                ks.load(fis, password);
            }
            if (!file.exists()) {
                log.info("Key store does not exist. Creating ...");
                String name = "CN=" + idpEntityId;
                // Alias "saml" is the one getCertificate and the key manager look up. The subject
                // is "CN=" plus the IdP entity ID.
                doGenKeyPair(ks, "saml", name, "RSA", KEY_SIZE, null, password,
                        3650L,
                        new Date());
                // Creates the "saml" subdirectory on first use.
                file.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    ks.store(fos, password);
                }
            }
        } catch (IOException e) {
            log.error(e.getMessage());
            throw e;
        }
        return ks;
    }

    public boolean removeKeystore(File directory) {
        File file = new File(directory, "saml/samlKeystore.jks");
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    private void doGenKeyPair(KeyStore keyStore, String alias, String dname, String keyAlgName, int keysize,
                              String sigAlgName, char[] keyPass, long validity, Date startDate)
                                                      throws Exception {

        // A keysize of -1 selects the default: 256 for EC, KEY_SIZE otherwise.
        if (keysize == -1) {
            if ("EC".equalsIgnoreCase(keyAlgName)) {
                keysize = 256;
            } else {
                // Set to KEY_SIZE if DSA or RSA and not set
                keysize = KEY_SIZE;
            }
        }

        // An existing alias is never overwritten.
        if (keyStore.containsAlias(alias)) {
            MessageFormat form = new MessageFormat("Key pair not generated, alias <alias> already exists");
            Object[] source = { alias };
            throw new Exception(form.format(source));
        }

        // With no signature algorithm given, one is derived from the key algorithm name. Unknown
        // names throw.
        if (sigAlgName == null) {
            if ("DSA".equalsIgnoreCase(keyAlgName)) {
                sigAlgName = "SHA1WithDSA";
            } else if ("RSA".equalsIgnoreCase(keyAlgName)) {
                sigAlgName = "SHA256WithRSA";
            } else if ("EC".equalsIgnoreCase(keyAlgName)) {
                sigAlgName = "SHA1withECDSA";
            } else {
                throw new Exception("Cannot derive signature algorithm");
            }

        }

        // The key pair is always RSA with KEY_SIZE bits, whatever keyAlgName and keysize are.
        KeyPair keyPair = generateRSAKeyPair();
        X509Certificate[] chain = new X509Certificate[1];

        // Set notBefore ten seconds in the past; the certificate stays valid for validity days,
        // counted in long milliseconds.
        long time = System.currentTimeMillis() - 10000L;
        Date now = new Date(time);
        Date expiryDate = new Date(time + validity * 24 * 60 * 60 * 1000);
        chain[0] = generateSelfSignedCertificate(keyPair, sigAlgName, now, expiryDate, dname);
        // The chain holds only the self-signed certificate.
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyPass, chain);
    }

    private KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
        log.debug("Generate RSAKeyPair");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(KEY_SIZE);
        KeyPair keyPair = generator.generateKeyPair();
        log.debug("Return keyPair");
        return keyPair;
    }

    private X509Certificate generateSelfSignedCertificate(KeyPair keyPair, String signatureAlgorithm, Date startDate, Date expiryDate, String dname)
                                                                                                                                                    throws NoSuchAlgorithmException,
                                                                                                                                                    CertificateEncodingException,
                                                                                                                                                    NoSuchProviderException,
                                                                                                                                                    InvalidKeyException,
                                                                                                                                                    SignatureException {

        // Generate the certificate
        BigInteger serialNumber = BigInteger.valueOf(1);
        // A v1 certificate carries no extensions, and its serial number is always 1.
        X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
        // dname must be valid RFC 2253 syntax, or this throws IllegalArgumentException. Commas in
        // the entity ID, for example, start a new attribute.
        X500Principal dnName = new X500Principal(dname);
        certGen.setSerialNumber(serialNumber);
        certGen.setIssuerDN(dnName);
        certGen.setNotBefore(startDate);
        certGen.setNotAfter(expiryDate);
        certGen.setSubjectDN(dnName); // note: same as issuer
        certGen.setPublicKey(keyPair.getPublic());
        certGen.setSignatureAlgorithm(signatureAlgorithm);
        return certGen.generate(keyPair.getPrivate(), "BC");
    }

    /**
     * The ordinary certificate as text string
     * @param ks the key store
     * @return the full certificate text
     */
    public String getCertificate(KeyStore ks)  throws Exception {
        Certificate cert = ks.getCertificate("saml");
        // Base64 of the DER encoding, wrapped at 64 characters with the platform line separator
        // and without BEGIN/END lines. A missing "saml" alias makes getEncoded throw
        // NullPointerException.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, System.getProperty("line.separator").getBytes());
        return new String(encoder.encode(cert.getEncoded()));
    }

    /**
     * The string from a valid and existing certificate status.
     *
     * @param certificate the certificate as PEM text, or only its inner body text
     * @return the status to show on the screen
     */
    public String getValidString(String certificate) {
        // Null or text under 64 characters returns "" without trying to parse.
        if (certificate == null || certificate.length() < 64)  {
            return "";
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The bare body, as getCertificate gives it, is parsed with the PEM lines around it.
            String pem = certificate.startsWith("-----BEGIN") ? certificate : "-----BEGIN CERTIFICATE-----\n" + certificate + "\n-----END CERTIFICATE-----";
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pem.getBytes()));
            if (cert == null) return "";
            return String.format("valid from: %s until: %s", cert.getNotBefore().toString(), cert.getNotAfter().toString());
        } catch (CertificateException e) {
            e.printStackTrace();
            return "";
        }

    }
}
