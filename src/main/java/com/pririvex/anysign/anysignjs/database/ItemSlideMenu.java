package com.pririvex.anysign.anysignjs.database;

/**
 * A menu row of the sliding menu: an icon resource and a title.
 */
public class ItemSlideMenu implements SlideItem {
    private final int imgId;
    private final String title;

    public ItemSlideMenu(int imgId, String title) {
        this.imgId = imgId;
        this.title = title;
    }

    public int getImgId() {
        return imgId;
    }

    public String getTitle() {
        return title;
    }
}
