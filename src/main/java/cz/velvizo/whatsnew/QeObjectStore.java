package cz.velvizo.whatsnew;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands objects between screens: the object stays in memory under a key, and only the key travels
 * in the Intent.
 */
public class QeObjectStore {

    private static final QeObjectStore sDefault = new QeObjectStore();

    private final Map<String, Object> fObjects = new HashMap<>();

    public static QeObjectStore getDefault() {
        return sDefault;
    }

    public synchronized String pushStrong(Object aObject) {
        String lKey = UUID.randomUUID().toString();
        fObjects.put(lKey, aObject);
        return lKey;
    }

    public synchronized void pushStrong(String aKey, Object aObject) {
        fObjects.put(aKey, aObject);
    }

    public synchronized Object get(String aKey) {
        return fObjects.get(aKey);
    }

    public synchronized Object pop(String aKey) {
        return fObjects.remove(aKey);
    }
}
