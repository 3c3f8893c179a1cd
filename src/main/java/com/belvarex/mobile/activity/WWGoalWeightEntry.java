/*
 * Runs the screen where the member sets a goal weight, either by typing it or by taking a goal 10%
 * below the starting weight. onCreate works out a lower bound from the member's healthy BMI range
 * and an upper bound from the starting weight passed in the intent, both in the unit the member
 * edits. It then fills the labels and fields for the locale and unit, and attaches text watchers
 * that trim the entry and clamp it at the upper bound. Either button converts the goal to the unit
 * sent to the server, posts command 34 with the weight and then command 18 with a date, and keeps
 * the id of the second post. TaskHandler waits for a message carrying that id, writes the value
 * into the member's goal weight and shows a confirmation. onPause closes any dialog, marks the
 * pause so no confirmation appears, and finishes the activity.
 */
package com.belvarex.mobile.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratanex.util.EnvUtil;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.dialog.WWProgressDialog;
import com.belvarex.mobile.listener.LocaleDigitsKeyListener;
import com.belvarex.mobile.model.legacy.WWWeight;
import com.belvarex.mobile.net.WWCommand;
import com.belvarex.mobile.net.WWCommandResult;
import com.belvarex.mobile.net.WWWebServices;
import com.belvarex.mobile.net.entry.DateEntry;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;
import com.belvarex.mobile.util.Utils;
import com.belvarex.mobile.util.WeightUtil;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class WWGoalWeightEntry extends WWActivity {

    /**
     * BMIWeight holds the whole weight (stones in the UK stone mode, otherwise the full value).
     * BMIlbWeight holds the pound part and is looked up only in the UK branch of onCreate, so it
     * stays null elsewhere.
     */
    EditText BMIWeight, BMIlbWeight;
    /**
     * Id returned by postCommand for the date command. TaskHandler only acts on a message whose
     * "command" value equals it.
     */
    int SetGoalWeightCommand = 1;
    InputFilter[] filters;
    TextView textVw;
    /**
     * Both bounds are in the unit shown in the fields. The minimum comes from the healthy BMI
     * range. The maximum is the starting weight minus one, or the rounded current goal when no
     * positive starting weight is passed.
     */
    double minBMIWeight, maxBMIWeight;
    private Button updateButton, setTenButton;
    TaskHandler taskhandler;
    AlertDialog.Builder dialog;
    ProgressDialog lastDialog;
    /**
     * Decides whether the ten-percent button gets a listener or is hidden. It is read from the
     * intent in onCreate, with a default that depends on the locale.
     */
    boolean settenpercent = false;
    /**
     * Daily points target read when a goal is posted. -1 means no tracker week was available then,
     * so TaskHandler tries to read it again and adds it to the confirmation.
     */
    private int dailyPointsTarget;
    /**
     * Unit symbol read once when the activity object is built. Every unit branch compares it,
     * trimmed and case-insensitively, against "KG", "lb", "LBS" or "livres".
     */
    private final String unitUsing = WWApplication.getMemberUser().getWeightUnit().getSymbol();


    /**
     * Watcher for the main weight field in the UK and in every other locale except the
     * Netherlands, Sweden and Spain. It enables the update button, trims the text to a short
     * number, and replaces any value above maxBMIWeight with the maximum. Changes it makes to the
     * Editable call this method again, so each trim step is applied again to the shortened text.
     */
    private final TextWatcher maxBMITextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            try {
                // An empty field disables the update button, and no trimming or clamping is done.
                if (s.length() == 0)
                    updateButton.setEnabled(false);
                else {
                    // In the UK with unit "lb", the button is enabled only once the pound field
                    // also has text. Every other case enables it as soon as this field is
                    // non-empty.
                    if (LocaleUtil.isUk(WWGoalWeightEntry.this) && unitUsing.trim().equalsIgnoreCase("lb")) {
                        if (BMIlbWeight.getText().toString().length() > 0)
                            updateButton.setEnabled(true);

                    } else
                        updateButton.setEnabled(true);

                    // The separator is a comma if one is present, otherwise a dot. Without either,
                    // period is -1.
                    int period;
                    if (s.toString().contains(","))
                        period = s.toString().indexOf(",");
                    else
                        period = s.toString().indexOf(".");

                    // Trimming keeps at most one digit after the separator and at most five
                    // characters in total. For example, "72.456" is cut to "72.45", and the
                    // repeated call then cuts it to "72.4". A lone separator gets a leading zero,
                    // so "." becomes "0.".
                    int len = s.toString().trim().length();
                    if (period != -1) {
                        if (len <= 5) {
                            if (len > period + 2)
                                s.delete(period + 2, len);
                            else if (len == 1)
                                s.insert(0, "0");
                        }
                        else if (len > 5) {
                            s.delete(5, len);
                        }
                    }
                    else
                        if (s.length() > 3 )
                            s.delete(3, s.length());

                    // Commas become dots before parsing, so "72,4" is read as 72.4.
                    double enteredWeight = Utils.parseDouble(s.toString().replace(",", "."));
                    // Above the maximum, the field text is replaced by the maximum. The
                    // replacement runs the watcher again, where it is no longer above the limit.
                    if (enteredWeight > maxBMIWeight) {
                        if(LocaleUtil.isUk(WWGoalWeightEntry.this)) {
                            if (unitUsing.trim().equalsIgnoreCase("KG")) {
                                // In UK kilos the maximum is written as is, in String.valueOf form
                                // such as "79.0".
                                BMIWeight.setText(String.valueOf(maxBMIWeight));
                            } else {

                                // For stones, the maximum is split at its decimal point: 13.5 puts
                                // "13" in the stone field and the pounds in 0.5 st in the pound
                                // field; pounds that round to 14 carry one stone. When there is no
                                // point, the pound field is set to 0.
                                int index = String.valueOf(maxBMIWeight).indexOf(".");
                                if(index>0) {
                                    String value = String.valueOf(maxBMIWeight);
                                    String lbValue = String.valueOf(WeightUtil.roundWeight(WeightUtil.getPoundsRemainderFromStones(maxBMIWeight), true));
                                    boolean carry = lbValue.equals(String.valueOf(14));
                                    BMIWeight.setText(carry ? String.valueOf((int) maxBMIWeight + 1) : value.substring(0, index));
                                    BMIlbWeight.setText(carry ? "0" : lbValue);
                                }else {
                                    BMIWeight.setText(String.valueOf(maxBMIWeight));
                                    BMIlbWeight.setText("0");
                                }
                            }
                        }else if(LocaleUtil.getDecimalSeparator() == ',')
                        {
                            String weightValue = String.valueOf(maxBMIWeight).replace(".",",");
                            BMIWeight.setText(weightValue);
                        } else
                        BMIWeight.setText(String.valueOf(maxBMIWeight));
                    }
                }

            } catch (NumberFormatException e) {
                // On text that cannot be parsed, the last character is removed. That change runs
                // the watcher again on the shorter text.
                s.delete(s.length() - 1, s.length());
            }
        }
    };


    boolean fromPause = false;

    /**
     * Watcher for the main field in the Netherlands, Sweden and Spain. It trims like
     * maxBMITextWatcher, but looks for the locale's own decimal separator and always enables the
     * button for non-empty text.
     */
    private final TextWatcher maxBMITextWatcher1 = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            try {
                if (s.length() == 0)
                    updateButton.setEnabled(false);
                else {

                    updateButton.setEnabled(true);

                    int period;
                    // The separator searched for is the locale's, not whichever one was typed.
                    if (LocaleUtil.getDecimalSeparator() == ',')
                        period = s.toString().indexOf(",");
                    else
                        period = s.toString().indexOf(".");

                    // Same limits as the other watcher: one decimal digit, five characters with a
                    // separator, three without one.
                    int len = s.toString().trim().length();
                    if (period != -1) {
                        if (len <= 5) {
                            if (len > period + 2)
                                s.delete(period + 2, len);
                            else if (len == 1)
                                s.insert(0, "0");
                        }
                        else if (len > 5) {
                            s.delete(5, len);
                        }
                    }
                    else
                        if (s.length() > 3 )
                            s.delete(3, s.length());

                    String strVal;
                    if(LocaleUtil.isUk(WWGoalWeightEntry.this))
                    {
                        if (BMIlbWeight.getText().toString().length() > 0)
                            strVal = s.toString() + "." + BMIlbWeight.getText().toString();
                        else
                            strVal = s.toString();

                        Utils.parseDouble(strVal);
                    }

                    double enteredWeight;
                    // With a comma separator the value is re-read from BMIWeight, the field this
                    // watcher is attached to, and converted from comma to dot before parsing.
                    if (LocaleUtil.getDecimalSeparator() == ',') {
                        strVal = BMIWeight.getText().toString().replace(",", ".");
                        enteredWeight = Utils.parseDouble(strVal);
                    } else
                        enteredWeight = Utils.parseDouble(s.toString());

                    // Above the maximum, the UK branch splits the maximum's text at the dot into
                    // the two fields. Otherwise the field gets the maximum with its dot turned
                    // into a comma.
                    if (enteredWeight > maxBMIWeight) {
                        if(LocaleUtil.isUk(WWGoalWeightEntry.this)) {
                            int index = String.valueOf(maxBMIWeight).indexOf(".");
                            if(index>0) {
                                String value = String.valueOf(maxBMIWeight);
                                BMIWeight.setText(value.substring(0, index));
                                BMIlbWeight.setText(value.substring(index + 1));
                            }else {
                                BMIWeight.setText(String.valueOf(maxBMIWeight));
                                BMIlbWeight.setText("0");
                            }
                        }else BMIWeight.setText(String.valueOf(maxBMIWeight).replace(".",","));
                    }
                }

            } catch (NumberFormatException e) {
                s.delete(s.length() - 1, s.length() - 1);

            }
        }
    };

    /**
     * Watcher for the UK pound field. It caps the pounds below one stone, adds them, converted to
     * stones, to the stone field, and clamps the pair at maxBMIWeight.
     */
    private final TextWatcher maxBMIlbTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            try {
                if (s.length() == 0)
                    updateButton.setEnabled(false);
                else {
                    updateButton.setEnabled(true);
                    // enteredWeight stays 0 outside the UK, so the clamp below only takes effect there.
                    double enteredWeight = 0;

                    double fValue = Utils.parseDouble(s.toString());
                    // Fourteen pounds make a stone, so any value of 14 or more is replaced by
                    // "13.9". That replacement runs the watcher again.
                    if (fValue >= 14.0) {
                        BMIlbWeight.setText(String.valueOf(13.9f));
                    }
                    String strVal;
                    if(LocaleUtil.isUk(WWGoalWeightEntry.this)) {
                        // The pounds are converted to stones and added to the stone field, and the
                        // result is compared with maxBMIWeight.
                        double fVal = WeightUtil.convertToStones(fValue, WeightUtil.WeightType.POUNDS);
                        // The stone field plus the converted pounds form one decimal stone value.
                        // For example, stone field "12" and a conversion result of 0.5 give 12.5,
                        // which is then compared with the maximum.
                        if (BMIWeight.getText().toString().length() > 0) {
                            strVal = String.valueOf(Utils.parseDouble(BMIWeight.getText().toString()) + fVal);

                        }else
                            strVal = String.valueOf(fVal);

                        enteredWeight = Utils.parseDouble(strVal);
                    }
                    // The clamp splits the maximum in the same way as maxBMITextWatcher, including
                    // the carry into the next stone when the pounds round to 14.
                    if (enteredWeight > maxBMIWeight) {

                        int index = String.valueOf(maxBMIWeight).indexOf(".");
                        if(index>0) {
                            String value = String.valueOf(maxBMIWeight);
                            String lbValue = String.valueOf(WeightUtil.roundWeight(WeightUtil.getPoundsRemainderFromStones(maxBMIWeight), true));
                            boolean carry = lbValue.equals(String.valueOf(14));
                            BMIWeight.setText(carry ? String.valueOf((int) maxBMIWeight + 1) : value.substring(0, index));
                            if (carry)
                                lbValue = "0";
                            // The pound field is rewritten only when its text differs, because
                            // setting it runs this same watcher again.
                            if (!lbValue.equals(BMIlbWeight.getText().toString()))
                                BMIlbWeight.setText(lbValue);
                        }else {
                            BMIWeight.setText(String.valueOf(maxBMIWeight));
                            BMIlbWeight.setText("0");
                        }
                    }
                }

            } catch (NumberFormatException e) {
                // On text that cannot be parsed, the last character is removed, which runs the
                // watcher again on the shorter text.
                s.delete(s.length() - 1, s.length());

            }
        }
    };

    /**
     * Builds the screen in four steps: unit-dependent bounds, the two button listeners, labels and
     * initial field values, and input filters and watchers. The watchers are attached before the
     * initial text is set, so the initial goal passes through the same trimming and clamping.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goalweightentry);

        this.taskhandler = new TaskHandler();
        // This progress dialog's context is also used for every alert built on this screen.
        this.lastDialog = new WWProgressDialog(this);

        // In the UK, kilos hide the pound field and its label and take the healthy minimum as is.
        // Stones take that minimum converted from kilos to stones.
        if(LocaleUtil.isUk(this)) {
            BMIlbWeight = (EditText) findViewById(R.id.goalweightedit1);
            if (unitUsing.trim().equalsIgnoreCase("KG")) {
                BMIlbWeight.setVisibility(View.GONE);

                textVw = (TextView) findViewById(R.id.TextView02);
                textVw.setText("Kgs");
                textVw = (TextView) findViewById(R.id.TextView03);
                textVw.setVisibility(View.GONE);

                // for uk in kgs
                minBMIWeight = WWApplication.getMemberUser().getHealthyBMIRange().getMinWeight().getValue();

            } else {
                minBMIWeight = WeightUtil.convertToStones(WWApplication.getMemberUser().getHealthyBMIRange().getMinWeight().getValue(), WeightUtil.WeightType.KILOS);
            }
        }else if (LocaleUtil.isCanada(this))
        {
            if((unitUsing.trim().equalsIgnoreCase("LBS")) || (unitUsing.trim().equalsIgnoreCase("livres"))) {
                minBMIWeight = WWApplication.getMemberUser().getHealthyBMIRange().getMinWeight().getValue();
            }else {
                textVw = (TextView) findViewById(R.id.TextView02);
                String weightDis = LocaleUtil.isFrenchCanada(this) ? "Kg":"Kgs";
                textVw.setText(weightDis);

                minBMIWeight = WeightUtil.roundWeight(WeightUtil.convertToKilos(WWApplication.getMemberUser().getHealthyBMIRange().getMinWeight().getValue(), WeightUtil.WeightType.POUNDS));
            }
        }
        else
            minBMIWeight = WWApplication.getMemberUser().getHealthyBMIRange().getMinWeight().getValue();

        // The starting weight defaults to 500 when the extra is missing. A positive start makes
        // the maximum one unit below it, so a start of 80 allows goals up to 79. A start of zero
        // or less falls back to the rounded current goal.
        Intent intent = getIntent();
        double tmpfloat = intent.getDoubleExtra(this.getPackageName() + ".weight_start", 500);
        if (tmpfloat > 0)
                maxBMIWeight = tmpfloat - 1;
        else maxBMIWeight = WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue());


        // In the listed locales, a missing ten-percent extra enables the button. In all other
        // locales it stays disabled unless the extra is true.
        if(LocaleUtil.isFrance(this) || LocaleUtil.isAustralia(this) || LocaleUtil.isFrenchCanada(this) || LocaleUtil.isCanada(this) || LocaleUtil.isUk(this) || LocaleUtil.isNetherlands(this) || LocaleUtil.isSpain(this) || LocaleUtil.isSweden(this) || LocaleUtil.isFrenchBelgium(this) || LocaleUtil.isFlemishBelgium(this))
            settenpercent = intent.getBooleanExtra(this.getPackageName() + ".ten_percent_goal", true);
        else
            settenpercent = intent.getBooleanExtra(this.getPackageName() + ".ten_percent_goal", false);

        updateButton = (Button) findViewById(R.id.trackerbutton);
        // The update button validates the typed goal against the bounds, checks connectivity, then
        // posts the two commands and shows the progress dialog.
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Hides the soft keyboard before any dialog is shown.
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                double tempVar = minBMIWeight;

                String entered = BMIWeight.getText().toString().replace(",", ".");
                String enteredLB = "";

                // In UK stones, the pounds are converted to stones and only the digits after the
                // dot are appended to the stone text. For example, "12" with a conversion of 0.5
                // gives "12.5". An empty pound field or a lone "." counts as 0.
                if(LocaleUtil.isUk(v.getContext()) && !unitUsing.trim().equalsIgnoreCase("KG")) {
                    String entry = BMIlbWeight.getText().toString();
                    if(entry.equalsIgnoreCase(".") || entry.trim().equalsIgnoreCase("")) entry = "0";
                    enteredLB = String.valueOf(WeightUtil.convertToStones(Utils.parseDouble(entry), WeightUtil.WeightType.POUNDS));
                    int index = enteredLB.indexOf(".");
                    if(index>0) {
                        enteredLB = enteredLB.substring(index+1);
                    }
                    entered = entered + "." +enteredLB.trim();
                }

                // An empty entry does nothing.
                if(!StringUtil.isEmpty(entered))
                {
                    double enteredWeight = Utils.parseDouble(entered);

                    // A goal above the maximum gets the message that it is above the starting
                    // weight. A goal below the minimum gets the range dialog, with a title chosen
                    // by comparing against the minimum.
                    if (enteredWeight > maxBMIWeight) {

                        AlertDialog dlg = Globals.alertDialog(lastDialog.getContext(), "", getString(R.string.weightTrackerGoalGreaterThanStart));
                        dlg.show();
                    }
                    else if ((enteredWeight < minBMIWeight) || (enteredWeight > maxBMIWeight)) {
                        minBMIWeight = tempVar;
                        AlertDialog.Builder dialog = new AlertDialog.Builder(lastDialog.getContext());

                        if (enteredWeight < minBMIWeight) {
                            dialog.setTitle(getString(R.string.weightTrackerGoalTooSmall));
                        } else {
                            dialog.setTitle(getString(R.string.weightTrackerGoalWeightTooBig));
                        }

                        String tstr = getString(R.string.bmiWeightRangeMessage);



                        // The range message fills {val1} and {val2} with the minimum and maximum.
                        // UK uses localized weight strings. Other locales use rounded values, and
                        // Canadian kilogram units switch to the alternate message text.
                        if (LocaleUtil.isUk(v.getContext())) {
                            tstr = tstr.replace("{val1}", WeightUtil.getLocalizedWeightString(minBMIWeight, true, false, false));
                            tstr = tstr.replace("{val2}", WeightUtil.getLocalizedWeightString(maxBMIWeight, true, false, false));
                        }else
                        {
                            if(LocaleUtil.isCanada(v.getContext()))
                            {
                                if(LocaleUtil.isFrenchCanada(v.getContext()))
                                {
                                    if(!unitUsing.trim().equalsIgnoreCase("livres"))
                                        tstr = getString(R.string.bmiWeightRangeMessage1);
                                }else
                                    if(LocaleUtil.isCanada(v.getContext()))
                                    {
                                        if(!unitUsing.trim().equalsIgnoreCase("lbs"))
                                            tstr = getString(R.string.bmiWeightRangeMessage1);

                                    }
                            }

                            tstr = tstr.replace("{val1}", WeightUtil.roundWeight(minBMIWeight, true));
                            tstr = tstr.replace("{val2}", WeightUtil.roundWeight(maxBMIWeight, true));

                        }

                        dialog.setMessage(tstr);
                        dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        });
                        dialog.show();

                    } else if (!EnvUtil.hasConnectivity(v.getContext())) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(lastDialog.getContext());
                        dialog.setMessage(getString((R.string.noInternet)));
                        dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        dialog.setTitle("");
                        dialog.show();

                    } else {
                        // The points target is saved now; -1 tells TaskHandler it was not known at
                        // post time.
                        if (WWWebServices.getTodayTrackerWeek() != null)
                            dailyPointsTarget = WWWebServices.getTodayTrackerWeek().WeekHeader.PointsTarget.getValue();
                        else
                            dailyPointsTarget = -1;

                        WWCommandResult wrkCommandResult = new WWCommandResult();
                        wrkCommandResult.setDone(false);
                        // Command 34 carries the weight. It gets no handler, so only the later
                        // command 18 drives TaskHandler.
                        WWCommand wrkCommand = new WWCommand(34, wrkCommandResult);

                        WWWebServices.SetWeightEntry wparams = Objects.requireNonNull(WWApplication.getInstanceWS()).new SetWeightEntry();
                        String strval = BMIWeight.getText().toString();
                        strval = strval.replace(",", ".");

                        // The goal is converted to the unit sent to the server. UK stones go to
                        // kilos, UK kilos stay as typed. Canadian kilos go to pounds (by 2.2 in
                        // French Canada), and Canadian pounds stay as typed.
                        if(LocaleUtil.isUk(v.getContext()))
                        {
                            if(!unitUsing.trim().equalsIgnoreCase("KG")) {
                                String entry = BMIlbWeight.getText().toString();
                                if(entry.equalsIgnoreCase(".") || entry.trim().equalsIgnoreCase("")) entry = "0";
                                String strlbval = String.valueOf(WeightUtil.convertToStones(Utils.parseDouble(entry), WeightUtil.WeightType.POUNDS));
                                int index = strlbval.indexOf(".");
                                if(index>0) {
                                    // substring(index) keeps the dot, so "12" plus a conversion
                                    // text of "0.5" becomes "12.5" stones before the conversion to
                                    // kilos.
                                    strval = strval +strlbval.substring(index);
                                }

                                strval = String.valueOf(WeightUtil.convertToKilos(Utils.parseDouble(strval), WeightUtil.WeightType.STONES));
                            }
                        }else
                        if(LocaleUtil.isCanada(v.getContext()))
                        {
                            if(LocaleUtil.isFrenchCanada( v.getContext()))
                            {
                                if(!unitUsing.trim().equalsIgnoreCase("livres"))
                                    strval = String.valueOf(Float.parseFloat(String.valueOf(strval).replace(",",".")) * 2.2);
                                else
                                    strval = String.valueOf((double) Float.parseFloat(String.valueOf(strval).replace(",",".")));
                            }else
                            if(!unitUsing.trim().equalsIgnoreCase("LBS"))
                                strval = String.valueOf(WeightUtil.convertToPounds(Utils.parseDouble(strval),WeightUtil.WeightType.KILOS));

                        }else if(LocaleUtil.getDecimalSeparator()== ',')
                            strval = strval.replace(",",".");

                        // A value without a dot gets ".00" appended, so "72" is sent as "72.00".
                        // WholeValue and FractionalValue are sent as "0" in both cases.
                        if (strval.indexOf(".")== -1) {
                            wparams.Value = strval + ".00";
                            wparams.WholeValue = "0";
                            wparams.FractionalValue = "0";
                        } else {
                            wparams.Value = strval;
                            wparams.WholeValue = "0";
                            wparams.FractionalValue = "0";
                        }

                        wparams.Referrer = "PMTrackerController";

                        wrkCommand.setParams(wparams);
                        WWWebServices.postCommand(wrkCommand);

                        wrkCommandResult = new WWCommandResult();
                        wrkCommandResult.setDone(false);
                        wrkCommand = new WWCommand(18, wrkCommandResult);

                        // Command 18 carries a yyyy-MM-dd date. It uses today's tracker day,
                        // parsed and formatted again in the same pattern, when that day has a
                        // non-empty ApplicableDate, and the device's current date otherwise.
                        DateEntry params = new DateEntry();
                        if (WWWebServices.getTodayTrackerDay() != null
                                && !WWWebServices.getTodayTrackerDay().ApplicableDate.equals("")) {

                            ParsePosition pos = new ParsePosition(0);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            Date DisplayDate = formatter.parse(
                                    WWWebServices.getTodayTrackerDay().ApplicableDate, pos);


                            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                            String DisplayDateText = "" + (df1.format(DisplayDate));
                            params.Date = DisplayDateText;
                        } else {
                            Date DisplayDate = Calendar.getInstance().getTime();
                            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                            String DisplayDateText = "" + (df1.format(DisplayDate));
                            params.Date = DisplayDateText;
                        }

                        params.Referrer = "PMTrackerController";

                        wrkCommand.setParams(params);
                        wrkCommand.setHandler(taskhandler);

                        // Only this id is matched in TaskHandler, so the goal is stored and the
                        // progress dialog closed when command 18 reports back.
                        SetGoalWeightCommand = WWWebServices.postCommand(wrkCommand);

                        // The progress dialog stays up until TaskHandler cancels it or onPause
                        // closes it.
                        lastDialog.setMessage(getString(R.string.settinggoal));
                        lastDialog.show();

                    }
                }
            }
        });

        setTenButton = (Button) findViewById(R.id.settenbutton);
        // When the flag is off, the button gets no listener and is made invisible but still takes
        // its space in the layout.
        if (settenpercent) {
            setTenButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // Without connectivity only an alert is shown, and nothing is posted.
                    if (!EnvUtil.hasConnectivity(v.getContext())) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(lastDialog.getContext());
                        dialog.setMessage(getString((R.string.noInternet)));
                        dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        dialog.setTitle("");
                        dialog.show();

                    } else {

                        if (WWWebServices.getTodayTrackerWeek() != null)
                            dailyPointsTarget = WWWebServices.getTodayTrackerWeek().WeekHeader.PointsTarget.getValue();
                        else
                            dailyPointsTarget = -1;

                        WWCommandResult wrkCommandResult = new WWCommandResult();
                        wrkCommandResult.setDone(false);
                        WWCommand wrkCommand = new WWCommand(34, wrkCommandResult);

                        WWWebServices.SetWeightEntry wparams = Objects.requireNonNull(WWApplication.getInstanceWS()).new SetWeightEntry();

                        // Goal of 10% below the starting weight
                        double tenWeight = maxBMIWeight + 1;
                        // maxBMIWeight plus one gives back the starting weight when it came from
                        // the intent. For a start of 80 this gives 80 - 8 = 72.
                        double tenthWeight = tenWeight - tenWeight / 10;
                        String strval = String.valueOf(tenthWeight);

                        // Same unit conversion as the update button, except that UK stones convert
                        // the decimal stone value directly to kilos.
                        if(LocaleUtil.isUk(v.getContext()))
                        {
                            if(!unitUsing.trim().equalsIgnoreCase("KG")) {
                                strval = String.valueOf(WeightUtil.convertToKilos(Utils.parseDouble(strval), WeightUtil.WeightType.STONES));

                            }


                        }else if(LocaleUtil.isCanada(v.getContext()))
                        {
                            if(LocaleUtil.isFrenchCanada(v.getContext()))
                            {
                                if(!unitUsing.trim().equalsIgnoreCase("livres"))
                                    strval = String.valueOf(Float.parseFloat(strval.replace(",",".")) * 2.2);
                                else
                                    strval = String.valueOf((double) Float.parseFloat(strval.replace(",",".")));
                            }else
                            if(!unitUsing.trim().equalsIgnoreCase("LBS"))
                                strval = String.valueOf(WeightUtil.convertToPounds(Utils.parseDouble(strval),WeightUtil.WeightType.KILOS));

                        }

                        // A value without a dot gets ".00" appended, and the whole and fractional
                        // parts are sent as "0", as in the update button.
                        if (strval.indexOf(".")== -1) {
                            wparams.Value = strval  + ".00";
                            wparams.WholeValue = "0";
                            wparams.FractionalValue = "0";
                        } else {
                            wparams.Value = strval;
                            wparams.WholeValue = "0";
                            wparams.FractionalValue = "0";
                        }

                        // Show the new goal in the input fields
                        if(LocaleUtil.isUk(v.getContext())){
                            String kgShow = strval;

                            if (unitUsing.trim().equalsIgnoreCase("KG")) {
                                BMIWeight.setText(kgShow);
                            } else {
                                // In UK stones the field shows whole stones and the pound
                                // remainder rounded. Unlike other places on this screen, there is
                                // no carry when the remainder rounds to 14.
                                String stWeightVal = String.valueOf((int) tenthWeight);
                                String lbWeightVal = String.valueOf(WeightUtil.roundWeight(WeightUtil.getPoundsRemainderFromStones(tenthWeight), true));

                                BMIWeight.setText(stWeightVal);
                                BMIlbWeight.setText(lbWeightVal);
                            }
                        }else if(LocaleUtil.isCanada(v.getContext()))
                        {
                            // In Canada the sent value is converted back to the unit shown. French
                            // Canada divides by 2.2 and rounds with shortRound, writing the result
                            // with a comma.
                            if(LocaleUtil.isFrenchCanada(v.getContext()))
                            {
                                if(!unitUsing.trim().equalsIgnoreCase("livres"))
                                    strval = String.valueOf(Utils.shortRound((Float.parseFloat(strval.replace(",",".")) / 2.2))).replace(".",",");
                                else
                                    strval = String.valueOf(Utils.shortRound((double) Float.parseFloat(strval.replace(",",".")))).replace(".",",");
                            }else
                            if(!unitUsing.trim().equalsIgnoreCase("LBS"))
                                strval = String.valueOf(WeightUtil.roundWeight(WeightUtil.convertToKilos(Utils.parseDouble(strval),WeightUtil.WeightType.POUNDS), true));

                            BMIWeight.setText(strval);

                        }
                        else if(LocaleUtil.getDecimalSeparator() == ','){
                        // Locales with a comma separator show the goal with a comma instead of the
                        // dot.
                        strval = strval.replace(".",",");
                            BMIWeight.setText(strval);
                        }else
                        BMIWeight.setText(strval);

                        wparams.Referrer = "PMTrackerController";

                        wrkCommand.setParams(wparams);
                        WWWebServices.postCommand(wrkCommand);

                        wrkCommandResult = new WWCommandResult();
                        wrkCommandResult.setDone(false);
                        wrkCommand = new WWCommand(18, wrkCommandResult);

                        // Same date choice as the update button: the tracker day's ApplicableDate
                        // when present, otherwise today.
                        DateEntry params = new DateEntry();
                        if (WWWebServices.getTodayTrackerDay() != null
                                && !WWWebServices.getTodayTrackerDay().ApplicableDate.equals("")) {

                            ParsePosition pos = new ParsePosition(0);
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                            Date DisplayDate = formatter.parse(
                                    WWWebServices.getTodayTrackerDay().ApplicableDate, pos);


                            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                            String DisplayDateText = "" + (df1.format(DisplayDate));
                            params.Date = DisplayDateText;
                        } else {
                            Date DisplayDate = Calendar.getInstance().getTime();
                            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                            String DisplayDateText = "" + (df1.format(DisplayDate));
                            params.Date = DisplayDateText;
                        }

                        params.Referrer = "PMTrackerController";

                        wrkCommand.setParams(params);
                        wrkCommand.setHandler(taskhandler);

                        // Only this id is matched in TaskHandler.
                        SetGoalWeightCommand = WWWebServices.postCommand(wrkCommand);

                        lastDialog.setMessage(getResources().getString(R.string.settinggoal));
                        lastDialog.show();

                    }
                }
            });
        }
        else
            findViewById(R.id.settenbutton).setVisibility(View.INVISIBLE);


        TextView wrkText = (TextView) findViewById(R.id.currentgoaltext);
        String tmpstr = getString(R.string.currentgoalweight);


        if(LocaleUtil.isUk(this))
        {
            // The current goal label in the UK. Kilos use the alternate string with one {val}.
            // Stones fill {val} with whole stones and {val1} with pounds.
            String goalWeightValue = String.valueOf(WWApplication.getMemberUser().getGoalWeight().getValue());

            if (unitUsing.trim().equalsIgnoreCase("KG")) {

                tmpstr = getString(R.string.currentgoalweight1);
                tmpstr = tmpstr.replace("{val}", WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true));
                wrkText.setText(tmpstr);
            } else {

                // The pound remainder is rounded. If it rounds to 14, it becomes 0 and one is
                // added to the stone value, so a goal whose remainder rounds to 14 shows as the
                // next whole stone and 0 pounds.
                if (goalWeightValue.indexOf(".") > 0) {
                    String lbWeightVal = String.valueOf(WeightUtil.roundWeight(WeightUtil.getPoundsRemainderFromStones(Utils.parseDouble(goalWeightValue)), true));

                    if(lbWeightVal.equals(String.valueOf(14))) {
                        lbWeightVal = "0";
                        goalWeightValue = String.valueOf(Utils.parseDouble(goalWeightValue)+1.0);
                    }
                    // A pound text starting with a dot gets a leading zero, so ".5" shows as
                    // "0.5".
                    if(lbWeightVal.indexOf(".")==0)
                        lbWeightVal = "0" + lbWeightVal;

                    tmpstr = tmpstr.replace("{val}", "" + goalWeightValue.substring(0, goalWeightValue.indexOf(".")));
                    tmpstr = tmpstr.replace("{val1}", "" + lbWeightVal);

                    wrkText.setText(tmpstr);

                } else {
                    WWWeight wrkWeight = WWApplication.getMemberUser().getGoalWeight();

                    tmpstr = tmpstr.replace("{val}", "" + goalWeightValue);
                    tmpstr = tmpstr.replace("{val1}", String.valueOf(wrkWeight.getFractionalValue()));

                    wrkText.setText(tmpstr);

                }
            }
            // The weight label shows the minimum, split into stones and pounds with the same carry
            // into the next stone.
            wrkText = (TextView) findViewById(R.id.weightlabel);
            tmpstr = getString(R.string.selectweight);

            String weightValue = String.valueOf(minBMIWeight);
            if (unitUsing.trim().equalsIgnoreCase("KG")) {
                tmpstr = getString(R.string.selectweight1);
                tmpstr = tmpstr.replace("{val}",WeightUtil.roundWeight(minBMIWeight,true));
                wrkText.setText(tmpstr);
            } else {
                if (weightValue.indexOf(".") > 0) {

                    String lbWeightVal = String.valueOf(WeightUtil.roundWeight(WeightUtil.getPoundsRemainderFromStones(Utils.parseDouble(weightValue)), true));
                    boolean carry = lbWeightVal.equals(String.valueOf(14));
                    tmpstr = tmpstr.replace("{val}", carry ? String.valueOf((int) minBMIWeight + 1) : weightValue.substring(0, weightValue.indexOf(".")));
                    tmpstr = tmpstr.replace("{val1}", "" + (carry ? "0" : lbWeightVal));

                } else {
                    tmpstr = tmpstr.replace("{val1}", String.valueOf(WWApplication.getMemberUser().getGoalWeight().getFractionalValue()));
                    tmpstr = tmpstr.replace("{val}", "" + weightValue);

                }
                wrkText.setText(tmpstr);
            }

            // In UK stones the pound watcher is attached to the pound field. The stone watcher is
            // attached in both UK units.
            BMIWeight = (EditText) findViewById(R.id.goalweightedit);
            BMIlbWeight = (EditText) findViewById(R.id.goalweightedit1);

            if (!unitUsing.trim().equalsIgnoreCase("KG")) {
                BMIlbWeight.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                BMIlbWeight.addTextChangedListener(maxBMIlbTextWatcher);
            }
            BMIWeight.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            BMIWeight.addTextChangedListener(maxBMITextWatcher);

            // Initial field values come from the current goal, split and carried the same way as
            // the label.
            String goalWeightVal = String.valueOf(WWApplication.getMemberUser().getGoalWeight().getValue());
            if (unitUsing.trim().equalsIgnoreCase("KG")) {

                BMIlbWeight.setHint("Kgs");
                BMIWeight.setText(WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true));
            } else {

                int index = goalWeightVal.indexOf(".");
                if (index > 0) {

                    String stWeightVal = goalWeightVal.substring(0, index);
                    String lbWeightVal = String.valueOf(WeightUtil.roundWeight(WeightUtil.getPoundsRemainderFromStones(Utils.parseDouble(goalWeightVal)), true));

                    if(lbWeightVal.equals(String.valueOf(14))) {
                        lbWeightVal = "0";
                        stWeightVal = String.valueOf(Integer.parseInt(stWeightVal)+1);
                    }

                    BMIWeight.setText(stWeightVal);
                    BMIlbWeight.setText(lbWeightVal);

                } else {

                    WWWeight wrkWeight = WWApplication.getMemberUser().getGoalWeight();
                    BMIWeight.setText(goalWeightVal);
                    BMIlbWeight.setText(String.valueOf(wrkWeight.getFractionalValue()));

                }
            }
        }else
        {
            // The current goal label outside the UK. Canadian kilogram units switch to the
            // alternate string, and comma locales show the rounded goal with a comma.
            if(LocaleUtil.isCanada(this))
            {
                if(!(unitUsing.trim().equalsIgnoreCase("lbs")) && !(unitUsing.trim().equalsIgnoreCase("livres"))) {
                    tmpstr = getString(R.string.currentgoalweight1);
                    tmpstr = tmpstr.replace("{val}",WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true));
                }else
                    tmpstr = tmpstr.replace("{val}",WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true));

             }else{
                if (LocaleUtil.getDecimalSeparator() == ',') {
                    String value = WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(), true).replace(".", ",");
                    tmpstr = tmpstr.replace("{val}", value);
                }
                else
                    tmpstr = tmpstr.replace("{val}",WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true));
            }

            wrkText.setText(tmpstr);

            // The weight label shows the rounded minimum, with the alternate string for Canadian
            // kilograms and a comma where the locale uses one.
            TextView wrkText1 = (TextView) findViewById(R.id.weightlabel);
            tmpstr = getString(R.string.selectweight);
            if((LocaleUtil.isCanada(this)) && !(unitUsing.trim().equalsIgnoreCase("lbs")) && !(unitUsing.trim().equalsIgnoreCase("livres"))) {
                tmpstr = getString(R.string.selectweight1);
                tmpstr = tmpstr.replace("{val}",WeightUtil.roundWeight(minBMIWeight,true));
            }else
            if (LocaleUtil.getDecimalSeparator() == ',') {
                String value = WeightUtil.roundWeight(minBMIWeight, true).replace(".", ",");
                tmpstr = tmpstr.replace("{val}", value);
            }
            else
                tmpstr = tmpstr.replace("{val}",WeightUtil.roundWeight(minBMIWeight,true));

            wrkText1.setText(tmpstr);

            BMIWeight = (EditText) findViewById(R.id.goalweightedit);


            filters = new InputFilter[1];
            // Rejects any insertion containing a character outside the accepted set: digits only
            // in UK stone mode, otherwise digits and the locale's decimal separator. Returning ""
            // drops the whole insertion; null keeps it unchanged.
            filters[0] = new InputFilter() {

                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    // Deletions (an empty source range) always pass.
                    if (end > start) {
                        char[] acceptedChars;

                        if(LocaleUtil.isUkAndStone(WWGoalWeightEntry.this))
                        {
                            acceptedChars = new char[]{
                                    '0', '1', '2', '3', '4', '5',
                                    '6', '7', '8', '9'
                            };

                        }
                       else
                         acceptedChars = new char[]{
                                '0', '1', '2', '3', '4', '5',
                                '6', '7', '8', '9', LocaleUtil.getDecimalSeparator()
                         };

                        for (int index = start; index < end; index++) {
                            if (!new String(acceptedChars).contains(String.valueOf(source.charAt(index)))) {
                                return "";
                            }

                        }
                    }
                    return null;
                }

            };

            BMIWeight.setFilters(filters);

            BMIWeight.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // The Netherlands, Sweden and Spain use the watcher that looks for the locale's
            // separator. Every other locale uses the default watcher.
            if(LocaleUtil.isNetherlands(this) || LocaleUtil.isSweden(this) || LocaleUtil.isSpain(this))
                BMIWeight.addTextChangedListener(maxBMITextWatcher1);
            else
                BMIWeight.addTextChangedListener(maxBMITextWatcher);

            // The initial value is the rounded current goal, with a comma where the locale uses
            // one. Canada shows a kilogram hint when the unit is not "lbs".
            if (LocaleUtil.getDecimalSeparator() == ',')
                BMIWeight.setText(WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true).replace(".", ","));
            else if(LocaleUtil.isCanada(this) && unitUsing.trim().equalsIgnoreCase("lbs"))
                BMIWeight.setText(WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true));
            else {

                if(LocaleUtil.isCanada(this)){
                    BMIWeight.setHint("Kgs");
                }

                BMIWeight.setText(WeightUtil.roundWeight(WWApplication.getMemberUser().getGoalWeight().getValue(),true));
            }
        }


        if(LocaleUtil.isUkAndStone(WWGoalWeightEntry.this)){
            // Whole stones only: digits without a decimal separator
            BMIWeight.setKeyListener(LocaleDigitsKeyListener.getInstance(false, false));
            BMIlbWeight.addTextChangedListener(maxBMIlbTextWatcher);
        }
        else {
            // Digits with the locale's decimal separator
            BMIWeight.setKeyListener(LocaleDigitsKeyListener.getInstance(false, true));
        }
        // Puts the cursor at the end of each field's text.
        if(BMIWeight!=null)
            BMIWeight.setSelection(BMIWeight.getText().length());

        if(BMIlbWeight !=null)
            BMIlbWeight.setSelection(BMIlbWeight.getText().length());
    }

    /**
     * onPause override
     */
    @Override
    public void onPause() {
        super.onPause();

        if (lastDialog != null) {
            if (lastDialog.isShowing())
                lastDialog.cancel();
            else
                lastDialog.dismiss();
        }

        this.dialog = null;

        fromPause = true;
        setResult(1234);

        finish();
    }

    /**
     * The home (up) item closes the screen. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receives command results. When the message carries the id stored in SetGoalWeightCommand, it
     * rebuilds the goal from the fields, stores it on the member user, and replaces the progress
     * dialog with a confirmation.
     */
    public class TaskHandler extends Handler {

        public void handleMessage(Message msg) {

            // The command id is read from the message's data bundle under "command". An absent key
            // reads as 0.
            int tasknum = msg.getData().getInt("command");
            if (tasknum == SetGoalWeightCommand) {
                // The goal is taken again from the field text, and empty text counts as "0".
                String strval = BMIWeight.getText().toString();

                if (strval.isEmpty())
                    strval = "0";

                String uklbshow = "";
                String ukShow = strval;

                // With a comma separator, the comma becomes a dot and a trailing dot is removed,
                // so "72," becomes "72".
                if (LocaleUtil.getDecimalSeparator() == ',')
                {
                    if (strval.contains(","))
                        strval = strval.replace(",", ".");

                    if(strval.length()!=0) {
                        if (strval.indexOf(".") + 1 == strval.length())
                            strval = strval.substring(0, strval.indexOf("."));
                    }
                }else if(LocaleUtil.isUk(WWGoalWeightEntry.this) && !unitUsing.trim().equalsIgnoreCase("KG")) {
                    if (BMIlbWeight.getText().toString().length() > 0) {
                        uklbshow = BMIlbWeight.getText().toString();
                        if(uklbshow.equalsIgnoreCase("."))
                            uklbshow = "0";
                        strval = String.valueOf(Utils.parseDouble(strval)+WeightUtil.convertToStones(Utils.parseDouble(uklbshow), WeightUtil.WeightType.POUNDS));
                    }else
                        uklbshow ="0";
                }

                // With a dot, the digits after it become the fractional value and the digits
                // before it the whole value. For example, "72.4" stores fractional 4, whole 72 and
                // value 72.4; ".5" stores whole 0.
                int index = strval.indexOf(".");
                if (index!= -1) {
                    String tmpstr = strval.substring(index + 1);
                    if (StringUtil.isEmpty(tmpstr))
                        WWApplication.getMemberUser().getGoalWeight().setFractionalValue(0);
                    else
                        WWApplication.getMemberUser().getGoalWeight().setFractionalValue(Long.parseLong(strval.substring(index + 1)));

                    if (StringUtil.isEmpty(strval.substring(0, index)))
                        WWApplication.getMemberUser().getGoalWeight().setWholeValue(0);
                    else
                        WWApplication.getMemberUser().getGoalWeight().setWholeValue(Integer.parseInt(strval.substring(0, index)));

                    WWApplication.getMemberUser().getGoalWeight().setValue(Utils.parseDouble(strval));
                } else {
                    WWApplication.getMemberUser().getGoalWeight().setFractionalValue(0);

                    if (StringUtil.isEmpty(strval))
                        WWApplication.getMemberUser().getGoalWeight().setWholeValue(0);
                    else
                        WWApplication.getMemberUser().getGoalWeight().setWholeValue(Integer.parseInt(strval));

                    WWApplication.getMemberUser().getGoalWeight().setValue(Utils.parseDouble(strval));

                }

                // The confirmation fills {val} with the stored goal. UK kilos and Canadian
                // kilogram units use the alternate string, UK stones also fill {val1} with the
                // pounds, and comma locales turn the dot back into a comma.
                dialog = new AlertDialog.Builder(lastDialog.getContext());
                String tstr = getString(R.string.goalWeightSetOK);

                if(LocaleUtil.isUk(WWGoalWeightEntry.this))
                {
                    if(unitUsing.trim().equalsIgnoreCase("KG"))
                        tstr = getString(R.string.goalWeightSetOK1).replace("{val}", ukShow);
                    else
                        tstr = tstr.replace("{val}", ukShow).replace("{val1}", uklbshow);
                } else{
                    if(LocaleUtil.isCanada(WWGoalWeightEntry.this) && !(unitUsing.trim().equalsIgnoreCase("lbs")) && !(unitUsing.trim().equalsIgnoreCase("livres")))
                        tstr = getString(R.string.goalWeightSetOK1);
                    else if(LocaleUtil.getDecimalSeparator() == ',')
                        strval = strval.replace(".",",");

                    tstr = tstr.replace("{val}", strval);
                }

                dialog.setMessage(tstr);

                // If the points target was unknown when the goal was posted but a tracker week now
                // exists, the target is read and appended to the message.
                if (dailyPointsTarget < 0 && WWWebServices.getTodayTrackerWeek() != null) {
                    dailyPointsTarget = WWWebServices.getTodayTrackerWeek().WeekHeader.PointsTarget.getValue();
                    tstr = tstr + "\n\n" + getString(R.string.dailypointstarget);
                    tstr = tstr.replace("{val}", "" + dailyPointsTarget);
                    dialog.setMessage(tstr);
                }

                // OK dismisses the confirmation and closes the screen.
                dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        finish();
                    }
                });
                // The progress dialog is always cancelled, and the confirmation is shown only if
                // no pause happened. fromPause is cleared afterwards for the next result.
                try {
                    lastDialog.cancel();
                    if (!fromPause) {
                        dialog.show();
                    }

                    fromPause = false;
                    dialog = null;

                } catch (Exception e) {
                    Log.v("GoalWeightEntry - ", e.getMessage());
                    if (lastDialog != null && lastDialog.isShowing())
                        lastDialog.cancel();
                    else
                        lastDialog.dismiss();
                    dialog = null;
                }

            }
            // Every message, matched or not, is also passed to the base Handler.
            super.handleMessage(msg);
        }
    }

}
