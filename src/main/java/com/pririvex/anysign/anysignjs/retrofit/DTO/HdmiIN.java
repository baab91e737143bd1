/*
 * Gson model of an HDMI input element: a time stamp, scene id, sekStart and sekEnd, frame number,
 * coordinates, camera id and an untyped userApp value. Beyond storage there is no logic: each
 * setter assigns its field, and each with-method assigns it and returns this for chaining.
 * Primitive fields the response omits stay 0, and object fields stay null.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HdmiIN extends BaseElement{
    @SerializedName("time_update")
    @Expose
    private int timeUpdate;
    @SerializedName("scene_id")
    @Expose
    private int sceneId;
    @SerializedName("sek_start")
    @Expose
    private int sekStart;
    @SerializedName("sek_end")
    @Expose
    private int sekEnd;
    /**
     * Declared as Object, so Gson fills it with whatever the JSON holds: a map for an object, a
     * list for an array, and a Double for any number.
     */
    @SerializedName("user_app")
    @Expose
    private Object userApp;
    @SerializedName("coords")
    @Expose
    private Coords coords;
    @SerializedName("frame_num")
    @Expose
    private int frameNum;

    @SerializedName("camera_id")
    @Expose
    private int cameraId;

    public int getTimeUpdate() {
        return timeUpdate;
    }

    public void setTimeUpdate(int timeUpdate) {
        this.timeUpdate = timeUpdate;
    }

    public HdmiIN withTimeUpdate(int timeUpdate) {
        this.timeUpdate = timeUpdate;
        return this;
    }

    /**
     * Assigns a boxed Integer into an int field, so null throws NullPointerException on unboxing,
     * as in withExternalId.
     */
    public HdmiIN withInternalId(Integer id) {
        this.internalId = id;
        return this;
    }

    public HdmiIN withExternalId(Integer id) {
        this.externalId = id;
        return this;
    }

    public HdmiIN withName(String name) {
        this.name = name;
        return this;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public HdmiIN withSceneId(int sceneId) {
        this.sceneId = sceneId;
        return this;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

    /**
     * Same assignment as setFrameNum, but returns this so calls can be chained.
     */
    public HdmiIN withFrameNum(int frame_num) {
        this.frameNum = frame_num;
        return this;
    }

    public int getSekStart() {
        return sekStart;
    }

    public void setSekStart(int sekStart) {
        this.sekStart = sekStart;
    }

    public HdmiIN withSekStart(int sekStart) {
        this.sekStart = sekStart;
        return this;
    }

    public int getSekEnd() {
        return sekEnd;
    }

    public void setSekEnd(int sekEnd) {
        this.sekEnd = sekEnd;
    }

    public HdmiIN withSekEnd(int sekEnd) {
        this.sekEnd = sekEnd;
        return this;
    }

    public Object getUserApp() {
        return userApp;
    }

    public void setUserApp(Object userApp) {
        this.userApp = userApp;
    }

    /**
     * Stores any object as given; nothing checks its type.
     */
    public HdmiIN withUserApp(Object userApp) {
        this.userApp = userApp;
        return this;
    }

    public Coords getCoords() {
        return coords;
    }

    public void setCoords(Coords coords) {
        this.coords = coords;
    }

    public HdmiIN withCoords(Coords coords) {
        this.coords = coords;
        return this;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public HdmiIN withCameraId(int cameraId) {
        this.cameraId = cameraId;
        return this;
    }
}
