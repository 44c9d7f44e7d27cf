/*
 * Lists numbered status codes, each with a description and a mutable extra text, and maps a number
 * back to its constant through statusOf.
 */
package com.quadatra.voice.lib.contants;

public enum Status {
    Statu1(1, "config complete"),

    Statu2(2, "had inited"),

    Statu3(3, "登出请求"),

    Statu4(4, "登出请求响应"),

    Statu5(5, "心跳请求"),

    Statu6(6, "心跳请求响应"),

    Statu7(7, "查询房间人数请求"),
    
    Statu8(8, "查询房间人数请求响应"),

    Statu9(9, "发送消息请求");


    /**
     * The setters change the single enum constant, so a change is seen by every user of that
     * constant across the program.
     */
    private int status;

    private String statusInfo;

    private String extra;

    Status(int status, String statusInfo) {
        this.status = status;
        this.statusInfo = statusInfo;
        this.extra = "";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Does a linear search over values(), comparing against the current status numbers. It returns
     * null when nothing matches. If setStatus has made several constants share a number, the first
     * in declaration order wins.
     */
    public static Status statusOf(int status){
        for (Status enums : Status.values()){
            if (enums.getStatus() == status){
                return  enums;
            }
        }
        return null;
    }
}
