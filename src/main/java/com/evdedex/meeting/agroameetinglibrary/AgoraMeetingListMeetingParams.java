/*
 * Filters and paging of /meeting/list. Dates of 0 or below are not sent.
 */
package com.evdedex.meeting.agroameetinglibrary;

/**
 * 会议列表的查询参数
 */
public class AgoraMeetingListMeetingParams {
    /**
     * 开始日期（毫秒）
     */
    private long startDate;
    /**
     * 结束日期（毫秒）
     */
    private long endDate;
    /**
     * 是否预约会议
     */
    private boolean isScheduled;
    /**
     * 会议类型
     */
    private String type;
    /**
     * 会议状态
     */
    private String status;
    /**
     * 页码，从1开始
     */
    private int pageNum = 1;
    /**
     * 每页条数
     */
    private int pageSize = 20;

    /**
     * Defaults to 0, which leaves the date out of the query.
     */
    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    /**
     * Accessor pair for the field isScheduled, named isScheduled/setScheduled.
     */
    public boolean isScheduled() {
        return isScheduled;
    }

    public void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Defaults to 1, the first page. The setter does not check the value, so 0 or a negative
     * number is passed on as is.
     */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Defaults to 20 rows per page, and is likewise not checked.
     */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
