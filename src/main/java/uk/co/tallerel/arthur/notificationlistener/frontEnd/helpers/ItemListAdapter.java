/*
 * Binds a list of RegisteredApp items to rows that show an icon, a name with optional extra text
 * and a check box, and tints each row by whether the app is registered. Ticking a box writes the
 * item's selected flag. When SettingsActivity.proVersion is false, at most one item may be
 * selected: a second tick is undone and a toast is shown. getView writes each item's state into
 * the row, and the check box listener writes it back.
 */
package uk.co.tallerel.arthur.notificationlistener.frontEnd.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import uk.co.tallerel.arthur.notificationlistener.R;
import uk.co.tallerel.arthur.notificationlistener.frontEnd.SettingsActivity;

public class ItemListAdapter extends ArrayAdapter<RegisteredApp>
{
    private LayoutInflater li;
    /**
     * ARGB colours with low alpha. Index 0 tints unregistered rows and index 1 tints registered
     * ones.
     */
    private int[] colours = {0x09FF0000, 0x090000FF, 0x1200FF00};

    public ItemListAdapter(Context context, List<RegisteredApp> items) {
        // The layout resource is 0 because getView inflates its own row layout.
        super(context, 0, items);
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int myPos, View view, ViewGroup parent) {
        final RegisteredApp myItem = getItem(myPos);

        if (view == null) {
            // A new row is inflated only when the list view passes no recycled view to reuse.
            view = li.inflate(R.layout.lv_grid_registered_app, null);
        }

        // reuse views
        ImageView iv = (ImageView) view.findViewById(R.id.imageView);
        TextView tv = (TextView) view.findViewById(R.id.tv_appName);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
        // The listener is set before cb.setChecked further down. The check change caused by
        // binding then reaches this position, not the position the recycled view held before.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (SettingsActivity.proVersion) {
                    // This method is not only called when the check boxes are being ticked by the
                    // user. They change state when they are reused by the list view so
                    // onCheckChanged is also called then.
                    getItem(myPos).setSelected(isChecked);
                } else
                {
                    if (isChecked)
                    {
                        // check if another app is selected
                        boolean limitReached = false;
                        // Every other item is scanned, and the first one already selected stops
                        // the scan. For example, ticking item 3 while item 0 is selected sets
                        // limitReached.
                        for (int i = 0; i < getCount(); ++i)
                        {
                            if ((myPos != i) && getItem(i).isSelected())
                            {
                                limitReached = true;
                                break;
                            }
                        }
                        if (limitReached)
                        {
                            // another app is selected, reset the check box
                            getItem(myPos).setSelected(false);
                            // Unchecking here calls this listener again with isChecked false,
                            // which clears the flag once more.
                            cb.setChecked(false);
                            Toast.makeText(getContext(), R.string.notProVersion, Toast.LENGTH_LONG).show();
                        } else
                        {
                            // no app selected
                            getItem(myPos).setSelected(true);
                        }
                    } else
                    {
                        // tick box was unchecked
                        getItem(myPos).setSelected(false);
                    }
                }
            }
        });

        if (myItem != null) {
            if (iv != null) {
                iv.setImageDrawable(myItem.getAppIcon());
            }
            if (tv != null) {
                tv.setText(myItem.getApplicationName() + (myItem.getAdditionalText() == null ? "" : "\n\t" + myItem.getAdditionalText()));
            }
            if (cb != null) {
                cb.setChecked(myItem.isSelected());
            }
            // Registered rows get colours[1] and the rest get colours[0].
            if (myItem.isRegistered()) {
                view.setBackgroundColor(colours[1]);
            } else {
                view.setBackgroundColor(colours[0]);
            }
        }
        else {
            // A null item makes getView return null instead of a row.
            view = null;
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
