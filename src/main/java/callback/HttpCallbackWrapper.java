/*
 * Wraps the HttpApiListener of one HTTP request for CocoHttpJsonTask.
 */
package callback;

import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;

public class HttpCallbackWrapper implements HttpCallback {
    private final HttpApiListener apiListener;

    public HttpCallbackWrapper(HttpApiListener apiListener) {
        this.apiListener = apiListener;
    }

    @Override
    public HttpApiListener getApiListener() {
        return apiListener;
    }
}
