package com.norrilor.serendipity.internal.cvcql.parser;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The notification of an action and when to show it: at an absolute time (calendar), on a journey,
 * or around one of the user's daily time windows (woo).
 */
public class CvcqlNotification implements Serializable {

    private static final long serialVersionUID = -8399620066458811043L;

    @SerializedName("calendar_action")
    public CvcqlCalendarAction calendarAction;

    @SerializedName("journey_action")
    public CvcqlJourneyAction journeyAction;

    @SerializedName("woo_action")
    public CvcqlWooAction wooAction;

    @SerializedName("payload")
    public CvcqlPayload payload;

    public boolean isCalendarAction() {
        return calendarAction != null;
    }

    public CvcqlCalendarAction getCalendarAction() {
        return calendarAction;
    }

    public boolean isJourneyAction() {
        return journeyAction != null;
    }

    public CvcqlJourneyAction getJourneyAction() {
        return journeyAction;
    }

    public boolean isWooAction() {
        return wooAction != null;
    }

    public CvcqlWooAction getWooAction() {
        return wooAction;
    }

    /**
     * Never null: an absent payload gives an empty one.
     */
    public CvcqlPayload getPayload() {
        return payload != null ? payload : new CvcqlPayload();
    }

    @Override
    public String toString() {
        return "CvcqlNotification{calendarAction=" + calendarAction + ", journeyAction=" + journeyAction
                + ", wooAction=" + wooAction + ", payload=" + payload + '}';
    }
}
