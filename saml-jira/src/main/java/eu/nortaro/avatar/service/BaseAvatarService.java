package eu.nortaro.avatar.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * Shared parts of the avatar services: the placeholder image, the e-mail hash match and copying
 * image data.
 */
public abstract class BaseAvatarService implements AvatarService {

    /**
     * Width and height in pixels of the placeholder image.
     */
    private static final int DEFAULT_SIZE = 48;

    /**
     * A blank, transparent PNG for users without an avatar.
     */
    protected byte[] getDefaultImage() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Writing to an in-memory buffer is not expected to fail, so an IOException is
            // rethrown unchecked.
            ImageIO.write(new BufferedImage(DEFAULT_SIZE, DEFAULT_SIZE, BufferedImage.TYPE_INT_ARGB), "png", buffer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer.toByteArray();
    }

    /**
     * True where the hash is the hex MD5 of the trimmed, lower-cased e-mail address.
     */
    protected boolean equalHash(String email, String emailHash) {
        if (email == null || emailHash == null) {
            return false;
        }
        try {
            // Leading or trailing spaces and differences of case in the address do not change the
            // digest.
            byte[] digest = MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two zero-padded hex digits per byte give 32 characters for the 16-byte digest.
                // The comparison ignores case, so an upper-case hash matches too.
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equalsIgnoreCase(emailHash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies until end of stream in 4096-byte chunks. Neither stream is closed here.
     */
    protected void readIntoBuffer(InputStream inputStream, ByteArrayOutputStream buffer) throws IOException {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
    }
}
