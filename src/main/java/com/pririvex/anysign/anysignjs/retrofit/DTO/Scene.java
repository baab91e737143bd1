/*
 * Holds one scene record that Gson maps from JSON, including its HTML body, duration, order and
 * layout hints. Orientation and aspect ratio arrive as raw values. isVertical and isVerticalRatio
 * turn them into yes-or-no answers and fall back to false when the value is unset or unreadable.
 * The uri field has no @Expose and starts null, so within this class it is set only through
 * setUri. The id accessors use internalId, while withExternalId sets externalId.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Scene extends BaseElement {
    @SerializedName("order")
    @Expose
    private int order;
    @SerializedName("is_notification")
    @Expose
    private int isNotification;
    @SerializedName("is_debug")
    @Expose
    private boolean isDebug;
    @SerializedName("scene_id")
    @Expose
    private int scene_id;
    @SerializedName("duration")
    @Expose
    private int duration;
    @SerializedName("html")
    @Expose
    private String html;
    @SerializedName("time_update")
    @Expose
    private int timeUpdate;
    @SerializedName("audio")
    @Expose
    private int audio = 0;
    /**
     * Expected as width:height text and stays null unless the JSON supplies it.
     */
    @SerializedName("ratio")
    @Expose
    private String ratio = null;
    // -1 = not set, 1 = horizontal, 2 = vertical
    @SerializedName("orientation")
    @Expose
    private int orientation = -1;

    @SerializedName("resolution")
    @Expose
    private String resolution = null;


    private String uri = null;


    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Unboxes the Integer into the int field, so passing null throws NullPointerException.
     */
    public Scene withOrder(Integer order) {
        this.order = order;
        return this;
    }

    public Scene withInternalId(Integer id) {
        this.internalId = id;
        return this;
    }

    public Scene withExternalId(Integer id) {
        this.externalId = id;
        return this;
    }

    public int getId() {
        return internalId;
    }

    public void setId(int id) {
        this.internalId = id;
    }

    public Scene withId(int id) {
        this.internalId = id;
        return this;
    }

    public Scene withName(String name) {
        this.name= name;
        return this;
    }

    public int getIsNotification() {
        return isNotification;
    }

    public void setIsNotification(int isNotification) {
        this.isNotification = isNotification;
    }

    public Scene withIsNotification(int isNotification) {
        this.isNotification = isNotification;
        return this;
    }

    public int getTimeUpdate() {
        return timeUpdate;
    }

    public void setTimeUpdate(int timeUpdate) {
        this.timeUpdate = timeUpdate;
    }

    public Scene withTimeUpdate(int timeUpdate) {
        this.timeUpdate = timeUpdate;
        return this;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Scene withDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public boolean isIsDebug() {
        return isDebug;
    }

    public void setIsDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public Scene withIsDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public Scene withHtml(String html) {
        this.html = html;
        return this;
    }

    /**
     * Returns the scene_id JSON value, which is separate from the internalId returned by getId.
     */
    public int getScene_id() {
        return scene_id;
    }

    public void setScene_id(int scene_id) {
        this.scene_id = scene_id;
    }

    public int getAudio() {
        return audio;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }


    /**
     * Overwrites any value from JSON with 2 for true or 1 for false, so after this call
     * orientation is never -1.
     */
    public void setIsVertical(boolean isVertical) {
        this.orientation = isVertical ? 2 : 1;
    }

    /**
     * An unset orientation of -1 counts as not vertical. Otherwise any value above 1 counts as
     * vertical, so 2 gives true and 1 gives false.
     */
    public boolean isVertical() {
        if (this.orientation == -1) {
            return false;
        } else {
            return this.orientation > 1;
        }
    }

    /**
     * Splits ratio on colons and compares only the first two parts. 9:16 gives 9 < 16, so true,
     * and 16:9 gives false. A text with no colon has one part and gives false. A non-numeric part
     * makes parseInt throw, which is caught and gives false.
     */
    public boolean isVerticalRatio() {
        if (this.ratio == null) {
            return false;
        }

        String[] parts = this.ratio.split(":");
        if (parts.length < 2) {
            return false;
        }

        try {
            int widthPart = Integer.parseInt(parts[0]);
            int heightPart = Integer.parseInt(parts[1]);
            return widthPart < heightPart;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Scene id:" + getId() + ", name: " + getName() + ", duration:" + getDuration();
    }
}
