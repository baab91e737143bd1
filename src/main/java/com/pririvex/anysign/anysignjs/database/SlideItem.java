package com.pririvex.anysign.anysignjs.database;

/**
 * Marker type, so logo and menu entries can share one adapter list.
 */
public interface SlideItem {
}
