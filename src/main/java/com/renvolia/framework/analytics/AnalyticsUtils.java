package com.renvolia.framework.analytics;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Device facts sent along with analytics and registration calls.
 */
public class AnalyticsUtils {

    /**
     * The network operator's name, or "" when there is none (no SIM, tablet).
     */
    public static String getCarrierName(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getNetworkOperatorName() == null) return "";
        return tm.getNetworkOperatorName();
    }
}
