/*
 * Gson model of the content response: an update flag, an error code, lists of files,
 * notifications, local files, scenes, HDMI inputs and preload URLs, plus the group id and name.
 * Fields are mapped by their serialized names. Every list starts as an empty ArrayList, so a
 * response that lacks a key leaves an empty list rather than null, while an explicit JSON null
 * replaces it with null. Each setter assigns the field, and each with-method assigns it and
 * returns this for chaining.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

public class AnySignData {
    /**
     * With no initializer this is false unless the response sets it.
     */
    @SerializedName("need_update")
    @Expose
    private boolean needUpdate;
    /**
     * Stays 0 when the response omits the key.
     */
    @SerializedName("error_code")
    @Expose
    private int errorCode = 0;
    @SerializedName("files")
    @Expose
    private ArrayList<File> files = new ArrayList<>();
    @SerializedName("notifications")
    @Expose
    private ArrayList<Notification> notifications = new ArrayList<>();
    @SerializedName("localFiles")
    @Expose
    private ArrayList<LocalFile> localFiles = new ArrayList<>();
    @SerializedName("scenes")
    @Expose
    private ArrayList<Scene> scenes = new ArrayList<>();
    @SerializedName("hdmiINs")
    @Expose
    private ArrayList<HdmiIN> hdmiINs = new ArrayList<>();
    /**
     * Boxed, so a missing group stays null and can be told apart from id 0.
     */
    @SerializedName("group_id")
    @Expose
    private Integer group_id = null;
    @SerializedName("group_name")
    @Expose
    private String group_name = null;
    @SerializedName("preloadUrls")
    @Expose
    private ArrayList<String> preloadUrls = new ArrayList<>();

    /**
     * No serialized name and no accessor, unlike the other fields; callers read and write it
     * directly.
     */
    public String errorString = null;

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public AnySignData withNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public AnySignData withErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public ArrayList<File> getFiles() {
        return files;
    }

    /**
     * Stores the reference as given. getFilesHashMap needs it to be non-null.
     */
    public void setFiles(ArrayList<File> files) {
        this.files = files;
    }

    public AnySignData withFiles(ArrayList<File> files) {
        this.files = files;
        return this;
    }

    public ArrayList<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
    }

    public AnySignData withNotifications(ArrayList<Notification> notifications) {
        this.notifications = notifications;
        return this;
    }

    public ArrayList<LocalFile> getLocalFiles() {
        return localFiles;
    }

    public void setLocalFiles(ArrayList<LocalFile> localFiles) {
        this.localFiles = localFiles;
    }

    public AnySignData withLocalfiles(ArrayList<LocalFile> localfiles) {
        this.localFiles = localfiles;
        return this;
    }

    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    public void setScenes(ArrayList<Scene> scenes) {
        this.scenes = scenes;
    }

    public AnySignData withScenes(ArrayList<Scene> scenes) {
        this.scenes = scenes;
        return this;
    }

    public ArrayList<HdmiIN> getHdmiINs() {
        return hdmiINs;
    }

    public void setHdmiINs(ArrayList<HdmiIN> hdmiINs) {
        this.hdmiINs = hdmiINs;
    }

    public AnySignData withHdmiINs(ArrayList<HdmiIN> hdmiINs) {
        this.hdmiINs = hdmiINs;
        return this;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    /**
     * Returns true at the first notification whose needShow is above 0. It returns false for an
     * empty list or when every value is 0 or less. For example, needShow values [0, 2] return true
     * at the second entry.
     */
    public boolean isNeedNotify(){
        ArrayList<Notification> notifications = getNotifications();
        if(notifications.isEmpty()){
            return false;
        }else{
            for(Notification object: notifications){
                if(object.getNeedShow() > 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keys each file by its URL. When two files share a URL, the later one in the list replaces
     * the earlier: files with URLs "a", "b", "a" give a two-entry map holding the last "a". The
     * map is sized to the list so it does not grow while being filled.
     */
    public HashMap<String, File> getFilesHashMap(){
        HashMap<String, File> tmp = new HashMap<>(files.size());
        for(File file: files){
            tmp.put(file.getUrl(), file);
        }
        return tmp;
    }

    public ArrayList<String> getPreloadUrls() {
        return preloadUrls;
    }

    public void setPreloadUrls(ArrayList<String> preloadUrls) {
        this.preloadUrls = preloadUrls;
    }
}
