/*
 * Runs a full-screen, keypad-driven converter between the current country's currency and the
 * user's selected currency. onViewCreated reads both currencies once and stores their rates in
 * baseRate and targetRate. It then wires a swap button, a clear button, ten digit buttons and a
 * decimal-point button to the shared inputField. Each digit press calls appendDigit, which caps
 * and truncates the input and recomputes the result in the direction given by swapped. The swap
 * button flips swapped and recomputes the current input the other way. With no current currency,
 * the dialog dismisses itself before any view is wired.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Currency2;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AnalyticsLogger;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.math.BigDecimal;

public class CurrencyConverterFragment extends BaseDialogFragment {

    /**
     * Removes any existing dialog under this class's tag before showing a fresh full-screen
     * instance.
     */
    public static void show(FragmentManager fragmentManager) {
        removeExistingDialog(fragmentManager, CurrencyConverterFragment.class.toString());

        CurrencyConverterFragment dlg = new CurrencyConverterFragment();
        dlg.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dlg.setArguments(new Bundle());
        dlg.show(fragmentManager, CurrencyConverterFragment.class.toString());
    }

    /**
     * When false, the result is input × baseRate / targetRate; when true, it is input × targetRate
     * / baseRate. The swap listener and appendDigit both read it.
     */
    boolean swapped = false;
    TextView inputField;

    /**
     * baseRate comes from the current country's currency. targetRate comes from the selected
     * currency and stays 0.0 when none is selected.
     */
    double baseRate;
    double targetRate;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the field reference when the fragment is destroyed.
        inputField = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.currency_converter_activity, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        TripDao dao = TripDao.getInstance(getContext());

        final Currency2 countryCurrency = Currency2.findByCurrentId(dao);
        // Without a current-country currency, nothing below is set up and the dialog closes.
        if (countryCurrency == null) {
            dismiss();
            return;
        }

        rootView.findViewById(R.id.backBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );

        final Currency2 targetCurrency = Currency2.getSelected(dao);

        baseRate = countryCurrency.rate;
        if (targetCurrency != null) {
            targetRate = targetCurrency.rate;
        }

        final TextView symbolFieldTV = (TextView) rootView.findViewById(R.id.symbolFieldTV);
        final TextView symbolResult = (TextView) rootView.findViewById(R.id.symbolResultConvTV);
        // In the starting, unswapped layout, the result shows the country symbol and the input
        // shows the selected currency's symbol.
        symbolResult.setText(countryCurrency.symbol);

        if (targetCurrency != null)
            symbolFieldTV.setText(targetCurrency.symbol);

        inputField = (TextView) rootView.findViewById(R.id.searchFieldTV);
        final TextView resultView = (TextView) rootView.findViewById(R.id.convertorResultTV);
        rootView.findViewById(R.id.switchConverterIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reverse the currency and convert the current input again
                try {
                    // The input is read before the direction flips, so the existing amount is
                    // converted again in the new direction.
                    final String current = inputField.getText().toString();
                    if (!swapped) {
                        symbolFieldTV.setText(countryCurrency.symbol);
                        if (targetCurrency != null) {
                            symbolResult.setText(targetCurrency.symbol);
                        }
                        if (AppUtils.isBlank(current)) {
                            resultView.setText("");
                        } else {
                            // Example: baseRate 2, targetRate 4 and input "10" give 10 × 4 / 2 =
                            // 20.00 after swapping.
                            resultView.setText(formatRate(Double.valueOf(current) * targetRate / baseRate));
                        }
                        swapped = true;
                        return;
                    }
                    // Swapping back restores the starting symbols and the formula input × baseRate
                    // / targetRate, which gives 10 × 2 / 4 = 5.00 for the same values.
                    symbolResult.setText(countryCurrency.symbol);
                    if (targetCurrency != null) {
                        symbolFieldTV.setText(targetCurrency.symbol);
                    }
                    if (AppUtils.isBlank(current)) {
                        resultView.setText("");
                    } else {
                        resultView.setText(formatRate(Double.valueOf(current) * baseRate / targetRate));
                    }
                    swapped = false;
                } catch (Exception e) {
                    // A parse failure, such as an input of only ".", is reported, and the rest of
                    // that branch is skipped.
                    AndroidUtils.reportException(e, false);
                }
            }
        });

        // The work is posted to the UI thread and skipped once state is saved. It empties both the
        // input and the result and forces them to redraw.
        View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isStateSaved())
                            return;
                        if (resultView != null && inputField != null) {
                            resultView.setText("");
                            inputField.setText("");
                            resultView.invalidate();
                            resultView.forceLayout();
                            inputField.invalidate();
                            inputField.forceLayout();
                        }
                    }
                });
            }
        };
        rootView.findViewById(R.id.cancel1IV).setOnClickListener(cancelButtonClickListener);

        View.OnClickListener numberClicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit button's id is mapped to its digit string resource; an unmapped id
                // leaves -1, and the press is ignored.
                int id = -1;
                switch (v.getId()) {
                    case R.id.number0IV:
                        id = R.string.number_0;
                        break;
                    case R.id.number1IV:
                        id = R.string.number_1;
                        break;
                    case R.id.number2IV:
                        id = R.string.number_2;
                        break;
                    case R.id.number3IV:
                        id = R.string.number_3;
                        break;
                    case R.id.number4IV:
                        id = R.string.number_4;
                        break;
                    case R.id.number5IV:
                        id = R.string.number_5;
                        break;
                    case R.id.number6IV:
                        id = R.string.number_6;
                        break;
                    case R.id.number7IV:
                        id = R.string.number_7;
                        break;
                    case R.id.number8IV:
                        id = R.string.number_8;
                        break;
                    case R.id.number9IV:
                        id = R.string.number_9;
                        break;
                }
                if (id != -1) {
                    appendDigit(resultView, id);
                }
            }
        };
        rootView.findViewById(R.id.number0IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number1IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number2IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number3IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number4IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number5IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number6IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number7IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number8IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.number9IV).setOnClickListener(numberClicks);
        rootView.findViewById(R.id.virguleIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String current = inputField.getText().toString();

                // Inputs longer than 7 characters take no decimal point, so at most 8 characters
                // can result.
                if (current.length() > 7) {
                    return;
                }

                // check if virgule already added
                boolean virguleExists = current.contains(".");

                // add virgule only if not already added
                if (!virguleExists) {
                    // A second decimal point is never added.
                    inputField.setText(String.format("%s.", current));
                }
            }
        });
    }

    private static String formatRate(Double money) {
        // Two decimal places in the default locale; 5.0 becomes "5.00".
        return String.format("%.2f", money);
    }

    public final void appendDigit(TextView resultView, int digitResourceId) {
        try {
            // Reads the current text, appends the tapped digit, trims the display to two decimals
            // and recomputes the result using the current direction.
            String current = inputField.getText().toString();
            // Inputs longer than 6 characters are rejected, so typing digits stops at 7
            // characters.
            if (current.length() > 6) {
                return;
            }

            String digit = getString(digitResourceId);

            current = current + digit;

            // truncate to 2 digits after the decimal point
            String displayed = current;
            // Keeps at most two digits after the last point: for "12.345", the point is at index 2
            // and 2 + 3 = 5 < 6, so "12.34" is shown.
            if (current != null && current.length() >= 2 && current.lastIndexOf(".") != -1 && current.lastIndexOf(".") + 3 < current.length()) {
                displayed = current.substring(0, current.lastIndexOf(".") + 3);
            }

            inputField.setText(displayed);

            if (swapped) {
                // The swapped branch converts the untruncated string, and prints the BigDecimal of
                // the double with %.2f.
                final double amount = (Double.valueOf(current) * targetRate) / baseRate;
                resultView.setText(String.format("%.2f", new BigDecimal(amount)));
            } else {
                // The unswapped branch re-reads the truncated text just written to the field.
                final double amount = (Double.valueOf(inputField.getText().toString()) * baseRate) / targetRate;
                resultView.setText(formatRate(amount));
            }

        } catch (Exception e) {
            // Parse errors are reported and leave the previous result in place, even though the
            // input field has already been updated.
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When state is saved, the method returns here, so checkMtripPackage is only ever called
        // with false as its second argument.
        boolean stateSaved = isStateSaved();
        if (stateSaved)
            return;
        AnalyticsLogger.logActivityView("Currency converter");

        ((BaseMtripActivity) getActivity()).checkMtripPackage(true, stateSaved);
    }
}
