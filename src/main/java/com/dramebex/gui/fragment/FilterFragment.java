/*
 * Edits the request filter options and the push-notification preference through three checkbox
 * rows. updateFilter loads two copies of the stored RequestFilter: oldFilter stays as loaded, and
 * newFilter receives every checkbox change, so a caller can compare them through the getters.
 * Tapping a row toggles its checkbox, and the checkbox's change listener is the only place that
 * writes the value. The two filter flags survive recreation through the saved state, while the
 * push option is written straight to Preferences.
 */
package com.dramebex.gui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dramebex.R;
import com.dramebex.http.request.RequestFilter;
import com.dramebex.util.Preferences;

public class FilterFragment extends Fragment {

    /**
     * Keys for the two filter flags in the saved instance state.
     */
    private static final String FILTER_ONLY_SPECIAL_AND_FEATURED =
            "RequestFilter.with_unlock_plus_featured";
    private static final String FILTER_SHOW_EXPIRED =
            "RequestFilter.show_expired";

    private View rootView = null;

    /**
     * Left as loaded for comparison; nothing in this class changes it after updateFilter.
     */
    private RequestFilter oldFilter = null;

    private RequestFilter newFilter = null;

    private CheckBox specialFeaturedSelectorCheckbox;
    private CheckBox showExpiredSelectorCheckbox;

    private CheckBox showPushNotificationsOptionCheckbox;

    private View specialFeaturedSelectorLayout;
    private View showExpiredSelectorLayout;

    private View showPushNotificationsOptionLayout;

    public FilterFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.filter_fragment, container, false);

        specialFeaturedSelectorLayout = rootView.findViewById(R.id.specialFeaturedSelectorLayout);
        specialFeaturedSelectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling fires the checkbox's change listener, so row and checkbox taps follow
                // one path.
                specialFeaturedSelectorCheckbox.toggle();
            }
        });
        specialFeaturedSelectorCheckbox = (CheckBox)rootView.findViewById(R.id.specialFeaturedSelectorCheckbox);
        specialFeaturedSelectorCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Writes into newFilter, so this listener needs newFilter assigned before any
                // setChecked call, which is why updateFilter loads it before touching the
                // checkboxes.
                newFilter.withUnlockPlusFeatured = specialFeaturedSelectorCheckbox
                        .isChecked();
            }
        });

        showExpiredSelectorLayout = rootView.findViewById(R.id.showExpiredSelectorLayout);
        showExpiredSelectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpiredSelectorCheckbox.toggle();
            }
        });
        showExpiredSelectorCheckbox = (CheckBox)rootView.findViewById(R.id.showExpiredSelectorCheckbox);
        showExpiredSelectorCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                newFilter.showExpired = showExpiredSelectorCheckbox
                        .isChecked();
            }
        });

        showPushNotificationsOptionLayout = rootView.findViewById(R.id.showPushNotificationsOptionLayout);
        showPushNotificationsOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPushNotificationsOptionCheckbox.toggle();
            }
        });
        showPushNotificationsOptionCheckbox = (CheckBox)rootView.findViewById(R.id.showPushNotificationsOptionCheckbox);
        showPushNotificationsOptionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking enables notifications at once; unchecking asks for confirmation when an
                // activity is available and disables them directly otherwise.
                if(showPushNotificationsOptionCheckbox.isChecked()) {
                    Preferences.setShowPushNotifications(true);
                } else if(getActivity()!=null){
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setIcon(R.drawable.ic_app)
                            .setTitle(R.string.drawer_options_show_push_notifications)
                            .setMessage(R.string.show_push_notifications_warning)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Cancelling, whether by the negative button or by dismissing
                                    // the dialog, restores the option and rechecks the box.
                                    Preferences.setShowPushNotifications(true);
                                    showPushNotificationsOptionCheckbox.setChecked(true);
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Routes the negative answer through onCancel so the
                                            // restore logic lives in one place.
                                            dialog.cancel();
                                        }
                                    }
                            )
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the positive answer turns notifications off.
                                            Preferences.setShowPushNotifications(false);
                                            dialog.dismiss();
                                        }
                                    }
                            )
                            .show();
                } else {
                    Preferences.setShowPushNotifications(false);
                }
            }
        });

        // Runs after all listeners are attached, so setting the initial checkbox states also
        // passes through them.
        updateFilter(savedInstanceState);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(newFilter!=null) {
            // The push option is not saved here because Preferences already stores it.
            outState.putBoolean(FILTER_ONLY_SPECIAL_AND_FEATURED, newFilter.withUnlockPlusFeatured);
            outState.putBoolean(FILTER_SHOW_EXPIRED, newFilter.showExpired);
        }
        super.onSaveInstanceState(outState);
    }

    public void updateFilter(Bundle savedInstanceState) {
        //load filters
        oldFilter = RequestFilter.load();
        newFilter = RequestFilter.load();

        //check saved
        if(savedInstanceState!=null) {
            // A missing key falls back to the value just loaded, so only flags present in the
            // saved state override the stored filter.
            newFilter.withUnlockPlusFeatured
                    = savedInstanceState.getBoolean(FILTER_ONLY_SPECIAL_AND_FEATURED,
                    newFilter.withUnlockPlusFeatured);
            newFilter.showExpired
                    = savedInstanceState.getBoolean(FILTER_SHOW_EXPIRED,
                    newFilter.showExpired);
        }

        //update view
        if(showPushNotificationsOptionCheckbox!=null)
            showPushNotificationsOptionCheckbox.setChecked(Preferences.showPushNotifications());

        if(specialFeaturedSelectorCheckbox!=null)
            specialFeaturedSelectorCheckbox.setChecked(newFilter.withUnlockPlusFeatured);
        if(showExpiredSelectorCheckbox!=null)
            showExpiredSelectorCheckbox.setChecked(newFilter.showExpired);
    }

    public RequestFilter getOldFilter() {
        return oldFilter;
    }

    public RequestFilter getNewFilter() {
        return newFilter;
    }
}
