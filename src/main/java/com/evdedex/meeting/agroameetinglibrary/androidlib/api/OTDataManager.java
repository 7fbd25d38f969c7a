/*
 * Keeps a local copy of a meeting's shared key/value store and builds the messages that change it.
 * The store is laid out as group -> {"data": key -> {"v", "by"}, "opt": []}. A local put or delete
 * first hands an "ot/data" envelope to listener.onSend, then edits the local copy under
 * AMWSApiClient's dataLock, then calls onDataUpdated with the message body and the previous entry.
 * handleInit replaces the whole store from the server's init reply. handleRemoteData applies other
 * senders' put and del operations and skips echoes of this sender's own changes.
 */
package com.evdedex.meeting.agroameetinglibrary.androidlib.api;

import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class OTDataManager {
    public final String appId;
    public JsonObject data;
    public String meetingId;
    /**
     * Receives every outgoing message and change notification; the constructor accepts an
     * AMWSApiClient here, and every call checks for a null listener.
     */
    public final OTDataListener listener;
    /**
     * Written as "by" on every change; a remote change whose "by" equals it is treated as an echo
     * and ignored.
     */
    public final String sender;
    public OTDataManager(AMWSApiClient listener, String appId, String sender)
    {
        this.listener = listener;
        meetingId = "";
        this.appId = appId;
        this.sender = sender;
        data = new JsonObject();
    }
    /**
     * Sends a "meeting/control" envelope that carries only the listed input fields. Each field
     * must be a primitive because getAsString is used, except datavalue, which may also be an
     * object. For example, datavalue 5 is sent as the string "5".
     */
    public final void sendControlMessage(JsonObject data)
    {
        JsonObject message = new JsonObject();
        message.addProperty("Channel","meeting/control");
        message.addProperty("From","client."+AMLocalData.getInstance().deviceId());
        message.addProperty("To","");
        message.addProperty("At",System.currentTimeMillis());
        message.addProperty("PAt",0);
        message.addProperty("Ver","1.11.0.6");
        JsonObject msg_data = new JsonObject();
        msg_data.addProperty("meetingId",meetingId);
        msg_data.addProperty("appid",appId);
        msg_data.addProperty("by",sender);
        if (data.has("userid"))
        {
            msg_data.addProperty("userid",data.get("userid").getAsString());
        }
        if (data.has("datakey"))
        {
            msg_data.addProperty("datakey",data.get("datakey").getAsString());
        }
        if (data.has("datavalue"))
        {
            if (data.get("datavalue").isJsonObject())
            {
                msg_data.add("datavalue",data.get("datavalue").getAsJsonObject());
            }
            else
            {
                msg_data.addProperty("datavalue",data.get("datavalue").getAsString());
            }
        }
        if (data.has("group"))
        {
            msg_data.addProperty("group",data.get("group").getAsString());
        }

        if (data.has("isApply"))
        {
            msg_data.addProperty("isApply",data.get("isApply").getAsString());
        }

        if (data.has("key"))
        {
            msg_data.addProperty("key",data.get("key").getAsString());
        }

        if (data.has("value"))
        {
            msg_data.addProperty("value",data.get("value").getAsString());
        }
        // Data is embedded as a JSON string, not a nested object, so receivers must parse it a
        // second time.
        message.addProperty("Data", msg_data.toString());
        if (listener != null)
        {
            listener.onSend(message);
        }
    }
    /**
     * Requires "g", "k" and "v"; if any is missing, nothing is sent or stored.
     */
    public final void handlePut(JsonObject data)
    {
        if (data.has("g") && data.has("k") && data.has("v"))
        {
            String group = data.get("g").getAsString();
            String key = data.get("k").getAsString();

            JsonObject message = new JsonObject();
            message.addProperty("Channel","ot/data");
            message.addProperty("From","client."+AMLocalData.getInstance().deviceId());
            message.addProperty("To","");
            message.addProperty("At",System.currentTimeMillis());
            message.addProperty("PAt",0);
            message.addProperty("Ver", "1.11.0.6");
            JsonObject msg_data = new JsonObject();
            msg_data.addProperty("op","put");
            msg_data.addProperty("g",group);
            msg_data.addProperty("k",key);
            if (data.get("v").isJsonObject())
            {
                msg_data.add("v",data.getAsJsonObject("v"));
            }
            else if (data.get("v").isJsonArray())
            {
                msg_data.add("v",data.getAsJsonArray("v"));
            }
            else
            {
                // A primitive is stored as its JSON text, so the string "on" becomes "\"on\"" with
                // the quotes, and the number 3 becomes "3".
                msg_data.addProperty("v",data.get("v").toString());
            }
            msg_data.addProperty("meetingId",meetingId);
            msg_data.addProperty("appid",appId);
            msg_data.addProperty("by",sender);
            msg_data.addProperty("PAt",0);
            msg_data.addProperty("Ver", "1.11.0.6");
            message.addProperty("Data", msg_data.toString());
            if (listener != null)
            {
                listener.onSend(message);
            }
            // The message is sent before the local copy changes; the lock covers only the store
            // edit, and the listener runs after the lock is released.
            AMWSApiClient.getInstance().dataLock.lock();
            JsonObject bucket = getDataBucket(group);
            JsonObject entry = new JsonObject();
            if (data.get("v").isJsonObject())
            {
                entry.add("v",data.getAsJsonObject("v"));
            }
            else if (data.get("v").isJsonArray())
            {
                entry.add("v",data.getAsJsonArray("v"));
            }
            else
            {
                entry.addProperty("v",data.get("v").toString());
            }
            entry.addProperty("by",sender);
            // Holds the key's previous entry, or null when the key is new, and is passed to
            // onDataUpdated as the old value.
            JsonObject old = null;
            if (bucket.get("data").getAsJsonObject().has(key)){
                old = bucket.get("data").getAsJsonObject().getAsJsonObject(key);
            }
            bucket.get("data").getAsJsonObject().add(key,entry);
            AMWSApiClient.getInstance().dataLock.unlock();
            if (listener != null)
            {
                listener.onDataUpdated(msg_data,old);
            }
        }
    }
    public final void handleDelete(JsonObject data)
    {
        // Requires "g" and "k"; the delete is sent and applied even when the key does not exist
        // locally.
        if (data.has("g") && data.has("k") )
        {
            String group = data.get("g").getAsString();
            String key = data.get("k").getAsString();
            JsonObject message = new JsonObject();
            message.addProperty("Channel","ot/data");
            message.addProperty("From","client."+AMLocalData.getInstance().deviceId());
            message.addProperty("To","");
            message.addProperty("At",System.currentTimeMillis());
            message.addProperty("PAt",0);
            message.addProperty("Ver", "1.11.0.6");
            JsonObject msg_data = new JsonObject();
            msg_data.addProperty("op","del");
            msg_data.addProperty("g",group);
            msg_data.addProperty("k",key);
            msg_data.addProperty("meetingId",meetingId);
            msg_data.addProperty("appid",appId);
            msg_data.addProperty("by",sender);
            msg_data.addProperty("PAt",0);
            msg_data.addProperty("Ver", "1.11.0.6");
            message.addProperty("Data", msg_data.toString());
            if (listener != null)
            {
                listener.onSend(message);
            }
            AMWSApiClient.getInstance().dataLock.lock();
            // getDataBucket creates the group if it is absent, so deleting from an unknown group
            // leaves an empty bucket behind.
            JsonObject bucket = getDataBucket(group);

            JsonObject bucketData = bucket.get("data").getAsJsonObject();
            if (bucketData.has(key))
            {
                bucketData.remove(key);
            }
            AMWSApiClient.getInstance().dataLock.unlock();
            if (listener != null)
            {
                // A local delete always reports null as the old value, even when an entry was
                // removed.
                listener.onDataUpdated(msg_data,null);
            }

        }
    }

    /**
     * Returns the group's bucket and creates {"data": {}, "opt": []} on first use; the callers
     * here hold dataLock while they call it and use the result.
     */
    public final JsonObject getDataBucket(String group)
    {
        if (!data.has(group))
        {
            JsonObject bucket = new JsonObject();
            bucket.add("data",new JsonObject());
            bucket.add("opt",new JsonArray());
            data.add(group,bucket);
        }
        return data.getAsJsonObject(group);
    }
    /**
     * Expects msg.Data to be an object with a "datavalue" object, unlike outgoing messages, whose
     * Data is a string.
     */
    public final void handleInit(JsonObject msg)
    {

        JsonObject data = msg.getAsJsonObject("Data").getAsJsonObject("datavalue");
        // Starts at -1, so a reply without errcode counts as a failure; only an explicit 0 applies
        // the init data.
        int errcode = -1;
        if (data.has("errcode"))
        {
            errcode = data.get("errcode").getAsInt();
        }

        if (errcode == 0)
        {
            if (data.has("meetingId"))
            {
                meetingId = data.get("meetingId").getAsString();
            }
            AMWSApiClient.getInstance().dataLock.lock();
            // Replaces the store wholesale rather than merging, and keeps the init object itself,
            // so later edits change that same object.
            this.data = data.getAsJsonObject("initData");
            AMWSApiClient.getInstance().dataLock.unlock();
        }
        // Also called on failure with the raw datavalue, so listeners must check errcode
        // themselves.
        if (listener != null)
        {
            listener.onInitialized(data);
        }
    }
    public final void handleRemoteData(JsonObject msg)
    {
        if (msg.has("Data"))
        {
            // Incoming Data is read as an object and must carry "g"; the lock is taken before the
            // bucket is looked up or created.
            JsonObject msg_data = msg.getAsJsonObject("Data");
            AMWSApiClient.getInstance().dataLock.lock();
            // Starts as an empty object, not null, so the listener gets {} when the key was new or
            // the op is unknown or absent.
            JsonObject old = new JsonObject();
            try
            {
                String group = msg_data.get("g").getAsString();
                JsonObject bucket = getDataBucket(group);
                if (msg_data.has("op"))
                {

                    if (msg_data.get("op").getAsString().equals("put"))
                    {
                        String by = msg_data.get("by").getAsString();
                        // handlePut has already applied this sender's own change, so returning
                        // skips both the store edit and the listener; the finally below releases
                        // the lock.
                        if (by.equals(sender))
                        {
                            return;
                        }
                        String key = msg_data.get("k").getAsString();
                        JsonObject entry = new JsonObject();
                        if (msg_data.get("v").isJsonObject())
                        {
                            entry.add("v",msg_data.getAsJsonObject("v"));
                        }
                        else if (msg_data.get("v").isJsonArray())
                        {
                            entry.add("v",msg_data.getAsJsonArray("v"));
                        }
                        else
                        {
                            // Uses getAsString, so a remote string "on" is stored as on, with no added
                            // quotes.
                            entry.addProperty("v",msg_data.get("v").getAsString());
                        }
                        entry.addProperty("by",by);
                        if (bucket.getAsJsonObject("data").has(key)){
                            old = bucket.getAsJsonObject("data").getAsJsonObject(key);
                        }
                        bucket.getAsJsonObject("data").add(key,entry);
                    }
                    else if (msg_data.has("op") && msg_data.get("op").getAsString().equals("del"))
                    {
                        String by = msg_data.get("by").getAsString();
                        if (by.equals(sender))
                        {
                            return;
                        }
                        String key = msg_data.get("k").getAsString();
                        if (bucket.getAsJsonObject("data").has(key)){
                            old = bucket.getAsJsonObject("data").getAsJsonObject(key);
                            // The removed entry becomes the old value given to the listener; if the
                            // key is missing, old stays empty.
                            bucket.getAsJsonObject("data").remove(key);
                        }
                    }

                }
            }
            finally
            {
                // Also reached when a malformed message throws, so the store is never left locked.
                AMWSApiClient.getInstance().dataLock.unlock();
            }
            // Reached for put, del and unknown ops alike; an unknown op still creates the group's
            // bucket and notifies the listener.
            if (listener != null)
            {
                listener.onDataUpdated(msg_data,old);
            }
        }
    }
}
