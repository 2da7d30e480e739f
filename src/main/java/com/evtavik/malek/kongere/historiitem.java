package com.evtavik.malek.kongere;

/**
 * One purchase in the history list.
 */
public class historiitem {
    public boolean ispayed;
    public String price;
    public String date;
    public String orderid;
}
