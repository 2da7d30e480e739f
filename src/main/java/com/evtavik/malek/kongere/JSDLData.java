package com.evtavik.malek.kongere;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * One reply of the server. isok stays false until a reply came; type is the caller's label.
 */
public class JSDLData {
    public boolean isok = false;
    public String type;
    public int rcode;
    public String body;
    /**
     * Response header fields, by name as the server sent them.
     */
    public Map<String, List<String>> headers;

    /**
     * The named field when the body is a JSON object holding it, else the body itself.
     */
    public String getBody(String name) {
        try {
            JSONObject jo = new JSONObject(body);
            if (jo.has(name)) {
                return jo.getString(name);
            }
        } catch (Exception ex) {
            // not a JSON object: the body is the message
        }
        return body;
    }
}
