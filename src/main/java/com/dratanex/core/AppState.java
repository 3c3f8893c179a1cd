package com.dratanex.core;

import com.dratanex.data.DataStore;
import com.dratanex.util.LogIt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app-wide state: state objects by key, held in memory and backed by a DataStore.
 * <p>
 * get() loads an object from the store on first use. set() changes the object in memory only;
 * sync() writes every persistent object that was set anew or marked dirty since it was last
 * stored, and removes the keys that were set to null. Objects whose isPersistent() is false are
 * never stored.
 */
public class AppState {

    private final DataStore store;

    /**
     * Objects by key. A key mapped to null is known to hold nothing, so the store is not asked
     * again.
     */
    private final Map<String, CoreObject> objects = new HashMap<String, CoreObject>();

    /**
     * Keys whose object was replaced or removed since the last sync.
     */
    private final Set<String> changed = new HashSet<String>();

    public AppState(DataStore store) {
        this.store = store;
    }

    /**
     * Returns the object stored under the key, or null.
     */
    public synchronized CoreObject get(String key) {
        if (objects.containsKey(key)) {
            return objects.get(key);
        }
        CoreObject object = store.get(key);
        // Loading may itself call set() for this key (a collection that syncs itself as it is
        // filled), so the loaded object is put in place afterwards.
        objects.put(key, object);
        changed.remove(key);
        if (object instanceof DirtyableCoreObject) {
            ((DirtyableCoreObject) object).clean();
        }
        return object;
    }

    /**
     * Returns the object kept for the class, or null. The key is the simple class name.
     */
    @SuppressWarnings("unchecked")
    public <T extends CoreObject> T get(Class<T> type) {
        return (T) get(type.getSimpleName());
    }

    /**
     * Keeps the object under the key. Null removes the key; the store follows on the next sync.
     */
    public synchronized void set(String key, CoreObject object) {
        if (!objects.containsKey(key) || objects.get(key) != object) {
            changed.add(key);
        }
        objects.put(key, object);
    }

    public <T extends CoreObject> void set(Class<T> type, T object) {
        set(type.getSimpleName(), object);
    }

    /**
     * Writes the changed persistent objects to the store.
     */
    public synchronized void sync() {
        for (Map.Entry<String, CoreObject> entry : objects.entrySet()) {
            String key = entry.getKey();
            CoreObject object = entry.getValue();
            try {
                if (object == null) {
                    if (changed.contains(key)) {
                        store.save(key, null);
                    }
                } else if (object.isPersistent()) {
                    boolean dirty = object instanceof DirtyableCoreObject && ((DirtyableCoreObject) object).isDirty();
                    if (dirty || changed.contains(key)) {
                        store.save(key, object);
                        if (object instanceof DirtyableCoreObject) {
                            ((DirtyableCoreObject) object).clean();
                        }
                    }
                }
            } catch (RuntimeException e) {
                LogIt.e(this, e, "Could not store " + key);
            }
        }
        changed.clear();
    }

    /**
     * Drops the objects that are not persistent (they start over from null). Persistent objects
     * stay, as the store holds them across restarts.
     */
    public synchronized void clear() {
        Set<String> keys = new HashSet<String>(objects.keySet());
        for (String key : keys) {
            CoreObject object = objects.get(key);
            if (object != null && !object.isPersistent()) {
                objects.remove(key);
                changed.remove(key);
            }
        }
    }

}
