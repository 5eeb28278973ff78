/*
 * A plain data holder with a getter and a setter for each of four string fields. The fields use
 * snake_case names, and each stays null until it is set.
 */
package com.welmelix.widevinelibrary;

/**
 * The fields of a Welmelix token.
 */
public class WelmelixTokenInfo {
    private String drm_type;
    private String site_id;
    private String cid;
    private String token;

    public String getDrm_type() {
        return drm_type;
    }

    public void setDrm_type(String drm_type) {
        this.drm_type = drm_type;
    }

    public String getSite_id() {
        return site_id;
    }

    public void setSite_id(String site_id) {
        this.site_id = site_id;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
