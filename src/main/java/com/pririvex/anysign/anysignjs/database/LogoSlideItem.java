package com.pririvex.anysign.anysignjs.database;

/**
 * Marker for the logo row shown at position 0 of the sliding menu.
 */
public class LogoSlideItem implements SlideItem {
}
