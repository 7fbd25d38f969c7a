package com.evdedex.meeting.agroameetinglibrary;

/**
 * 提供给调用者 获取账户信息
 */
public interface IAccountService {

    /**
     * 获取账户名
     * @return 账户名
     */
    String getAccountName();

    /**
     * 获取当前用户的头像路径
     */
    String getAvatarImgUrl();
}
