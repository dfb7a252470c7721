package standin.host;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in host's components, by type and by name, for the static accessors of the host APIs.
 */
public final class Components {

    private static final Map<Class<?>, Object> BY_TYPE = new ConcurrentHashMap<>();
    private static final Map<String, Object> BY_NAME = new ConcurrentHashMap<>();
    private static volatile File home;
    private static volatile String hostVersion;

    private Components() {
    }

    static void reset(File homeDirectory, String version) {
        BY_TYPE.clear();
        BY_NAME.clear();
        home = homeDirectory;
        hostVersion = version;
    }

    static void register(String name, Object component) {
        BY_TYPE.put(component.getClass(), component);
        BY_NAME.put(name, component);
    }

    static Map<Class<?>, Object> all() {
        return BY_TYPE;
    }

    public static <T> T get(Class<T> type) {
        return type.cast(BY_TYPE.get(type));
    }

    public static Object named(String name) {
        return BY_NAME.get(name);
    }

    public static File home() {
        return home;
    }

    public static String hostVersion() {
        return hostVersion;
    }
}
