package com.evtavik.malek.kongere;

/**
 * The screen that shows owned files, as owenedproductadapter calls it.
 */
public interface gallery {
    void clearList();

    void getproducts();

    void showdialog(String fn);

    void showdialogPDF(String fname);
}
