/*
 * Sends one JSON POST with OkHttp on an AsyncTask worker. Every outcome becomes a JSON string with
 * an errcode field, which onPostExecute parses on the main thread and reports to the
 * HttpApiListener held by the HttpCallbackWrapper. Successful responses are logged through
 * AMLogManager. HTTP error statuses and exceptions are wrapped locally instead.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.http;

import callback.HttpCallback;
import callback.HttpCallbackWrapper;

import android.os.AsyncTask;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.evdedex.meeting.agroameetinglibrary.androidlib.log.AMLogManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 安卓请求异步线程，用于处理返回
 */
public class CocoHttpJsonTask extends AsyncTask<String, String, String> {

    // http客户端
    public final OkHttpClient client;

    // http的url和传入的json字符串
    public String url = null;
    public String jsonBody = null;
    // http请求的回调方法
    public HttpCallback callback = null;

    /**
     * http请求的异步线程
     *
     * @param client   http对象client
     * @param url      请求url
     * @param jsonBody 参数json字符串
     * @param callback 请求监听
     */
    public CocoHttpJsonTask(OkHttpClient client, String url, String jsonBody, HttpCallbackWrapper callback) {
        this.client = client;
        this.url = url;
        this.jsonBody = jsonBody;
        this.callback = callback;
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final void onPostExecute(String s) {
        super.onPostExecute(s);
        // The constructor only accepts an HttpCallbackWrapper, so this cast holds unless the
        // public callback field has been replaced.
        HttpCallbackWrapper wrapper = (HttpCallbackWrapper) callback;
        HttpApiListener httpApiListener = wrapper.getApiListener();

        // 处理返回值
        JsonObject optionObject = null;
        try {
            optionObject = new JsonParser().parse(s).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps -2 when the text could not be parsed as a JSON object.
        int errcode = AgoraMeetingError.AGORA_MEETING_ERROR_PARSE;
        if (optionObject != null) {
            errcode = optionObject.get("errcode").getAsInt();
        }
        // 异常回调
        if (errcode != 0) {
            if (httpApiListener != null) {
                // The server's or the transport's errmsg when there is one, else the parse failure.
                JsonElement errmsg = optionObject == null ? null : optionObject.get("errmsg");
                httpApiListener.onReceive(errcode, errmsg != null && errmsg.isJsonPrimitive() ? errmsg.getAsString() : "解析失败", null);
            }
            optionObject = null;
        }
        // 正常回调
        if (optionObject != null && httpApiListener != null) {
            // Reached only when errcode is 0, so the listener gets the server's own errmsg and the
            // parsed object.
            httpApiListener.onReceive(optionObject.get("errcode").getAsInt(), optionObject.get("errmsg").getAsString(), optionObject);
        }
    }

    @Override
    public final String doInBackground(String... strings) {
        String resStr = null;
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            // The varargs passed to execute are ignored; the body comes from jsonBody, and
            // String.valueOf turns a null body into the text "null".
            RequestBody body = RequestBody.create(JSON, String.valueOf(jsonBody));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body).build();
            Response response = client.newCall(request).execute();
            // Only 2xx responses are logged, together with the server's x-trace-id header, which
            // may be null.
            if (response.isSuccessful()) {
                String traceId = response.headers().get("x-trace-id");
                resStr = response.body().string();
                AMLogManager.getInstance().sendHttpMessageWithStr(url, jsonBody, resStr, traceId);
            } else {
                // Wraps a non-2xx status so that errcode is the HTTP status code and errmsg is its
                // reason phrase.
                JsonObject json = new JsonObject();
                json.addProperty("errcode", response.code());
                json.addProperty("errmsg", response.message());
                resStr = json.toString();
                response.close();
            }

        } catch (Exception e) {
            String errorStr = e.getLocalizedMessage();
            JsonObject json = new JsonObject();
            // Any thrown exception, such as a connection failure or timeout, is reported as
            // errcode 404 with the exception message.
            json.addProperty("errcode", AgoraMeetingError.AGORA_MEETING_ERROR_BAD_NETWORK);
            json.addProperty("errmsg", errorStr);
            resStr = json.toString();
            e.printStackTrace();
        }
        // Guarantees that onPostExecute always receives parseable JSON, using -2 when no text was
        // produced.
        if (resStr == null) {
            JsonObject json = new JsonObject();
            json.addProperty("errcode", AgoraMeetingError.AGORA_MEETING_ERROR_PARSE);
            json.addProperty("errmsg", "");
            return json.toString();
        }
        return resStr;
    }
}
