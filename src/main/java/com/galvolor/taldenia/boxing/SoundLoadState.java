/*
 * Tracks sound loads by path and by numeric id so that load results can be matched to the current
 * request. reset installs a new owner token, queue records a pending load, and complete applies a
 * result only when the owner, the id and the path mapping all still match.
 */
package com.galvolor.taldenia.boxing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class SoundLoadState {
    final Map<String, Integer> ids = new HashMap<>();
    final Map<Integer, String> paths = new HashMap<>();
    final Set<Integer> loaded = new HashSet<>();
    final Set<String> failed = new HashSet<>();
    private Object owner;

    void reset(Object newOwner) {
        owner = newOwner;
        ids.clear();
        paths.clear();
        loaded.clear();
        failed.clear();
    }

    void queue(String path, int id) {
        ids.put(path, id);
        paths.put(id, path);
        failed.remove(path);
    }

    boolean complete(Object triggeringOwner, int soundId, boolean success) {
        String path = paths.get(soundId);
        // A result is ignored if it comes from another owner, has an unknown id, or has an id
        // replaced because its path was queued again.
        if (triggeringOwner != owner || path == null || !Integer.valueOf(soundId).equals(ids.get(path))) {
            return false;
        }
        if (success) {
            loaded.add(soundId);
        } else {
            ids.remove(path);
            paths.remove(soundId);
            loaded.remove(soundId);
            failed.add(path);
        }
        return true;
    }
}
