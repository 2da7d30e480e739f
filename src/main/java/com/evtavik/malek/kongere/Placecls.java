/*
 * Holds one place record as twelve public String fields with no behaviour, so every field stays
 * null until a caller assigns it.
 */
package com.evtavik.malek.kongere;

public class Placecls {
    public String fax;
    public String number;
    public String name;
    public String omomi;
    public String kargahaghamosafer;
    public String karghahkhanomhamsafar;
    public String kargahaghahamsafar;
    public String kargahkhanommosafer;
    public String moshaveragha;
    public String moshaverkhanom;
    public String address;
    public String city;
}
