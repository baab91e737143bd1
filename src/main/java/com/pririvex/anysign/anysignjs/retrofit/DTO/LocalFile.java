/*
 * Holds one file record that Gson maps to and from JSON through the annotated fields. It also
 * carries two pieces of local state, exists and pathInData, which have no @Expose, so a Gson
 * instance that requires that annotation skips them. Each with method sets a field and returns the
 * same object, so calls can be chained. The InputUrl accessors read and write the same path field
 * as getPath and setPath.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LocalFile extends BaseElement {
    @SerializedName("time_update")
    @Expose
    private long timeUpdate;
    @SerializedName("dir")
    @Expose
    private String dir;
    @SerializedName("path")
    @Expose
    private String path;
    @SerializedName("local")
    @Expose
    private boolean local;
    @SerializedName("external")
    @Expose
    private boolean external;
    @SerializedName("user_media")
    @Expose
    private  boolean userMedia;
    /**
     * Starts false and changes only through setExists.
     */
    private boolean exists = false;

    private String pathInData = null;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public LocalFile withDir(String dir) {
        this.dir = dir;
        return this;
    }

    public String getInputUrl()
    {
        return path;
    }

    public void setInputUrl(String input)
    {
            path = input;
    }

    public LocalFile withInputUrl(String input)
    {
        path = input;
        return this;
    }

    public LocalFile withInternalId(Integer id) {
        this.internalId = id;
        return this;
    }

    public LocalFile withExternalId(Integer id) {
        this.externalId = id;
        return this;
    }

    /**
     * Reads the inherited externalId, so setId and withExternalId write the value this returns.
     */
    public int getId() {
        return externalId;
    }

    public void setId(int id) {
        this.externalId = id;
    }

    public LocalFile withName(String name) {
        this.name = name;
        return this;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTimeUpdate() {
        return timeUpdate;
    }

    /**
     * Takes an int and widens it into the long field, while withTimeUpdate accepts a full long.
     */
    public void setTimeUpdate(int timeUpdate) {
        this.timeUpdate = timeUpdate;
    }

    public LocalFile withTimeUpdate(long timeUpdate) {
        this.timeUpdate = timeUpdate;
        return this;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public String getPathInData() {
        return  pathInData;
    }

    public void setPathInData(String pathInData) {
        this.pathInData = pathInData;
    }
}
