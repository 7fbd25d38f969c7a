/*
 * Chat operations for the current meeting, split into commands and notifications. Commands send
 * text, delete or resend a message by its id, or return all messages. Notifications reach each
 * InMeetingChatListener registered through addListener as add, update and delete events carrying
 * an AMChatMessageInfo. The commands return nothing, so a caller learns the outcome of a send or
 * resend only through onUpdateChatMessage or by calling getAllChatMessage again. The message id is
 * the only link between a command and the listener's message objects.
 */
package com.evdedex.meeting.agroameetinglibrary;

import callback.CallbackListener;

import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import java.util.List;

public interface IInMeetingChatController {

    /**
     * 添加 IInMeetingChatListener监听器对象
     *
     * @param listener IInMeetingChatListener监听器对象
     */
    void addListener(IInMeetingChatController.InMeetingChatListener listener);

    /**
     * 移除 IInMeetingChatListener监听器对象
     *
     * @param listener IInMeetingChatListener监听器对象
     */
    void removeListener(IInMeetingChatController.InMeetingChatListener listener);

    /**
     * 发送文本消息
     *
     * @param chatContent 文本消息
     */
    void sendTextMessage(String chatContent);

    /**
     * 删除消息
     *
     * @param messageId 消息id
     */
    void deleteMessage(String messageId);

    /**
     * 重新发送消息
     *
     * @param messageId 消息id
     */
    void resendMessage(String messageId);

    /**
     * 获取所有的聊天消息
     *
     * @return 所有的聊天消息
     */
    List<AMChatMessageInfo> getAllChatMessage();

    /**
     * 会议中聊天消息相关的监听器
     */
    interface InMeetingChatListener extends CallbackListener {
        /**
         * 增加聊天消息
         *
         * @param messageInfo 聊天消息
         */
        void onAddChatMessage(AMChatMessageInfo messageInfo);

        /**
         * 更新聊天消息（发送中，发送成功，发送失败）
         *
         * @param messageInfo 聊天消息
         */
        void onUpdateChatMessage(AMChatMessageInfo messageInfo);

        /**
         * 删除聊天消息
         *
         * @param messageInfo 聊天消息
         */
        void onDeleteChatMessage(AMChatMessageInfo messageInfo);
    }
}
