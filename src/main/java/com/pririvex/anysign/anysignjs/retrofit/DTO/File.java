/*
 * Server file entry whose identity is its URL: equals and urlIsEqual compare URLs, and hashCode
 * follows. The name is kept in basename, and the inherited name accessors and withName are
 * redirected to it. inputUrl is a local filesystem path used by existsInFS, deleteFromFS and
 * toString. isNewerThan compares timeUpdate against a previous entry to report whether this one
 * differs.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;

public class File extends BaseElement {
    /**
     * Has no serialized name; it holds the local path checked and deleted on disk.
     */
    private String inputUrl;

    @SerializedName("basename")
    @Expose
    private String basename;
    @SerializedName("external")
    @Expose
    private boolean external;
    @SerializedName("local")
    @Expose
    private boolean local;
    @SerializedName("user_media")
    @Expose
    private boolean userMedia;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("time_update")
    @Expose
    private long timeUpdate = 0;
    @SerializedName("size")
    @Expose
    private int size = 0;
    /**
     * Volatile, so a flag written on one thread is seen by reads on other threads.
     */
    public volatile boolean downloadError = false;

    public String getInputUrl() {
        return inputUrl;
    }

    public void setInputUrl(String inputUrl) {
        this.inputUrl = inputUrl;
    }

    public File withInternalId(Integer id) {
        this.internalId = id;
        return this;
    }

    public File withExternalId(Integer id) {
        this.externalId = id;
        return this;
    }

    /**
     * Writes basename, not the inherited name field, matching getName and setName below.
     */
    public File withName(String basename) {
        this.basename = basename;
        return this;
    }

    public String getName(){
        return this.basename;
    }

    public void setName(String name){
        this.basename = name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Compares with String.equals, so this entry's URL must be non-null.
     */
    public boolean urlIsEqual(File other){
        return (getUrl().equals(other.getUrl()));
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTimeUpdate() {
        return timeUpdate;
    }

    /**
     * Logs a warning with both values on a mismatch, for example "100 old: 120".
     */
    public boolean timeUpdateIsEqual(File other){
        boolean timeEqual = (getTimeUpdate() == other.getTimeUpdate());
        if(!timeEqual){
            Log.w("ANYSIGN_DLR", "timeUpdateIsEqual(false): " + getTimeUpdate() + " old: " + other.getTimeUpdate() + " - " + getUrl());
        }
        return timeEqual;
    }

    public void setTimeUpdate(long timeUpdate) {
        this.timeUpdate = timeUpdate;
    }

    public String getBasenameFixed(){
        return Misc.fixFileName(basename);
    }

    /**
     * getId and setId are aliases for internalId.
     */
    public int getId(){
        return internalId;
    }

    public void setId(int id){
        this.internalId = id;
    }

    /**
     * Returns false for a null or empty path without touching the disk.
     */
    public boolean existsInFS(){
        String url = getInputUrl();
        if(url != null && url.length() > 0) return new java.io.File(url).exists();
        return false;
    }

    /**
     * Returns false for a null or empty path; otherwise returns java.io.File.delete's result.
     */
    public boolean deleteFromFS(){
        String url = getInputUrl();
        if(url != null && !url.isEmpty()) return new java.io.File(url).delete();
        return false;
    }

    /**
     * Two files with the same URL are equal even when their ids or times differ. For null or a
     * non-File argument the identity check that follows is always false.
     */
    @Override
    public boolean equals(Object o) {
        if (null != o && o instanceof File) {
            File other = (File)o;
            return urlIsEqual(other);
        }
        return (o == this);
    }

    @Override
    public int hashCode() {
        // Equal files share a URL, so they share this hash.
        return java.util.Objects.hashCode(getUrl());
    }

    @Override
    public String toString() {
        String fileType;
        if(external){
            fileType = "external";
        }else if(local){
            fileType = "local";
        }else if(userMedia){
            fileType = "userMedia";
        }else{
            fileType = "unknown";
        }
        return ", intId: " + internalId + ", extId: " + externalId + ", type: " + fileType + ", inputUrl: " + inputUrl;
    }

    /**
     * Returns true when there is no previous entry or when timeUpdate differs in either direction,
     * so 100 against a previous 200 also returns true. The existence check is only logged and
     * never changes the result.
     */
    public boolean isNewerThan(File other){
        boolean is_new = (other == null);
        boolean is_newer = is_new || !timeUpdateIsEqual(other);
        boolean exists = existsInFS();
        if(is_new || is_newer) Log.d("ANYSIGN_DLR", "isNewerThan(" + (is_new || is_newer) + "):  is_new:" + is_new + " is_newer:" + is_newer + " exists:" + exists + " url:" + getUrl() + " inputUrl:" + getInputUrl());
        return is_new || is_newer;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
