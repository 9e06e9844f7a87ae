package com.ixrovik.virtuoso.models.rules;

import java.io.Serializable;

/**
 * A time window of a rule: the start and end (seconds after midnight), the days of the week (a
 * 7-bit mask, bit 0 Sunday) and whether the window includes or excludes that time.
 */
public class PPRuleCalendarModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean include;
    private Integer daysOfWeek;
    private Integer startTime;
    private Integer endTime;

    public boolean isInclude() {
        return include;
    }

    public void setInclude(boolean include) {
        this.include = include;
    }

    public Integer getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(Integer daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public void setStartTime(Integer startTime) {
        this.startTime = startTime;
    }

    public Integer getEndTime() {
        return endTime;
    }

    public void setEndTime(Integer endTime) {
        this.endTime = endTime;
    }
}
