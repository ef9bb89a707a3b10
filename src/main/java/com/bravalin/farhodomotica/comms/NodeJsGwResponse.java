/*
 * Holds one gateway reply as Gson fills it from JSON, with id, ms, sn and rc taken from keys of
 * the same names. getResponseType classifies ms through NodeJsGwResponseMessage, and the handler
 * compares sn with the command it sent.
 */
package com.bravalin.farhodomotica.comms;

import com.google.gson.Gson;

public class NodeJsGwResponse {

    private String id;

    private String ms;

    private String sn;

    private String rc;

    public NodeJsGwResponse() { }

    public NodeJsGwResponse(String id, String ms, String sn) {
        this.id = id;
        this.ms = ms;
        this.sn = sn;
    }

    public NodeJsGwResponse(String id, String ms, String sn, String rc) {
        this.id = id;
        this.ms = ms;
        this.sn = sn;
        this.rc = rc;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getRc() {
        return rc;
    }

    public void setRc(String rc) {
        this.rc = rc;
    }

    /**
     * A missing ms yields UNKNOWN rather than an exception.
     */
    public NodeJsGwResponseMessage.Type getResponseType() {
        return NodeJsGwResponseMessage.getType(ms);
    }

    /**
     * Returns null when Gson throws on malformed text, which send treats as an incomplete reply
     * and keeps reading.
     */
    public static NodeJsGwResponse fromJson(String json) {
        try {
            return new Gson().fromJson(json, NodeJsGwResponse.class);
        } catch (Exception e) {
        }

        return null;
    }
}
