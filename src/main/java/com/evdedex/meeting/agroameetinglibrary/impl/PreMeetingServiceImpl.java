/*
 * Turns each pre-meeting operation into one HTTP POST. A JSON body is built from the arguments
 * plus the session token, which is read from AMLocalData at call time, and sent to a path under
 * HttpApiClient's apiUrl. Each post is paired with its own HttpApiListener adapter. The adapter,
 * not this class, turns the response code, message and JSON into the listener's arguments. The
 * class keeps no state of its own, so calls are independent and their order is set only by the
 * caller.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import network.HttpPoster;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingCreateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingListMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingUpdateMeetingParams;
import com.evdedex.meeting.agroameetinglibrary.AgoraUserSearchParams;
import com.evdedex.meeting.agroameetinglibrary.IPreMeetingService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiClient;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.HttpApiListener;
import com.evdedex.meeting.agroameetinglibrary.androidlib.api.JsonPairFactory;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class PreMeetingServiceImpl implements IPreMeetingService {
    @Override
    public void createMeeting(final AgoraMeetingCreateMeetingParams params,
                              final IPreMeetingServiceCreateMeetingListener listener) {
        // Gson serializes the fields of params into the body. params must be non-null, because a
        // null tree is not a JsonObject and the cast would fail.
        JsonObject body = (JsonObject) new Gson().toJsonTree(params);
        // The token is added after serialization, so the stored token replaces any token field the
        // params object produced.
        body.addProperty("token", AMLocalData.getInstance().getToken());

        HttpApiClient client = HttpApiClient.getInstance();
        HttpApiListener callback = new CreateMeetingCallback(listener);
        // apiUrl is read from the HttpApiClient singleton on each call, so whatever base address
        // it holds at that moment is used.
        HttpPoster.post(client.apiUrl + "/meeting/create", body, callback);
    }

    @Override
    public void updateMeeting(final AgoraMeetingUpdateMeetingParams params,
                              final IPreMeetingServiceListener listener) {
        // The body is built the same way as in createMeeting, but UpdateMeetingCallback reports
        // back only a code and message.
        JsonObject body = (JsonObject) new Gson().toJsonTree(params);
        body.addProperty("token", AMLocalData.getInstance().getToken());

        HttpApiClient client = HttpApiClient.getInstance();
        HttpApiListener callback = new UpdateMeetingCallback(listener);
        HttpPoster.post(client.apiUrl + "/meeting/update", body, callback);
    }

    @Override
    public void deleteMeeting(String meetingId, IPreMeetingServiceListener listener) {
        // The token is read once per call, so a token stored in AMLocalData after this line is not
        // used for this request.
        String token = AMLocalData.getInstance().getToken();
        HttpApiListener callback = new DeleteMeetingCallback(listener);

        String url = HttpApiClient.getInstance().apiUrl + "/meeting/delete";
        JsonObject body = JsonPairFactory.create("token", token, "meetingId", meetingId);
        HttpPoster.post(url, body, callback);
    }

    @Override
    public void cancelMeeting(String meetingId, IPreMeetingServiceListener listener) {
        String token = AMLocalData.getInstance().getToken();
        // CancelMeetingCallback passes only the code and message to the listener and ignores the
        // response JSON.
        HttpApiListener callback = new CancelMeetingCallback(listener);

        String url = HttpApiClient.getInstance().apiUrl + "/meeting/cancel";
        JsonObject body = JsonPairFactory.create("token", token, "meetingId", meetingId);
        HttpPoster.post(url, body, callback);
    }

    @Override
    public void infoMeeting(String channelId, IPreMeetingServiceInfoMeetingListener listener) {
        String token = AMLocalData.getInstance().getToken();
        HttpApiListener callback = new InfoMeetingCallback(listener);

        String url = HttpApiClient.getInstance().apiUrl + "/meeting/info";
        // The meeting is looked up by channelId rather than meetingId, and InfoMeetingCallback
        // extracts the returned data object.
        JsonObject body = JsonPairFactory.create("token", token, "channelId", channelId);
        HttpPoster.post(url, body, callback);
    }

    @Override
    public void listMeeting(AgoraMeetingListMeetingParams params,
                            IPreMeetingServiceListMeetingListener listener) {
        // Every filter except the two dates is always sent. A null type or status becomes JSON
        // null in the body, because Gson's addProperty stores a null string as JsonNull.
        String token = AMLocalData.getInstance().getToken();
        String uid = AMLocalData.getInstance().getUserId();

        long start = params.getStartDate();
        long end = params.getEndDate();
        boolean isScheduled = params.isScheduled();
        String type = params.getType();
        String status = params.getStatus();
        int pageNum = params.getPageNum();
        int pageSize = params.getPageSize();

        HttpApiListener callback = new ListMeetingCallback(listener);

        String url = HttpApiClient.getInstance().apiUrl + "/meeting/list";
        JsonObject body = JsonPairFactory.create("token", token, "userid", uid);
        body.addProperty("type", type);
        body.addProperty("status", status);
        body.addProperty("pageNum", pageNum);
        body.addProperty("pageSize", pageSize);
        body.addProperty("isScheduled", isScheduled);
        // The dates are optional: a value of 0 or below is left out. For example, startDate 0 with
        // endDate 5000 sends only endDate.
        if (start > 0) {
            body.addProperty("startDate", start);
        }
        if (end > 0) {
            body.addProperty("endDate", end);
        }

        HttpPoster.post(url, body, callback);
    }

    @Override
    public void userSearch(AgoraUserSearchParams params,
                           IPreMeetingServiceUserSearchListener listener) {
        String token = AMLocalData.getInstance().getToken();
        String searchText = params.searchText;
        int pageNum = params.pageNum;
        int pageSize = params.pageSize;

        HttpApiListener callback = new UserSearchCallback(listener);

        String url = HttpApiClient.getInstance().apiUrl + "/user/search";
        // pageNum and pageSize are sent as given, with no range check, and UserSearchCallback
        // hands back the raw response JSON.
        JsonObject body = JsonPairFactory.create("token", token, "searchText", searchText);
        body.addProperty("pageNum", pageNum);
        body.addProperty("pageSize", pageSize);

        HttpPoster.post(url, body, callback);
    }
}
