/*
 * Holds one message item of a notification as a plain bean that fastjson fills and writes through
 * its getters and setters; NotificationContent stores lists of these as JSON text in its messages
 * column and reads them back with JSON.parseArray. Apart from the status, every field is a string
 * named like its JSON property, and each stays null when the JSON lacks it.
 */
package com.telmera.firebase;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One item of a push notification: an app or a page offered, with its picture, text and the
 * advertiser's click, postback and display URLs. Its status follows the offer: 10 shown,
 * 11 clicked, 12 dismissed, 13 installed, 15 launched, 16 uninstalled.
 */
public class Message {
    private String id;
    private String pic;
    private String msg;
    private String appName;
    private String appPackage;
    private String appVersion;
    private String appSize;
    private String deeplink;
    private String downloadConfigure;
    private String downClick;
    private String downPostback;
    private String downDisplay;
    private String openConfigure;
    private String openClick;
    private String openPostback;
    private String openDisplay;
    /**
     * Stays 0 when the JSON has no status_code, a value outside the listed status codes.
     */
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppSize() {
        return appSize;
    }

    public void setAppSize(String appSize) {
        this.appSize = appSize;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public String getDownloadConfigure() {
        return downloadConfigure;
    }

    public void setDownloadConfigure(String downloadConfigure) {
        this.downloadConfigure = downloadConfigure;
    }

    public String getDownClick() {
        return downClick;
    }

    public void setDownClick(String downClick) {
        this.downClick = downClick;
    }

    public String getDownPostback() {
        return downPostback;
    }

    public void setDownPostback(String downPostback) {
        this.downPostback = downPostback;
    }

    public String getDownDisplay() {
        return downDisplay;
    }

    public void setDownDisplay(String downDisplay) {
        this.downDisplay = downDisplay;
    }

    public String getOpenConfigure() {
        return openConfigure;
    }

    public void setOpenConfigure(String openConfigure) {
        this.openConfigure = openConfigure;
    }

    public String getOpenClick() {
        return openClick;
    }

    public void setOpenClick(String openClick) {
        this.openClick = openClick;
    }

    public String getOpenPostback() {
        return openPostback;
    }

    public void setOpenPostback(String openPostback) {
        this.openPostback = openPostback;
    }

    public String getOpenDisplay() {
        return openDisplay;
    }

    public void setOpenDisplay(String openDisplay) {
        this.openDisplay = openDisplay;
    }

    /**
     * The getter and setter have different names, so by bean naming they would stand for two
     * properties, statusCode and status; both annotations bind them to the one key status_code, so
     * a message written to JSON reads back with the same status.
     */
    @JSONField(name = "status_code")
    public int getStatusCode() {
        return status;
    }

    /**
     * Must keep the same name as the getter's annotation, or the status written by getStatusCode
     * is not read back here.
     */
    @JSONField(name = "status_code")
    public void setStatus(int status) {
        this.status = status;
    }
}
