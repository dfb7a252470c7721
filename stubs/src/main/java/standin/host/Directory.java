package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's user directory and storage: users, passwords, groups, memberships,
 * avatars and plugin settings, in memory. Every host API stand-in reads and writes it.
 */
public class Directory {

    private static volatile Directory current = new Directory();

    private final Map<String, DirectoryUser> users = new TreeMap<>();
    private final Map<String, DirectoryGroup> groups = new TreeMap<>();
    private final Map<String, SortedSet<String>> memberships = new TreeMap<>();
    private final List<StoredAvatar> avatars = new ArrayList<>();
    private final Map<String, Long> userAvatars = new ConcurrentHashMap<>();
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private final Map<String, Integer> loginAttempts = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);

    public static Directory get() {
        return current;
    }

    static void reset() {
        current = new Directory();
    }

    public synchronized DirectoryUser addUser(String name, String displayName, String email, String password) {
        if (users.containsKey(name)) {
            throw new IllegalArgumentException("User exists: " + name);
        }
        DirectoryUser user = new DirectoryUser(ids.incrementAndGet(), name, displayName, email, password, true);
        users.put(name, user);
        return user;
    }

    public synchronized DirectoryUser user(String name) {
        return name == null ? null : users.get(name);
    }

    public synchronized List<DirectoryUser> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<DirectoryUser> usersByEmail(String email) {
        List<DirectoryUser> result = new ArrayList<>();
        for (DirectoryUser user : users.values()) {
            if (user.getEmailAddress() != null && user.getEmailAddress().equalsIgnoreCase(email)) {
                result.add(user);
            }
        }
        return result;
    }

    public synchronized void setActive(String name, boolean active) {
        user(name).active = active;
    }

    public synchronized DirectoryGroup addGroup(String name) {
        return groups.computeIfAbsent(name, DirectoryGroup::new);
    }

    public synchronized DirectoryGroup group(String name) {
        return name == null ? null : groups.get(name);
    }

    public synchronized void addMember(String group, String user) {
        if (group(group) == null || user(user) == null) {
            throw new IllegalArgumentException("No such group or user: " + group + ", " + user);
        }
        memberships.computeIfAbsent(user, u -> new TreeSet<>()).add(group);
    }

    public synchronized void removeMember(String group, String user) {
        memberships.getOrDefault(user, new TreeSet<>()).remove(group);
    }

    public synchronized SortedSet<DirectoryGroup> groupsOf(String user) {
        SortedSet<DirectoryGroup> result = new TreeSet<>();
        for (String name : memberships.getOrDefault(user, new TreeSet<>())) {
            result.add(groups.get(name));
        }
        return result;
    }

    public synchronized boolean isMember(String user, String group) {
        return memberships.getOrDefault(user, new TreeSet<>()).contains(group);
    }

    public synchronized StoredAvatar addAvatar(String owner, String fileName, byte[] data) {
        StoredAvatar avatar = new StoredAvatar(ids.incrementAndGet(), owner, fileName, data);
        avatars.add(avatar);
        return avatar;
    }

    public synchronized List<StoredAvatar> avatarsOf(String owner) {
        List<StoredAvatar> result = new ArrayList<>();
        for (StoredAvatar avatar : avatars) {
            if (avatar.owner.equals(owner)) {
                result.add(avatar);
            }
        }
        return result;
    }

    public synchronized void deleteAvatar(Long id) {
        avatars.removeIf(avatar -> avatar.getId().equals(id));
    }

    public void setUserAvatar(String user, Long avatarId) {
        userAvatars.put(user, avatarId);
    }

    public Long userAvatar(String user) {
        return userAvatars.get(user);
    }

    public Map<String, Object> settings() {
        return settings;
    }

    public void loginAttempt(String user) {
        loginAttempts.merge(user, 1, Integer::sum);
    }

    public int loginAttempts(String user) {
        return loginAttempts.getOrDefault(user, 0);
    }

    /**
     * An avatar image kept for its owner's key.
     */
    public static class StoredAvatar {
        private final Long id;
        private final String owner;
        private final String fileName;
        private final byte[] data;

        StoredAvatar(Long id, String owner, String fileName, byte[] data) {
            this.id = id;
            this.owner = owner;
            this.fileName = fileName;
            this.data = data;
        }

        public Long getId() {
            return id;
        }

        public String getOwner() {
            return owner;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getData() {
            return data.clone();
        }
    }
}
