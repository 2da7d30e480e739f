package com.evtavik.malek.kongere;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import java.util.HashMap;

/**
 * What a download task needs: the row's button (its tag holds the item), the request maps and the
 * row's position.
 */
public class filedownload {
    public CircularProgressButton btn;
    public HashMap<String, String> needdata;
    public HashMap<String, String> params;
    public HashMap<String, String> headers;
    public int pos;
}
