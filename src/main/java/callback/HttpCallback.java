/*
 * Callback that CocoHttpJsonTask holds for one request; it hands back the listener of the result.
 */
package callback;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;

public interface HttpCallback {
    HttpApiListener getApiListener();
}
