package com.ixrovik.virtuoso.models.userinformations;

/**
 * Description of PPUserInformationLocationTimezoneModel.
 * 
 * Represents a timezone model, containing the timezone's id, offset, should apply dst, and name.
 */
public class PPUserInformationLocationTimezoneModel {

    /** The timezone id. */
    private String sId = null;

    /** The timezone offset. */
    private int nOffset = 0;

    /** The timezone dst, specifies if the dst should be applied. */
    private boolean bDst = false;

    /** The timezone name. */
    private String sName = null;

    /**
     * Gets the id which is only a string.
     *
     * @return the id
     */
    public String getId() { return this.sId; }

    /**
     * Sets the id which is only a string.
     *
     * @param sId the new id
     */
    public void setId(String sId) { this.sId = sId; }

    /**
     * Gets the offset, and integer value.
     *
     * @return the offset
     */
    public int getOffset() { return this.nOffset; }

    /**
     * Sets the offset, and integer value.
     *
     * @param nOffset the new offset
     */
    public void setOffset(int nOffset) { this.nOffset = nOffset; }

    /**
     * Gets the dst, should dst be applied.
     *
     * @return the dst
     */
    public boolean getDst() { return this.bDst; }

    /**
     * Sets the dst, should dst be applied.
     *
     * @param bDst the new dst
     */
    public void setDst(boolean bDst) { this.bDst = bDst; }

    /**
     * Gets the name, which is only a string.
     *
     * @return the name
     */
    public String getName() { return this.sName; }

    /**
     * Sets the name, which is only a string.
     *
     * @param sName the new name
     */
    public void setName(String sName) { this.sName = sName; }

}
