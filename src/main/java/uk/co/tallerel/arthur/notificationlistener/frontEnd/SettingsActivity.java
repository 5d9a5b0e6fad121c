/*
 * Sets up a pager whose adapter builds the three pages by position, titles them from PAGE_TITLES
 * and keeps all of them alive, and passes time-picker results to the quiet-hours page. The static
 * getRegisteredApp turns a package name into a list row with the installed label and icon.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments.Section1Fragment;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments.Section2Fragment;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.fragments.Section3Fragment;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.helpers.RegisteredApp;

/**
 * The launcher: three settings pages (repeat reminder, apps to watch, quiet hours) in a pager.
 */
public class SettingsActivity extends FragmentActivity
        implements Section3Fragment.TimePickerFragment.OnTimeSelectedListener {
    /** Unlocks more than one watched app and quiet hours; false in this app. */
    public static boolean proVersion = false;

    /**
     * The order fixes the positions: getCount and getPageTitle follow this array and getItem must
     * match it, so a new page needs both.
     */
    private static final int[] PAGE_TITLES = {R.string.section1Title, R.string.section2Title,
            R.string.section3Title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // All pages stay alive, so the two settings pages are paused and saved together
        pager.setOffscreenPageLimit(PAGE_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The adapter calls this only for a position that has no fragment yet; every
                // position past 1 falls to the quiet-hours page.
                switch (position) {
                    case 0:
                        return Section1Fragment.newInstance();
                    case 1:
                        return Section2Fragment.newInstance();
                    default:
                        return Section3Fragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });
    }

    @Override
    public void onTimeSelected(int targetEditTextViewId, String timeString) {
        // Looks the page up among the manager's live fragments; with no Section3Fragment present
        // the picked time is dropped.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Section3Fragment) {
                // Any id other than the start field is taken as the end field.
                if (targetEditTextViewId == R.id.txtStartQuiescence) {
                    ((Section3Fragment) fragment).setQuiescenceStartTimeText(timeString);
                } else {
                    ((Section3Fragment) fragment).setQuiescenceEndTimeText(timeString);
                }
            }
        }
    }

    /**
     * The installed app's label and icon with the given notification text; null when the package
     * is not installed.
     */
    public static RegisteredApp getRegisteredApp(Context context, String packageName,
                                                 String notifText, boolean registered) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 ask for no extra metadata; an uninstalled package throws, and the row comes
            // back null instead.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return new RegisteredApp(packageName, packageManager.getApplicationLabel(info),
                    packageManager.getApplicationIcon(info), notifText, registered);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
