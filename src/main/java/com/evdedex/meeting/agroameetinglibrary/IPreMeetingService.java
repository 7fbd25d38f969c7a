/*
 * Declares the asynchronous service for managing meetings ahead of joining them: create, update,
 * delete, cancel, look up one meeting, list meetings and search users. Each call reports back
 * through a one-method listener. The listener's first two arguments are always an error code and a
 * description, followed by any payload the operation yields, such as the new meeting's id and join
 * token, or the meeting as a JSON object.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.google.gson.JsonObject;

import java.util.List;

public interface IPreMeetingService {

    interface IPreMeetingServiceListener {
        void onReceive(int errorCode, String errorDes);
    }

    interface IPreMeetingServiceCreateMeetingListener {
        void onReceive(int errorCode, String errorDes, String meetingId, String channelId);
    }

    interface IPreMeetingServiceInfoMeetingListener {
        void onReceive(int errorCode, String errorDes, JsonObject meeting);
    }

    /**
     * Meetings arrive as a list of raw Gson JSON objects rather than as typed models.
     */
    interface IPreMeetingServiceListMeetingListener {
        void onReceive(int errorCode, String errorDes, List<JsonObject> meetings);
    }

    interface IPreMeetingServiceUserSearchListener {
        void onReceive(int errorCode, String errorDes, JsonObject users);
    }

    // 创建会议
    void createMeeting(AgoraMeetingCreateMeetingParams params, IPreMeetingServiceCreateMeetingListener listener);

    // 修改会议
    void updateMeeting(AgoraMeetingUpdateMeetingParams params, IPreMeetingServiceListener listener);

    // 删除会议
    void deleteMeeting(String meetingId, IPreMeetingServiceListener listener);

    // 取消会议
    void cancelMeeting(String meetingId, IPreMeetingServiceListener listener);

    // 会议信息
    void infoMeeting(String channelId, IPreMeetingServiceInfoMeetingListener listener);

    // 会议列表
    void listMeeting(AgoraMeetingListMeetingParams params, IPreMeetingServiceListMeetingListener listener);

    // 人员信息
    void userSearch(AgoraUserSearchParams params, IPreMeetingServiceUserSearchListener listener);
}
