package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import standin.host.Directory;
import standin.host.Directory.StoredAvatar;

/**
 * Stand-in for Jira's AvatarManager over the stand-in directory's avatar store.
 */
public class AvatarManager {

    public List<Avatar> getCustomAvatarsForOwner(Avatar.Type type, String ownerId) {
        List<Avatar> result = new ArrayList<>();
        for (StoredAvatar stored : Directory.get().avatarsOf(ownerId)) {
            result.add(new Avatar(stored.getId(), stored.getFileName(), stored.getOwner()));
        }
        return result;
    }

    public void readAvatarData(Avatar avatar, Avatar.Size size, Consumer<InputStream> consumer) throws IOException {
        for (StoredAvatar stored : Directory.get().avatarsOf(avatar.getOwner())) {
            if (stored.getId().equals(avatar.getId())) {
                try (InputStream in = new ByteArrayInputStream(stored.getData())) {
                    consumer.consume(in);
                }
                return;
            }
        }
        throw new IOException("No avatar " + avatar.getId());
    }

    public void delete(Long avatarId) {
        Directory.get().deleteAvatar(avatarId);
    }

    /**
     * The stand-in keeps every image as it is given: the content type and the cropping selection
     * are not used.
     */
    public Avatar create(String fileName, String contentType, ApplicationUser owner, InputStream image, Object selection) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = image.read(chunk)) != -1) {
            data.write(chunk, 0, read);
        }
        StoredAvatar stored = Directory.get().addAvatar(owner.getKey(), fileName, data.toByteArray());
        return new Avatar(stored.getId(), stored.getFileName(), stored.getOwner());
    }
}
