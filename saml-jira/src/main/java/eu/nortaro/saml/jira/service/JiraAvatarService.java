/*
 * Stores and serves a user's SAML avatar through Jira's avatar manager. Such an avatar is
 * recognised by eu-nortaro-saml-avatar in its file name. setAvatar swaps any existing one for a
 * new image and makes that image the user's current avatar. getAvatar finds the user whose email
 * matches a hash and returns that avatar's large image bytes. Whenever the user, the avatar or the
 * image data can't be obtained, getAvatar returns the base class's default image.
 */
package eu.nortaro.saml.jira.service;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.Consumer;

import eu.nortaro.avatar.service.BaseAvatarService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JiraAvatarService extends BaseAvatarService {

    private Log log = LogFactory.getLog(JiraAvatarService.class);

    private UserManager userManager;
    private AvatarManager avatarManager;
    private AvatarService avatarService;

    @Autowired
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Autowired
    public void setAvatarManager(AvatarManager avatarManager) {
        this.avatarManager = avatarManager;
    }

    @Autowired
    public void setAvatarService(AvatarService avatarService) {
        this.avatarService = avatarService;
    }


    @Override
    public byte[] getAvatar(final String emailHash) {
        // The consumer below fills this buffer, and the final size check reads it, so it must live
        // outside both.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // The managers arrive through setters, so until both are set only the default image is
        // returned.
        if (userManager == null || avatarManager == null) {
            return getDefaultImage();
        }

        final Collection<ApplicationUser> users = userManager.getAllApplicationUsers();
        // Scans every user and keeps the first one for which the inherited equalHash matches the
        // email to the hash. Later users with the same hash are ignored.
        final ApplicationUser user = users.stream().filter(applicationUser -> equalHash(applicationUser.getEmailAddress(), emailHash)).findFirst().orElse(null);

        if (user == null) {
            return getDefaultImage();
        }

        final List<Avatar> avatars = avatarManager.getCustomAvatarsForOwner(Avatar.Type.USER, user.getKey());
        // Only the first custom avatar whose file name contains the marker is used.
        final Avatar samlAvatar = avatars.stream().filter(avatar -> avatar.getFileName().contains("eu-nortaro-saml-avatar")).findFirst().orElse(null);

        if (samlAvatar == null) {
            return getDefaultImage();
        }

        Consumer<InputStream> consumer = new Consumer<InputStream>() {
            @Override
            public void consume(@Nonnull InputStream inputStream) {
                try {
                    readIntoBuffer(inputStream, buffer);
                } catch (IOException e) {
                    log.error("Error consume inputstream", e);
                    // Discarding partial data on a read error makes the final check fall back to
                    // the default image rather than return a cut-off picture.
                    buffer.reset();
                }
            }
        };

        try {
            avatarManager.readAvatarData(samlAvatar, Avatar.Size.LARGE, consumer);
        } catch (IOException e) {
            log.error("Error read avatar data", e);
            buffer.reset();
        }

        // An empty buffer yields the default image, whether it came from an error or from an empty
        // stream.
        return buffer.size() == 0 ? getDefaultImage() : buffer.toByteArray();
    }

    @Override
    public void setAvatar(String userId, byte[] bytes) {
        try {
            ApplicationUser user = userManager.getUserByName(userId);
            List<Avatar> avatars = avatarManager.getCustomAvatarsForOwner(Avatar.Type.USER, user.getKey());
            // Deletes the first existing avatar that carries the marker before creating the new
            // one. The new one is named with the same marker so that getAvatar can find it.
            avatars.stream().filter(avatar -> avatar.getFileName().contains("eu-nortaro-saml-avatar")).findFirst()
                    .ifPresent(samlAvatar -> avatarManager.delete(samlAvatar.getId()));
            InputStream bis = new ByteArrayInputStream(bytes);
            Avatar avatar = avatarManager.create("eu-nortaro-saml-avatar.png", "image/png", user, bis, null);
            // The user is passed both as the one acting and as the one whose avatar changes.
            avatarService.setCustomUserAvatar(user, user, avatar.getId());
        } catch (IOException e) {
            // I/O failures while creating the avatar are logged with their message and not
            // rethrown.
            log.error(e.getMessage());
        }
    }
}
