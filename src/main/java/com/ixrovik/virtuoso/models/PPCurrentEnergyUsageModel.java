/*
 * Carries current and accumulated energy usage figures, each stored as a string that starts null,
 * so callers must null-check and parse them before any arithmetic.
 */
package com.ixrovik.virtuoso.models;

public class PPCurrentEnergyUsageModel {
    public String	sAmountPerHour      = null;
    public String	sWatts              = null;
    public String	sCurrentRate        = null;
    public String	sLastUpdateDate     = null;
    public String	sAmount             = null;
    public String	sKwh                = null;
    public String	sAmountYTD          = null;
    public String	sKwhYTD             = null;
    public String	sAmountDTD          = null;
    public String	sKwhDTD             = null;
}
