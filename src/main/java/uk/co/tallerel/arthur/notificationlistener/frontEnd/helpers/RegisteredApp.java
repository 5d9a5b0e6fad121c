package uk.co.tallerel.arthur.notificationlistener.frontEnd.helpers;

import android.graphics.drawable.Drawable;

/**
 * An installed app as a row of the apps-to-watch list: registered when it is in the store,
 * selected while its box is ticked.
 */
public class RegisteredApp {
    private final String packageName;
    private final CharSequence applicationName;
    private final Drawable appIcon;
    private final String additionalText;
    private final boolean registered;
    /**
     * The only mutable field, changed while the user ticks and unticks the row's box.
     */
    private boolean selected;

    public RegisteredApp(String packageName, CharSequence applicationName, Drawable appIcon,
                         String additionalText, boolean registered) {
        this.packageName = packageName;
        this.applicationName = applicationName;
        this.appIcon = appIcon;
        this.additionalText = additionalText;
        this.registered = registered;
        // A registered app starts ticked, so that saving the list keeps it
        this.selected = registered;
    }

    public String getPackageName() {
        return packageName;
    }

    public CharSequence getApplicationName() {
        return applicationName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAdditionalText() {
        return additionalText;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
