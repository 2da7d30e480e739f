/*
 * Pairs a string map with an ImageView in two public fields.
 */
package com.evtavik.malek.kongere;

import android.widget.ImageView;

import java.util.HashMap;

public class ImageStuff {
    public HashMap<String, String> dt;
    public ImageView im;
}
