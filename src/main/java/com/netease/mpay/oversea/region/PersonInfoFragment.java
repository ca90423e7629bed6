/*
 * Collects a region and a birth month and year, validates them, asks the user to confirm them, and
 * sends them in a verify request. The region list lives in GlobalState's runtime; onCreateView
 * reads it, and fetches it through requestCountryList when it is empty. The region picker updates
 * both selectedIndex and regionInfo. The language decides whether the year or the month field
 * comes first on screen. A chain of DateInputWatchers moves focus forward when a field fills, and
 * onKeyEvent moves it back on delete. Taps inside the date area move focus to the field that needs
 * input, and the confirm button checks the values before showing the confirmation dialog.
 */
package com.netease.mpay.oversea.region;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.core.callback.RequestCallback;
import com.netease.mpay.oversea.common.text.StringUtils;
import com.netease.mpay.oversea.state.GlobalState;
import com.netease.mpay.oversea.init.InitManager;
import com.netease.mpay.oversea.ui.PageEvent;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.verify.ResultParser;
import com.netease.mpay.oversea.verify.model.CountryListResponse;
import com.netease.mpay.oversea.verify.request.CountryListRequest;
import com.netease.mpay.oversea.verify.request.VerifyCallback;
import com.netease.mpay.oversea.verify.request.VerifyRequest;
import com.netease.mpay.oversea.widget.DialogHelper;
import com.netease.mpay.oversea.widget.LoadingDialog;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TouchHelper;
import com.netease.mpay.oversea.widget.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PersonInfoFragment extends BasePage {

    /**
     * Its bounds split taps in onTouchEvent into hiding the keyboard or moving focus between date
     * fields.
     */
    private View dateRegion;
    private TextView regionView;
    /**
     * These two are assigned from the layout's two date fields by language, so for year-first
     * languages the field with the month id holds the year.
     */
    private EditText yearInput;
    private EditText monthInput;
    /**
     * The chosen region; it stays null until the country list has entries, and confirm refuses to
     * go on while it is null.
     */
    private RegionItem regionInfo;

    /**
     * Holds one watcher per date field, in on-screen order; onKeyEvent walks it on delete.
     */
    private ArrayList<DateInputWatcher> dateWatchers = new ArrayList<DateInputWatcher>();

    /**
     * Index into getCountries(), shared with the picker; starting at 0 makes the first country the
     * default.
     */
    private int selectedIndex = 0;
    /**
     * True when the month field is first on screen; it sets the focus order in onTouchEvent and
     * the order of fmtDate.
     */
    private boolean monthFirst = true;

    /**
     * The layout's first field is always the one on screen first, so the swap below only changes
     * which field holds the year and which holds the month.
     */
    private void initDateInputs(View view) {
        dateRegion = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_date));
        EditText firstInput = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_date_month));
        EditText secondInput = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_date_year));

        // these languages write the year before the month
        switch (GlobalState.getConfig().getLanguage()) {
            case ZH_TW:
            case ZH_CN:
            case ZH_HK:
            case JA:
                monthFirst = false;
                yearInput = firstInput;
                monthInput = secondInput;

                // The first field has no previous and the last has no next, so focus cannot leave
                // the pair; the year takes 4 digits and the month 2.
                addDateWatcher(null, yearInput, monthInput, 4);
                addDateWatcher(yearInput, monthInput, null, 2);
                break;
            default:
                monthFirst = true;
                yearInput = secondInput;
                monthInput = firstInput;

                addDateWatcher(null, monthInput, yearInput, 2);
                addDateWatcher(monthInput, yearInput, null, 4);
                break;
        }
        // Hints are set after the swap so each field's hint matches what it now holds.
        yearInput.setHint(activity.getString(R.string.netease_mpay_oversea__year_hint));
        monthInput.setHint(activity.getString(R.string.netease_mpay_oversea__month_hint));
    }

    /**
     * Sends focus to the first field while it is empty or already focused; otherwise it moves
     * focus to the second with the cursor at the end. Example: month first, "07" typed, tap while
     * month is not focused: focus goes to the year field.
     */
    private void advanceFocus(EditText firstInput, EditText secondInput) {
        if (firstInput == null || secondInput == null) {
            return;
        }
        String value = firstInput.getText().toString();
        // A focused first field keeps focus even when it is filled, so tapping while editing it
        // does not jump away.
        if (TextUtils.isEmpty(value) || firstInput.hasFocus()) {
            if (!firstInput.hasFocus()) {
                firstInput.requestFocus();
            }
            TouchHelper.showKeyboard(activity, firstInput);
            return;
        }

        value = secondInput.getText().toString();
        if (!secondInput.hasFocus()) {
            secondInput.requestFocus();
            secondInput.setSelection(value.length());
        }
        TouchHelper.showKeyboard(activity, secondInput);
    }

    private void addDateWatcher(EditText prevInput, EditText currentInput, EditText nextInput, int maxLength) {
        DateInputWatcher watcher = new DateInputWatcher(prevInput, currentInput, nextInput, maxLength);

        dateWatchers.add(watcher);
        currentInput.addTextChangedListener(watcher);
    }

    /**
     * Limits an input to a fixed length and moves focus to the next input once it is full.
     */
    private static class DateInputWatcher implements TextWatcher {

        /**
         * previousInput and nextInput are null at the ends of the chain.
         */
        EditText previousInput;
        EditText currentInput;
        EditText nextInput;
        int maxLength;

        /**
         * Set in onTextChanged and read in afterTextChanged for the same edit.
         */
        private boolean deleting = false;
        /**
         * Length after the last edit; the next edit compares against it to tell growth from
         * deletion.
         */
        private int textLength;

        public DateInputWatcher(EditText previousInput, EditText currentInput, EditText nextInput, int maxLength) {
            this.previousInput = previousInput;
            this.currentInput = currentInput;
            this.nextInput = nextInput;
            this.maxLength = maxLength;
        }

        /**
         * Called for every watcher on each delete key press; it acts only for the focused field
         * that is empty and has a previous field. Example: month first, year empty and focused:
         * focus goes back to month with the cursor at its end.
         */
        public void moveFocusBackIfEmpty() {
            if (!currentInput.hasFocus()) {
                return;
            }
            if (TextUtils.isEmpty(currentInput.getText()) && null != previousInput) {
                currentInput.clearFocus();
                previousInput.requestFocus();
                previousInput.setSelection(previousInput.getText().length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit that does not lengthen the text counts as deleting, so truncation and the
            // focus move are skipped.
            deleting = s.length() <= textLength;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Saved before the early return so the next edit compares against the current length,
            // deletions included.
            textLength = currentInput.getText().length();

            if (deleting) {
                return;
            }
            // Example with maxLength 2: pasting "123" sets "12" with the cursor at 2. That setText
            // runs the watcher again, where 2 <= 3 counts as deleting, so it returns early and the
            // field keeps focus.
            if (textLength > maxLength) {
                currentInput.setText(s.subSequence(0, maxLength));
                currentInput.setSelection(maxLength);
            } else if (textLength == maxLength && nextInput != null) {
                currentInput.clearFocus();
                nextInput.requestFocus();
                nextInput.setSelection(nextInput.getText().length());
            }
        }
    }

    /**
     * fmtDate is shown to the user, while paramDate and regionInfo.code are sent. The region name
     * and the date are both highlighted in the same color, and if highlighting throws, plain text
     * is shown.
     */
    private void showDateConfirm(final String fmtDate, final String paramDate) {
        String message = activity.getString(R.string.netease_mpay_oversea__lvu_date_confirm_tips, regionInfo.name, fmtDate);

        int highlightColor = InitManager.getInstance().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
        CharSequence messageSpan;
        try {
            messageSpan = StringUtils.highlight(message, new int[]{highlightColor, highlightColor}, new String[]{regionInfo.name, fmtDate});
        } catch (Exception ex) {
            ex.printStackTrace();
            messageSpan = message;
        }

        String leftButton = activity.getString(R.string.netease_mpay_oversea__lvu_cancel);
        String rightButton = activity.getString(R.string.netease_mpay_oversea__lvu_confirm);
        DialogHelper.ErrorDialog.create(activity,
                messageSpan,
                rightButton,
                (dialog, which) -> {
                    // regionInfo is read when confirm is pressed, so it uses the region selected
                    // at that moment.
                    LoadingDialog.getInstance().show(activity);
                    new VerifyRequest(activity, new VerifyCallback(activity, eventHandler, state) {

                        @Override
                        public void onSuccess(String response) {
                            LoadingDialog.getInstance().dismiss();
                            pageCallback.onResult(ResultParser.parse(response, loginInfo.uid, activity));
                        }
                    }).withBirthDate(paramDate, regionInfo.code).execute();
                },
                leftButton,
                (dialog, which) -> {
                }).show();
    }

    /**
     * Builds the label "select region" + name and highlights the name. Both branches attach the
     * same click action, hiding the keyboard and opening the picker. It does nothing while the
     * view or region is null, so the label stays as inflated until a region exists.
     */
    private void refreshRegion() {
        if (regionView == null || regionInfo == null) {
            return;
        }

        String text = activity.getString(R.string.netease_mpay_oversea__lvu_select_region) + " " + regionInfo.name;
        int highlightColor = InitManager.getInstance().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
        try {
            SpannableString textSpan = StringUtils.highlightSpan(text, new int[]{highlightColor}, new String[]{regionInfo.name}, 0, null);
            regionView.setText(textSpan);

            regionView.setMovementMethod(LinkMovementMethod.getInstance());
            regionView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    TouchHelper.hideKeyboard(activity);
                    showRegionPicker();
                }
            });
        } catch (Exception ex) {
            regionView.setText(text);
            regionView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    TouchHelper.hideKeyboard(activity);
                    showRegionPicker();
                }
            });
        }
    }

    /**
     * On success it stores the list in the shared runtime state before reading selectedIndex from
     * it. On failure it hides the loader and posts the error as the step's result.
     */
    private void requestCountryList() {
        LoadingDialog.getInstance().show(activity);
        new CountryListRequest(activity, new RequestCallback<CountryListResponse>(activity, GlobalState.getConfig().getGameId(), loginData.launchMode) {
            @Override
            public void onFailure(ErrorInfo errorInfo) {
                LoadingDialog.getInstance().dismiss();
                eventHandler.post(new PageEvent.Result(state.stepCode, errorInfo, 0), loginData.getPageTag());
            }

            @Override
            public void onSuccess(CountryListResponse response) {
                GlobalState.getRuntime().setCountries(response.countries);
                // Uses the current selectedIndex, which is 0 unless the picker has already changed
                // it.
                regionInfo = getCountries().get(selectedIndex);
                refreshRegion();
                LoadingDialog.getInstance().dismiss();
            }
        }).execute();
    }

    /**
     * Reads the shared runtime list on each call, so a list stored by requestCountryList is seen
     * here without copying it into this page.
     */
    private ArrayList<RegionItem> getCountries() {
        return GlobalState.getRuntime().getCountries();
    }

    /**
     * Opens at the current selectedIndex; the callback updates both the index and the region, so
     * reopening starts at the chosen entry.
     */
    private void showRegionPicker() {
        RegionPickerDialog pickerDialog
                = new RegionPickerDialog(activity,
                selectedIndex,
                getCountries(),
                (index, country) -> {
                    Logger.log("index:" + index + ", country:" + country.name);
                    regionInfo = country;
                    selectedIndex = index;
                    refreshRegion();
                });
        pickerDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = InitManager.getInstance().inflate(activity, R.layout.netease_mpay_oversea__lvu_person_info, container, false);
        regionView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_region));
        View closeView = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__lvu_close));
        if (closeView != null) {
            closeView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    eventHandler.post(new PageEvent.Result(state.stepCode, new ErrorInfo(10010, ""), 0), loginData.getPageTag());
                }
            });
        }
        // The list is indexed only when it is non-empty; otherwise regionInfo stays null until
        // requestCountryList fills it.
        regionInfo = getCountries().isEmpty() ? null : getCountries().get(selectedIndex);
        refreshRegion();

        initDateInputs(view);

        View confirmButton = view.findViewById(InitManager.getInstance().resolveId(R.id.netease_mpay_oversea__positive_button));
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (regionInfo == null) {
                        showToast(activity.getString(R.string.netease_mpay_oversea__lvu_location_tips));
                        return;
                    }

                    // The outer catch turns any other failure during checking or formatting into
                    // the same date tip.
                    try {
                        String month = monthInput.getText().toString();
                        String year = yearInput.getText().toString();
                        int monthVal, yearVal;
                        try {
                            // A month that is not a number clears the field; a number outside 1 to
                            // 12 keeps the text and only shows the tip.
                            monthVal = Integer.parseInt(month);
                        } catch (Exception ex) {
                            monthInput.setText("");
                            showToast(activity.getString(R.string.netease_mpay_oversea__lvu_date_tips));
                            return;
                        }
                        if (monthVal > 12 || monthVal < 1) {
                            showToast(activity.getString(R.string.netease_mpay_oversea__lvu_date_tips));
                            return;
                        }

                        try {
                            yearVal = Integer.parseInt(year);
                        } catch (Exception ex) {
                            yearInput.setText("");
                            showToast(activity.getString(R.string.netease_mpay_oversea__lvu_date_tips));
                            return;
                        }
                        Calendar calendar = Calendar.getInstance();
                        int currYear = calendar.get(Calendar.YEAR);
                        // Accepted years run from currYear - 200 to currYear, both included.
                        if (yearVal > currYear || yearVal < currYear - 200) {
                            showToast(activity.getString(R.string.netease_mpay_oversea__lvu_date_tips));
                            return;
                        }
                        // a month later than the current one in the current year is in the future
                        if (currYear == yearVal && calendar.get(Calendar.MONTH) + 1 < monthVal) {
                            showToast(activity.getString(R.string.netease_mpay_oversea__lvu_date_tips));
                            return;
                        }

                        // Pads to two digits, so 7 becomes "07"; the year keeps the text exactly
                        // as typed.
                        month = (monthVal < 10 ? "0" : "") + monthVal;
                        String fmtDate;
                        Locale locale = activity.getResources().getConfiguration().locale;
                        // fmtDate follows the on-screen order, but paramDate is always month then
                        // year. Example: year first, month "07", year Y: fmtDate is "Y-07" and
                        // paramDate is "07-Y".
                        if (monthFirst) {
                            fmtDate = String.format(locale, "%s-%s", month, year);
                        } else {
                            fmtDate = String.format(locale, "%s-%s", year, month);
                        }
                        final String paramDate = String.format(activity.getResources().getConfiguration().locale, "%s-%s", month, year);

                        showDateConfirm(fmtDate, paramDate);
                    } catch (Exception ex) {
                        showToast(activity.getString(R.string.netease_mpay_oversea__lvu_date_tips));
                    }
                }
            });
        }

        // Fetches only when no list is stored, and after every listener is attached, so the result
        // can refresh the label set up above.
        if (getCountries() == null || getCountries().size() == 0) {
            requestCountryList();
        }

        return view;
    }

    /**
     * On a delete key press each watcher checks itself, and only the focused empty field with a
     * previous field moves focus.
     */
    @Override
    public void onKeyEvent(KeyEvent ev) {
        if (ev.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_DEL:
                for (DateInputWatcher watcher : dateWatchers) {
                    watcher.moveFocusBackIfEmpty();
                }
                break;
        }
    }

    /**
     * A tap outside the date area hides the keyboard; a tap inside passes the fields to
     * advanceFocus in on-screen order.
     */
    @Override
    public void onTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return;
        }

        if (dateRegion == null) {
            return;
        }

        if (TouchHelper.isTouchOutside(dateRegion, ev)) {
            TouchHelper.hideKeyboard(activity);
        } else {
            EditText firstInput;
            EditText secondInput;
            if (monthFirst) {
                firstInput = monthInput;
                secondInput = yearInput;
            } else {
                firstInput = yearInput;
                secondInput = monthInput;
            }
            advanceFocus(firstInput, secondInput);
        }
    }
}
