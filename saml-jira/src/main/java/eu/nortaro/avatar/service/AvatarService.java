/*
 * Declares reading and storing a user's avatar image as raw bytes, keyed by user ID.
 */
package eu.nortaro.avatar.service;

public interface AvatarService {
    byte[] getAvatar(String userID);

    void setAvatar(String userID, byte[] imageContents);
}
