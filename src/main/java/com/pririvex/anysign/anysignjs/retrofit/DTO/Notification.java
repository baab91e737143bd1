/*
 * Holds one notification record that Gson maps between JSON keys such as scene_id, date_show and
 * owner_id and the annotated fields, with id and name inherited from BaseElement. Each of the
 * seven fields declared here has a getter, a setter and a with method that sets the field and
 * returns the same object, so a record can be built in one chained expression. The id accessors
 * work on internalId, while withExternalId is the only method here that sets externalId.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification extends BaseElement {

    @SerializedName("scene_id")
    @Expose
    private int sceneId;
    @SerializedName("group_id")
    @Expose
    private int groupId;
    /**
     * date_show and updated_at stay as raw strings, and no parsing happens in this class.
     */
    @SerializedName("date_show")
    @Expose
    private String dateShow;
    /**
     * time_show arrives as an int, separate from the date_show string.
     */
    @SerializedName("time_show")
    @Expose
    private int timeShow;
    @SerializedName("need_show")
    @Expose
    private int needShow;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("owner_id")
    @Expose
    private int ownerId;


    /**
     * Returns internalId, unlike LocalFile.getId, which returns externalId, so the two types do
     * not share one meaning of id.
     */
    public int getId() {
        return internalId;
    }

    public void setId(int id) {
        this.internalId = id;
    }

    /**
     * Has the same effect as withInternalId but takes a primitive int, so it cannot be passed
     * null.
     */
    public Notification withId(int id) {
        this.internalId = id;
        return this;
    }

    public Notification withInternalId(Integer id) {
        this.internalId = id;
        return this;
    }

    public Notification withExternalId(Integer id) {
        this.externalId = id;
        return this;
    }

    public Notification withName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name= name;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public Notification withSceneId(int sceneId) {
        this.sceneId = sceneId;
        return this;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public Notification withGroupId(int groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getDateShow() {
        return dateShow;
    }

    public void setDateShow(String dateShow) {
        this.dateShow = dateShow;
    }

    public Notification withDateShow(String dateShow) {
        this.dateShow = dateShow;
        return this;
    }

    public int getTimeShow() {
        return timeShow;
    }

    public void setTimeShow(int timeShow) {
        this.timeShow = timeShow;
    }

    public Notification withTimeShow(int timeShow) {
        this.timeShow = timeShow;
        return this;
    }

    public int getNeedShow() {
        return needShow;
    }

    public void setNeedShow(int needShow) {
        this.needShow = needShow;
    }

    public Notification withNeedShow(int needShow) {
        this.needShow = needShow;
        return this;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Notification withUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }


    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public Notification withOwnerId(int ownerId) {
        this.ownerId = ownerId;
        return this;
    }
}
