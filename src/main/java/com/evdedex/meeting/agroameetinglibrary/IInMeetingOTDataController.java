package com.evdedex.meeting.agroameetinglibrary;

import callback.CallbackListener;

import com.google.gson.JsonObject;

/**
 * 会议中获取相关数据的 接口定义
 */
public interface IInMeetingOTDataController {
    /**
     * 增加 IInMeetingOTDataControllerListener监听器对象
     *
     * @param listener IInMeetingOTDataControllerListener监听器对象
     */
    void addListener(IInMeetingOTDataController.IInMeetingOTDataControllerListener listener);

    /**
     * 移除 IInMeetingOTDataControllerListener监听器对象
     *
     * @param listener IInMeetingOTDataControllerListener监听器对象
     */
    void removeListener(IInMeetingOTDataController.IInMeetingOTDataControllerListener listener);

    /**
     * 发送消息
     * 发送key-value键值对消息到服务器
     *
     * @param key   唯一key
     * @param value 文本消息
     * @param table 分组
     */
    void put(String key, String value, String table);

    /**
     * 删除消息
     * 删除组中的内容
     *
     * @param table 组的名字
     * @param key   删除的key
     */
    void del(String table, String key);

    /**
     * 获取组的数据
     *
     * @param group 数据组名
     */
    JsonObject getGroup(String group);

    /**
     * 会议中数据消息相关的监听器
     */
    interface IInMeetingOTDataControllerListener extends CallbackListener {

        /**
         * 接受json消息
         */
        void onReceiveMessage(JsonObject jsonObject);
    }
}
