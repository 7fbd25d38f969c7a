/*
 * Common parent of the library's listener types, so that one ListenerList can hold any of them.
 */
package callback;

public interface CallbackListener {
}
