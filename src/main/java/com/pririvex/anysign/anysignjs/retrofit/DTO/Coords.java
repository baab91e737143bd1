package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson element for the area of an HDMI input: position x, y and size w, h. Missing keys leave 0.
 */
public class Coords implements Serializable {
    @SerializedName("x")
    @Expose
    private int x;
    @SerializedName("y")
    @Expose
    private int y;
    @SerializedName("w")
    @Expose
    private int w;
    @SerializedName("h")
    @Expose
    private int h;

    public int getX() {
        return x;
    }

    public Coords withX(int x) {
        this.x = x;
        return this;
    }

    public int getY() {
        return y;
    }

    public Coords withY(int y) {
        this.y = y;
        return this;
    }

    public int getW() {
        return w;
    }

    public Coords withW(int w) {
        this.w = w;
        return this;
    }

    public int getH() {
        return h;
    }

    public Coords withH(int h) {
        this.h = h;
        return this;
    }
}
