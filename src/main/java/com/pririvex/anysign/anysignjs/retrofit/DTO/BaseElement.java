/*
 * Serializable base for server elements, holding an internal id, an external id, a name and a
 * local status that has no serialized name. Each subclass implements the abstract with-methods to
 * set a field and return its own type, so chained calls keep the concrete type.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class BaseElement implements Serializable {
    public enum TYPE_STATUS{DEFAULT, CHECKED}
    /**
     * Every element starts as DEFAULT until setmCurrentStatus changes it.
     */
    private TYPE_STATUS mCurrentStatus = TYPE_STATUS.DEFAULT;

    @SerializedName("internalId")
    @Expose
    protected int internalId = 0;
    @SerializedName("externalId")
    @Expose
    protected int externalId;
    @SerializedName("name")
    @Expose
    protected String name;

    public TYPE_STATUS getmCurrentStatus() {
        return mCurrentStatus;
    }

    public void setmCurrentStatus(TYPE_STATUS status) {
        this.mCurrentStatus = status;
    }

    public int getInternalId() {
        return internalId;
    }

    /**
     * The shown subclasses assign this boxed argument into an int field, so passing null throws
     * NullPointerException on unboxing.
     */
    public abstract BaseElement withInternalId(Integer id);

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public int getExternalId() {
        return externalId;
    }

    public abstract BaseElement withExternalId(Integer id);

    public void setExternalId(int externalId) {
        this.externalId = externalId;
    }

    public String getName() {
        return name;
    }

    public abstract BaseElement withName(String name);

    public void setName(String name) {
        this.name = name;
    }
}
