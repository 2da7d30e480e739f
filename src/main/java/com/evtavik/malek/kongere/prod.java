/*
 * Public fields describing one product: name, type, id, code and price.
 */
package com.evtavik.malek.kongere;

public class prod {

    public  String name;
    public  int type;
    public  int pid;
    public  String code;
    public  int price;
}
