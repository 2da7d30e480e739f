/*
 * Plain record of one product whose public fields the adapters read directly; stts starts at -2
 * unless assigned.
 */
package com.evtavik.malek.kongere;

public class shopitem {
    public  int id ;
    public  int pid;
    public  String name ;
    public  int price;
    public  int ptype;
    public  String desc;
    public String code ;
    public  String fileadd;
    public  String ProductFileID;
    public int stts=-2 ;


    public  String laststs="" ;
    public  String pdate ;
    public String body;


}
