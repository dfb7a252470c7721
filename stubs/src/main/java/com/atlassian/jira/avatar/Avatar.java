package com.atlassian.jira.avatar;

/**
 * Stand-in for Jira's Avatar: an image stored for an owner.
 */
public class Avatar {

    /**
     * What the avatar belongs to.
     */
    public enum Type { USER }

    /**
     * The size asked for; the stand-in keeps one image.
     */
    public enum Size { LARGE }

    private final Long id;
    private final String fileName;
    private final String owner;

    public Avatar(Long id, String fileName, String owner) {
        this.id = id;
        this.fileName = fileName;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getOwner() {
        return owner;
    }
}
