/*
 * Carries the content of a notification decoded from JSON: message, title, image, deep link and a
 * list of buttons. getNotificationType picks the layout from which of image and buttons are filled
 * in. getSerendipityNotificationButtons turns the stored buttons into the API's button objects.
 * Both read the same fields that the setters replace.
 */
package com.norrilor.serendipity.internal.cvcql.parser;

import app.sdk.core.internal.util.CollectionUtils;

import android.text.TextUtils;

import com.norrilor.serendipity.api.notification.SerendipityNotification;
import com.norrilor.serendipity.api.notification.SerendipityNotificationButton;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CvcqlPayload implements Serializable {

    private static final long serialVersionUID = 9107852175905001615L;

    @SerializedName("message")
    public String message;

    @SerializedName("title")
    public String title;

    /**
     * Starts as an empty string rather than null, so getNotificationType classes a payload with no
     * image as a text notification.
     */
    @SerializedName("image")
    public String imageUri = "";

    @SerializedName("deep_link")
    public String uri = "";

    /**
     * Starts as an empty list, so getSerendipityNotificationButtons yields an empty result when no
     * buttons were given.
     */
    @SerializedName("buttons")
    public List<CvcqlNotificationButton> buttons = new ArrayList<>();

    public List<CvcqlNotificationButton> getButtons() {
        return buttons;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Compute notification type based on populated fields in {@link CvcqlPayload} instance.
     *
     * @return the {@link SerendipityNotification.Type} associated with the cvcqlPayload instance.
     */
    public SerendipityNotification.Type getNotificationType() {
        // Image presence is checked first and button presence second, giving four outcomes. For
        // example, an image URI with two buttons gives IMAGE_BUTTON, the same image with an empty
        // button list gives IMAGE, and an empty image with one button gives TEXT_BUTTON.
        if (CollectionUtils.isNotEmpty(imageUri)) {
            if (CollectionUtils.isNotEmpty(buttons)) {
                return SerendipityNotification.Type.IMAGE_BUTTON;
            } else {
                return SerendipityNotification.Type.IMAGE;
            }
        } else {
            if (CollectionUtils.isNotEmpty(buttons)) {
                return SerendipityNotification.Type.TEXT_BUTTON;
            } else {
                return SerendipityNotification.Type.TEXT;
            }
        }
    }

    /**
     * Translate {@link CvcqlNotificationButton}s from {@link CvcqlPayload#getButtons()} to one
     * {@link SerendipityNotificationButton} object per element.
     *
     * @return a translated list of {@link SerendipityNotificationButton} associated with this CVCQL payload. An empty list
     * if there are none.
     */
    public List<SerendipityNotificationButton> getSerendipityNotificationButtons() {
        List<SerendipityNotificationButton> serendipityNotificationButtons = new ArrayList<>();
        // Each button keeps its position, text and URI. The result has exactly one entry per
        // stored button, and is an empty list when none are stored.
        for (CvcqlNotificationButton cvcqlButton : getButtons()) {
            SerendipityNotificationButton button = new SerendipityNotificationButton(cvcqlButton.getText(),
                    cvcqlButton.getUri());
            serendipityNotificationButtons.add(button);
        }
        return serendipityNotificationButtons;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public void setButtons(List<CvcqlNotificationButton> buttons) {
        this.buttons = buttons;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "CvcqlPayload{" +
                "message='" + message + '\'' +
                ", title='" + title + '\'' +
                ", imageUri='" + imageUri + '\'' +
                ", uri='" + uri + '\'' +
                ", buttons=" + TextUtils.join(",", buttons) +
                '}';
    }

}
