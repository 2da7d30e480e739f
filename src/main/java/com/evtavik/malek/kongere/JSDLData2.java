package com.evtavik.malek.kongere;

/**
 * Result of a file download: the row's item, the status and the saved file name.
 */
public class JSDLData2 {
    public shopitem item;
    public int rcode;
    public String body;
}
