/*
 * Parameters of a private Agora deployment, applied as the engine's local access point when
 * AgoraMeetingInitParams.isPrivateAgora is on.
 */
package com.evdedex.meeting.agroameetinglibrary;

import java.util.ArrayList;

/**
 * Agora私有化需要的参数
 */
public class AgoraMeetingInitAgoraParams {
    /**
     * 私有化接入点IP列表
     */
    private ArrayList<String> ipList;
    /**
     * 私有化接入点域名列表
     */
    private ArrayList<String> domainList;
    /**
     * 接入模式
     */
    private int mode;
    /**
     * 用于校验的域名
     */
    private String verifyDomainName;

    /**
     * Returns the list itself, not a copy, so changes the caller makes later show through.
     */
    public ArrayList<String> getIpList() {
        return ipList;
    }

    public void setIpList(ArrayList<String> ipList) {
        this.ipList = ipList;
    }

    public ArrayList<String> getDomainList() {
        return domainList;
    }

    public void setDomainList(ArrayList<String> domainList) {
        this.domainList = domainList;
    }

    /**
     * Passed on as set; no range is checked here.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Like the other fields, null until set.
     */
    public String getVerifyDomainName() {
        return verifyDomainName;
    }

    public void setVerifyDomainName(String verifyDomainName) {
        this.verifyDomainName = verifyDomainName;
    }
}
