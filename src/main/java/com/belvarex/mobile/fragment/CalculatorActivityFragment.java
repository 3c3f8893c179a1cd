/*
 * Lets a signed-in member enter an activity name, a duration in minutes and an intensity, shows a
 * points value on a coin, and posts the activity to today's tracker. onCreateView wires the views
 * and listeners. The duration watcher and the intensity dialog each call flipCoin and then
 * updateUI, which refreshes the intensity label and the track button state. The shared state is
 * intensity_level and the view fields, which stay null until onCreateView runs. Tapping track
 * while online saves an ActivityItemEntry on a background task, refreshes the tracker data, then
 * opens the daily tracker and finishes the host activity.
 */
package com.belvarex.mobile.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratanex.ui.HideKeyboardListener;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.ProgressBackgroundTask;
import com.dratanex.util.StringUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.WWCalculator;
import com.belvarex.mobile.activity.WWDailyTracker;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.call.FoodServiceCall;
import com.belvarex.mobile.net.entry.ActivityItemEntry;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WeightUtil;
import com.belvarex.mobile.widget.PointsCoin;

import java.util.ArrayList;

/**
 * Calculate Activity of Calculator page
 */

public class CalculatorActivityFragment extends CalculatorFragment {

    /**
     * The name is stored under the "name" key, which onCreateView reads back; a null name leaves
     * nameText as the layout defines it.
     */
    public static CalculatorActivityFragment newInstance(String activityName) {
        Bundle bundle = new Bundle();
        bundle.putString("name", activityName);

        CalculatorActivityFragment customActivityFragment = new CalculatorActivityFragment();
        customActivityFragment.setArguments(bundle);

        return customActivityFragment;
    }

    private TextView durationText;
    private TextView intensityText;
    private TextView nameText;

    private Button trackButton;
    private PointsCoin pointsCoin;
    /**
     * Holds 1 for low, 2 for moderate or 3 for high; the dialog sets it and clearAll resets it to
     * 2.
     */
    int intensity_level = 2;//low=1,mod=2,high=3

    /**
     * onCreateView(...) function overridden here
     *
     * @param inflater           given object of LayoutInflater
     * @param container          object of ViewGroup
     * @param savedInstanceState given object of Bundle
     * @return given object of View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent and attachToRoot false, the container's layout params are not applied
        // to the inflated root.
        View view = inflater.inflate(R.layout.calculator_activity, null, false);
        pointsCoin = new PointsCoin((ViewGroup) view.findViewById(R.id.coinlayout));
        pointsCoin.update(0);

        durationText = (TextView) view.findViewById(R.id.durationtext);
        nameText = (TextView) view.findViewById(R.id.nametext);
        intensityText = (TextView) view.findViewById(R.id.intensitytext);
        trackButton = (Button) view.findViewById(R.id.trackerbutton);

        // getArguments() is dereferenced directly, so the fragment must be built through
        // newInstance or given arguments some other way.
        String name = getArguments().getString("name");
        if (name != null) {
            nameText.setText(name);
        }

        // With no member or a visitor state, the name row and track button are hidden, so the page
        // only shows points.
        if (WWApplication.getMemberUser() == null || WWApplication.getUserState().isVisitor()) {
            view.findViewById(R.id.nameRow).setVisibility(View.GONE);
            trackButton.setVisibility(View.GONE);
        }

        view.findViewById(R.id.trackerbutton).setOnClickListener(new View.OnClickListener() {
            /**
             * Adds the activity to today's tracker.
             * @param v
             */
            @Override
            public void onClick(final View v) {
                // When offline, the host is cast to WWCalculator to show the alert, so this
                // fragment must live in that activity.
                if (EnvUtil.hasConnectivity(getActivity())) {
                    new ArrayList<>();
                    // The button is enabled only with a non-empty duration, and the watcher caps
                    // it at 480. For example, 135 minutes gives tmphour 2 and tmpint 15, so the
                    // entry becomes "02:15:00". A value of 45 skips the split and gives
                    // "00:45:00".
                    int tmpint = Integer.parseInt(durationText.getText().toString());
                    int tmphour = 0;
                    if (tmpint >= 60) {
                        tmphour = tmpint / 60;//hours
                        tmpint = tmpint - (tmphour * 60);//mins
                    }
                    final ActivityItemEntry activityparams = new ActivityItemEntry();
                    // The trimmed user-typed name gets the activity-created label appended, and
                    // Omniture later receives that combined name.
                    activityparams.Name = nameText.getText().toString().trim() + " - " + getString(R.string.labelactivitycreated);
                    activityparams.Duration = String.format("%02d:%02d:00", tmphour, tmpint);
                    activityparams.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                    activityparams.Id = 0;
                    activityparams.IsExpress = "true";
                    activityparams.Dirty = "1";
                    activityparams.Intensity = "" + intensity_level;
                    // Points are sent as the text currently shown in the pointsText view, not
                    // recalculated here.
                    TextView wrkText = (TextView) getView().findViewById(R.id.pointsText);
                    activityparams.Points = (String) wrkText.getText();

                    // work() holds the network calls for the background task, and done() then
                    // handles navigation.
                    new ProgressBackgroundTask(getActivity()) {
                        public void work() throws Exception {
                            WWApplication.getInstanceWS().SetTrackerActivityEntry(activityparams);
                            //refresh
                            DateEntry paramsd = new DateEntry();
                            paramsd.Date = WWWebServices.getTodayTrackerDay().ApplicableDate;
                            // getCallingActivity() is non-null only when the host was started for
                            // a result. A caller whose short class name contains "Browse" selects
                            // the browse referrer, and any other case uses the tracker food
                            // details referrer.
                            if (getActivity().getCallingActivity() != null
                                    && getActivity().getCallingActivity().getShortClassName().contains("Browse")) {
                                paramsd.Referrer = "PMBrowseItemController";
                            } else {
                                paramsd.Referrer = "PMTrackerFoodDetailsController";
                            }
                            // The day and the light week are reloaded after the save, so the daily
                            // tracker opened in done() can show the new entry.
                            WWWebServices.GetTrackerDay(paramsd);
                            WWWebServices.GetLightTrackerWeek(paramsd);

                            // The last argument reports whether the device was offline at the
                            // moment of tracking.
                            WWApplication.getOmniture().trackAddActivityToTracker(activityparams.Name, Omniture.TrackedItemType.MEMBER_ACTIVITY,
                                    Omniture.PathTakenToTrack.CALCULATOR, !EnvUtil.hasConnectivity(getActivity()));

                            FoodServiceCall fsc = new FoodServiceCall(getActivity());
                            fsc.getFoodDetails(WWWebServices.getSaveMemberFoodId(), 1);
                            WWApplication.runFTSIndexer();
                        }

                        @Override
                        public void done() {
                            //open the daily tracker
                            Intent intent = new Intent(getActivity(), WWDailyTracker.class);
                            startActivity(intent);
                            // Finishing the host keeps Back from returning to the calculator after
                            // the entry is tracked.
                            getActivity().finish();
                        }
                    };
                } else {
                    ((WWCalculator) getActivity()).alert(R.string.noInternet);
                }
            }
        });
        durationText.addTextChangedListener(durationTextWatcher);
        // The chooser opens on a click and again whenever the field gains focus, so touch and
        // keyboard navigation both reach it.
        intensityText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showIntensityDialog();
            }
        });
        intensityText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showIntensityDialog();
                }
            }
        });
        nameText.addTextChangedListener(nameTextWatcher);
        nameText.setOnKeyListener(new HideKeyboardListener());
        TextView weight = (TextView) view.findViewById(R.id.weighttext);
        // The weight label is filled only for a member, using the calculated weight in localized
        // form.
        if (WWApplication.getMemberUser() != null) {
            weight.setText(WeightUtil.getLocalizedWeightString(WWApplication.getMemberUser().getCalculatedWeight(), true, false, true));
        }
        // Sets the initial intensity label and disables tracking until the name and duration are
        // filled.
        updateUI();

        return view;
    }

    /**
     * showIntensityDialog() function for User Intensity Level choice - Low, Moderate and High
     */
    private void showIntensityDialog() {
        // The keyboard is hidden first so it does not stay over the dialog.
        UIUtil.hideKeyboard(getView());
        DialogFragment df = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle saveInstanceState) {
                return new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.selectactivityintensity))
                        .setItems(new String[]{getString(R.string.low), getString(R.string.moderate), getString(R.string.high)}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the zero-based row index: Low 0 becomes 1, Moderate 1
                                // becomes 2 and High 2 becomes 3.
                                intensity_level = which + 1;
                                flipCoin();
                                updateUI();
                            }
                        })
                        .create();
            }
        };
        df.show(getFragmentManager(), "intensitySelection");
    }

    /**
     * TextWatcher object overridden here for listener to onChangeText of the duration of activity here.
     */
    private final TextWatcher durationTextWatcher = new TextWatcher() {
        /* Not used */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /* Not used */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Input is cut to three characters, and anything above 480 is replaced by 480. For
            // example, typing "5000" becomes "500" and then "480". Edits made here fire this
            // watcher again; the nested pass finds at most three digits no greater than 480 and
            // changes nothing more.
            if (s.length() >= 3) {
                s.delete(3, s.length());//DURATION CANNOT EXCEED 3 digits
                if (Integer.parseInt(s.toString()) > 480) {
                    //DURATION CANNOT EXCEED 480
                    s.clear();
                    s.insert(0, "480");
                }
            }
            // Every change to the duration recalculates the coin and rechecks whether tracking is
            // allowed.
            flipCoin();
            updateUI();
        }
    };

    /**
     * updateUI() has the code for Enable Add Activity Button working or not
     */
    @Override
    protected void  updateUI() {
        // Null checks let updateUI run before onCreateView has bound the views, for instance
        // through clearAll.
        if (intensityText != null) {
            intensityText.setText(getIntensityText());
        }
        if (trackButton != null) {
            trackButton.setEnabled(enableAddActivityButton());
        }
    }

    /**
     * getIntensityText() function has got the code for Intensity Level  - Low, Moderate and High
     *
     * @return Intensity level ResourceId
     */
    private int getIntensityText() {
        int resourceId;
        // Any value outside 1 to 3 is shown as moderate, which matches the default level.
        switch (intensity_level) {
            case 1:
                resourceId = R.string.low;
                break;
            case 2:
                resourceId = R.string.moderate;
                break;
            case 3:
                resourceId = R.string.high;
                break;
            default:
                resourceId = R.string.moderate;
        }
        return resourceId;
    }

    /**
     * calculateActivityPoints() is a function here with code for calculation of Activity Points
     *
     * @param intensityLevel given integer object of intensityLevel
     * @param weight         given double object of weight
     * @param duration       given float object of duration of activity
     * @return returns integer
     */
    public int calculateActivityPoints(int intensityLevel, double weight, float duration) {
        // The call passes weight, duration and intensity in a different order from this method's
        // parameters.
        return Utils.ActivityPointsV2(weight, duration, intensityLevel);
    }

    /**
     * clearAll() function clears all the data for duration, intensity level and name of activity here.
     */
    public void clearAll() {
        // Each view is checked for null because clearAll may be called before the view exists.
        if (pointsCoin != null) {
            pointsCoin.update(0);
        }

        if (durationText != null) {
            durationText.setText("");
        }

        if (nameText != null) {
            nameText.setText("");
        }
        // Intensity goes back to moderate, and the updateUI call below refreshes its label and the
        // button.
        intensity_level = 2;
        updateUI();
    }

    /**
     * setPoints() code for setting Points here
     */
    @Override
    protected void setPoints() {
        // An empty duration gives 0 points without touching the member. Otherwise the member user
        // must be non-null, and this uses getWeight rather than the calculated weight shown in the
        // label.
        String tmpstr = durationText.getText().toString();
        int activityPoints = (!StringUtil.isEmpty(tmpstr)) ? calculateActivityPoints(intensity_level, WWApplication.getMemberUser().getWeight(),
                parseFloat(tmpstr)) : 0;
        pointsCoin.update(activityPoints);
    }

    /**
     * enableAddActivityButton() function has the code for the Enable of Activity Addition Button here.
     *
     * @return returns a boolean data here.
     */
    public boolean enableAddActivityButton() {
        // The trimmed name needs at least three characters, so "ab " keeps the button disabled.
        if (nameText.getText().toString().trim().length() < 3) {
            return false;
        }

        // After updateUI has run, intensityText always holds a label, so the duration field is the
        // one that usually decides this check.
        return areFieldsCompleted(durationText, intensityText);
    }

    /**
     * areFieldsCompleted() function has the code for checking how sucessfully the fields have been completed here.
     *
     * @param fields given object of Textview.
     * @return returns a boolean data here.
     */
    public boolean areFieldsCompleted(TextView... fields) {
        // The loop returns false at the first field whose text is empty, and it returns true when
        // no fields are passed.
        for (TextView field : fields) {
            if (StringUtil.isEmpty(field.getText().toString())) {
                return false;
            }
        }
        return true;
    }
}
