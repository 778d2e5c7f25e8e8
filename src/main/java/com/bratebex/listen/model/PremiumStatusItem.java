package com.bratebex.listen.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user's premium subscription from premiumStatusForUser. state is "inactive",
 * "active", "trial" or "lapsed"; paymentSource and expiresAt are null when nothing was ever paid.
 */
public class PremiumStatusItem {
    @SerializedName("state")
    public String state;

    @SerializedName("payment_source")
    public String paymentSource;

    @SerializedName("expires_at")
    public String expiresAt;

    @SerializedName("is_trial")
    public boolean trial;

    /**
     * Active and trial subscriptions both unlock premium content.
     */
    public boolean isPremium() {
        return "active".equals(state) || "trial".equals(state);
    }

    public boolean isLapsed() {
        return "lapsed".equals(state);
    }

    public boolean isTrial() {
        return trial;
    }

    @Override
    public String toString() {
        return "PremiumStatusItem{" +
                "state='" + state + '\'' + ", paymentSource='" + paymentSource + '\'' +
                ", expiresAt='" + expiresAt + '\'' + ", trial=" + trial + '}';
    }
}
