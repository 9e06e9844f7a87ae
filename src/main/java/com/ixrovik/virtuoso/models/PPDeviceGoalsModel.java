/*
 * Holds one device goal, with an integer id and usage count beside name, description and category
 * strings, all behind getter and setter pairs.
 */
package com.ixrovik.virtuoso.models;

public class PPDeviceGoalsModel {
    /**
     * Ints start at 0 and strings at null, so an unset goal reads as id 0 with no text.
     */
    private int nId                         = 0;
    private String sName                    = null;
    private String sDesc                    = null;
    private String sCategory                = null;
    private int nDeviceUsage                = 0;

    public void setId(int nId) {
        this.nId = nId;
    }

    public int getId() {
        return  this.nId;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getName() {
        return  this.sName;
    }

    public void setDesc(String sDesc) {
        this.sDesc = sDesc;
    }

    public String getDesc() {
        return  this.sDesc;
    }

    public void setCategory(String sCategory) {
        this.sCategory = sCategory;
    }

    public String getCategory() {
        return  this.sCategory;
    }

    public void setDeviceUsage(int nDeviceUsage) {
        this.nDeviceUsage = nDeviceUsage;
    }

    /**
     * Returns the count stored by setDeviceUsage.
     */
    public int getsDeviceUsage() {
        return  this.nDeviceUsage;
    }
}
