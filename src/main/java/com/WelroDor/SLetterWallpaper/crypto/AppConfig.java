/*
 * Abstract serializable holder for display text, link URLs, the enabled, visible, locked and
 * premium flags, and an integer priority. Every field is public, and each setter just assigns one
 * field. The string fields start as null, the primitive flags as false and priority as zero;
 * priority has no setter.
 */
package com.WelroDor.SLetterWallpaper.crypto;

import java.io.Serializable;

public abstract class AppConfig implements Serializable {

    public String title;
    public String subtitle;
    public String thumbUrl;
    public String iconUrl;
    public String shareUrl;
    public String moreUrl;
    public String rateUrl;
    public String privacyUrl;
    public String contactUrl;

    /**
     * Boxed, unlike the other flags, so it stays null until setPremium runs; setPremium takes a
     * primitive and autoboxes it on assignment.
     */
    public Boolean premium;
    public boolean enabled;
    public boolean visible;
    public boolean locked;
    public int priority;



    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setRateUrl(String rateUrl) {
        this.rateUrl = rateUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

}
