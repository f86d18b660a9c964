/*
 * Turns the decoded config JSON handed to launchContent into an AppConfig, publishes it on the
 * config field, then shows the title and subtitle in a long toast. Every value is read with
 * apiClient.readString, which returns null for a missing key.
 */
package com.WelroDor.SLetterWallpaper;

import android.widget.Toast;

import com.WelroDor.SLetterWallpaper.crypto.AppConfig;
import com.WelroDor.SLetterWallpaper.crypto.SplashActivity;

/**
 * The app's start: the splash screen, which reads the decoded config into an AppConfig and shows
 * its title and subtitle.
 */
public class MainActivity extends SplashActivity {

    /**
     * Stays null until launchContent completes, and tests poll it to know that the config arrived.
     */
    public AppConfig config;

    @Override
    public void launchContent(String data, Boolean bkp) {
        AppConfig config = new AppConfig() {};
        config.setTitle(apiClient.readString(data, "title"));
        config.setSubtitle(apiClient.readString(data, "subtitle"));
        config.setThumbUrl(apiClient.readString(data, "thumbUrl"));
        config.setIconUrl(apiClient.readString(data, "iconUrl"));
        config.setShareUrl(apiClient.readString(data, "shareUrl"));
        config.setMoreUrl(apiClient.readString(data, "moreUrl"));
        config.setRateUrl(apiClient.readString(data, "rateUrl"));
        config.setPrivacyUrl(apiClient.readString(data, "privacyUrl"));
        config.setContactUrl(apiClient.readString(data, "contactUrl"));
        // Boolean.parseBoolean(null) is false, so a missing flag reads as false.
        config.setEnabled(Boolean.parseBoolean(apiClient.readString(data, "enabled")));
        config.setVisible(Boolean.parseBoolean(apiClient.readString(data, "visible")));
        config.setLocked(Boolean.parseBoolean(apiClient.readString(data, "locked")));
        // Set only when the key is present, so otherwise AppConfig keeps its own default.
        String premium = apiClient.readString(data, "premium");
        if (premium != null) {
            config.setPremium(Boolean.parseBoolean(premium));
        }
        String priority = apiClient.readString(data, "priority");
        if (priority != null) {
            // Integer.parseInt throws NumberFormatException on non-numeric text before the field
            // is assigned, so config stays null; for example "3" gives 3.
            config.priority = Integer.parseInt(priority);
        }
        this.config = config;
        Toast.makeText(this, config.title + "\n" + config.subtitle, Toast.LENGTH_LONG).show();
    }
}
