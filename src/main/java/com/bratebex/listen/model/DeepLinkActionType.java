/*
 * Deep-link actions, each carrying a fixed int code from 0 to 14 in declaration order. getValue
 * gives a constant's code and fromInt maps a code back to its constant, returning null for any
 * code outside that range, so callers must check for null.
 */
package com.bratebex.listen.model;

public enum DeepLinkActionType {

    HOME(0),
    SHOWS(1),
    QUEUE(2),
    SETTINGS(3),
    LISTEN_AGAIN(4),
    BOX_SET(5),
    PODCAST(6),
    RADIO(7),
    STATION_CODE(8),
    WEB(9),
    LOGIN(10),
    NONE(11),
    BRAND(12),
    STATIONS(13),
    PREMIUM(14);
    private final int value;

    DeepLinkActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The switch repeats the codes given to the constructors, so a new constant needs a case here
     * as well. Example: fromInt(12) returns BRAND; fromInt(15) falls through to null.
     */
    public static DeepLinkActionType fromInt(int i) {
        switch (i) {
            case 0:
                return DeepLinkActionType.HOME;
            case 1:
                return DeepLinkActionType.SHOWS;
            case 2:
                return DeepLinkActionType.QUEUE;
            case 3:
                return DeepLinkActionType.SETTINGS;
            case 4:
                return DeepLinkActionType.LISTEN_AGAIN;
            case 5:
                return DeepLinkActionType.BOX_SET;
            case 6:
                return DeepLinkActionType.PODCAST;
            case 7:
                return DeepLinkActionType.RADIO;
            case 8:
                return DeepLinkActionType.STATION_CODE;
            case 9:
                return DeepLinkActionType.WEB;
            case 10:
                return DeepLinkActionType.LOGIN;
            case 11:
                return DeepLinkActionType.NONE;
            case 12:
                return DeepLinkActionType.BRAND;
            case 13:
                return DeepLinkActionType.STATIONS;
            case 14:
                return DeepLinkActionType.PREMIUM;
        }
        return null;
    }
}
