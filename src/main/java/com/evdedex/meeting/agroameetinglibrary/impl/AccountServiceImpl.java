/*
 * Answers account queries by reading the current user's id and avatar from the AMLocalData
 * singleton, so each result reflects what it holds at call time.
 */
package com.evdedex.meeting.agroameetinglibrary.impl;

import com.evdedex.meeting.agroameetinglibrary.IAccountService;
import com.evdedex.meeting.agroameetinglibrary.androidlib.data.AMLocalData;

public class AccountServiceImpl implements IAccountService {

    @Override
    public String getAccountName() {
        return AMLocalData.getInstance().getUserId();
    }

    @Override
    public String getAvatarImgUrl() {
        return AMLocalData.getInstance().getAvatar();
    }
}
