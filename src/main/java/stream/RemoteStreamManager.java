/*
 * Keeps one RemoteStreamState per remote Agora uid, made on first use.
 */
package stream;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a single process-wide instance. The tests null the instance field by reflection, so every
 * test begins with an empty states map.
 */
public class RemoteStreamManager {
    private static RemoteStreamManager instance;
    public final ConcurrentHashMap<Integer, RemoteStreamState> states = new ConcurrentHashMap<>();

    public static synchronized RemoteStreamManager getInstance() {
        if (instance == null) {
            instance = new RemoteStreamManager();
        }
        return instance;
    }

    /**
     * computeIfAbsent creates a state at most once per uid, even when calls overlap. It then
     * returns that same mutable object each time, so writes through it are seen by every later
     * caller.
     */
    public RemoteStreamState getState(int agoraUserId) {
        return states.computeIfAbsent(agoraUserId, id -> new RemoteStreamState());
    }
}
