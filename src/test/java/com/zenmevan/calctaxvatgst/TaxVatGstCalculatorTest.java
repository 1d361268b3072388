/*
 * Exercises the main calculator activity through its keypad, result rows, detail and grand-total
 * dialogs, settings round trip and the static helpers in Util. Each test starts the activity with
 * start(), which stores it in activity so that type and text can act on its views. The static
 * helpers key, latestDialog and click are reused by the widget, floating-window, history and
 * settings tests. Dialogs and shares are posted to the main looper, so the helpers idle it before
 * reading the newest dialog or after pressing a button.
 */
package com.zenmevan.calctaxvatgst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaxVatGstCalculatorTest {
    /**
     * Indexed by digit value, so DIGITS[7] is the id of the 7 key.
     */
    static final int[] DIGITS = {R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
            R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE);
    /**
     * Set by start(); type and text read it, so each test calls start() first.
     */
    private TaxVatGstCalculator activity;

    private TaxVatGstCalculator start(Intent intent) {
        activity = Robolectric.buildActivity(TaxVatGstCalculator.class, intent).setup().get();
        return activity;
    }

    private TaxVatGstCalculator start() {
        return start(new Intent(app, TaxVatGstCalculator.class));
    }

    /** The key for a label: digits, "." or ",", + - * / % =, C for delete, A for AC, h for home. */
    static int key(char label) {
        // For example '*' sits at index 2 and gives R.id.mul, '7' gives DIGITS[7], and any other
        // character, "." or ",", falls through to the decimal key.
        int op = "+-*/%=CAh".indexOf(label);
        return op >= 0 ? new int[]{R.id.plus, R.id.min, R.id.mul, R.id.div, R.id.percent, R.id.equal, R.id.del, R.id.clearAll, R.id.home}[op]
                : Character.isDigit(label) ? DIGITS[label - '0'] : R.id.dot;
    }

    private void type(String keys) {
        for (char label : keys.toCharArray()) {
            activity.findViewById(key(label)).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog latestDialog() {
        // The dialog is shown from a posted callback, so the looper is idled before the newest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name/value rows of a row's detail dialog. */
    private String details(AlertDialog dialog) {
        // The dialog's view is a list whose items are maps with "name" and "value" keys; each
        // becomes one "name value" line.
        ListView list = (ListView) shadowOf(dialog).getView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            sb.append(row.get("name")).append(' ').append(row.get("value")).append('\n');
        }
        return sb.toString();
    }

    private String sharedText() {
        // Takes the next started activity from Robolectric's queue, so each call consumes one
        // share; it must be a chooser wrapping the send intent whose text is returned.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void launchLabelsKeysFromSettingsPrefillsInputAndStopsFloatingCalc() {
        // Stores plus4 as "+7", a comma-decimal format and theme 0 before launch.
        prefs.edit().putString("plus4", "+7").putString("tax_vat_gst_format", "###.###.##0,00").putInt("THEME_INT", 0).commit();
        // Reports the floating service as running so that the activity's request to stop it can be
        // observed.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, FloatingWindowCalc.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        start(new Intent(app, TaxVatGstCalculator.class).putExtra("input", "100+18%"));

        // plus1 keeps its default, plus4 takes the stored "+7", and a percent sign is appended to
        // each label.
        assertEquals("+3%", text(R.id.plus1));
        assertEquals("+7%", text(R.id.plus4));
        assertEquals("-28%", text(R.id.minus5));
        assertEquals(",", text(R.id.dot));
        assertEquals("100+18%", text(R.id.input));
        assertEquals(FloatingWindowCalc.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(!activity.getActionBar().isShowing());
        // Theme 0 gives a white window background and hides the action bar.
        assertEquals(Color.WHITE, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void keypadGroupsPreviewsAndReplacesOperators() {
        start();
        type("*/%");
        assertEquals("", text(R.id.input));
        // Grouping separators are inserted while digits are typed.
        type("1234.5");
        assertEquals("1,234.5", text(R.id.input));
        type("+1");
        assertEquals("1,234.5+1", text(R.id.input));
        // The preview rounds 1234.5 + 1 to two decimals: 1,235.50.
        assertEquals("1,235.50", text(R.id.tempResult));
        // C deletes the 1, and * then replaces the trailing plus instead of following it.
        type("C*");
        assertEquals("1,234.5×", text(R.id.input));
    }

    @Test
    public void equalsAddsRowAndResultStartsOver() {
        start();
        type("100+50=");
        assertEquals("150.00", text(R.id.input));
        assertEquals(1, activity.myData.size());
        // The stored expression ends in " = ", with a trailing space.
        assertEquals("100+50 = ", activity.myData.get(0).get("expressionWithEqual"));
        assertEquals("150.00", activity.myData.get(0).get("result"));
        type("+1");
        assertEquals("150.00+1", text(R.id.input));
        // Equals on 150.00+1 adds a second row; typing a digit after a result starts a new input,
        // 7.
        type("=7");
        assertEquals("7", text(R.id.input));
        // Equals after a trailing operator leaves the input as it is and adds no row, so the count
        // stays 2.
        type("*=");
        assertEquals("7×", text(R.id.input));
        assertEquals(2, activity.myData.size());
    }

    @Test
    public void taxKeysAddAndTakeOutTax() {
        start();
        type("100");
        activity.findViewById(R.id.plus4).performClick();
        // The default plus4 rate is 18%: 100 + 18 = 118.00.
        assertEquals("118.00", text(R.id.input));
        activity.listView.getAdapter().getView(0, null, activity.listView).performClick();
        assertEquals("Net Amount 100.00\nTax Percent 18%\nTax Amount 18.00\nTotal Amount 118.00\n", details(latestDialog()));

        // Typing after a result starts over; minus4 then takes 18% out of 118, so net is 118 /
        // 1.18 = 100.00 and tax 18.00.
        type("118");
        activity.findViewById(R.id.minus4).performClick();
        assertEquals("100.00", text(R.id.input));
        assertEquals("100.00", activity.myData.get(1).get("net"));
        assertEquals("18.00", activity.myData.get(1).get("tax"));
        activity.findViewById(R.id.grandTotal).performClick();
        // The grand-total dialog's first child is the list of rows; row 1 is the minus4 row, whose
        // total is 118.00.
        ListView rows = (ListView) ((android.view.ViewGroup) shadowOf(latestDialog()).getView()).getChildAt(0);
        assertEquals("118.00", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.text5)).getText().toString());

        // In PERCENT mode the minus key subtracts 18% of the amount: 100 − 18 = 82.00.
        prefs.edit().putString("MINUS_PERCENT_MODE", "PERCENT").commit();
        type("100");
        activity.findViewById(R.id.minus4).performClick();
        assertEquals("82.00", text(R.id.input));

        // Typing the percent expression by hand makes a tax row too, row 3, with the same net and
        // tax as the plus4 key.
        type("100+18%");
        assertEquals("118.00", text(R.id.input));
        assertEquals("100.00", activity.myData.get(3).get("net"));
        assertEquals("18.00", activity.myData.get(3).get("tax"));
    }

    @Test
    public void deleteLongPressAndClearAll() {
        start();
        // After 12+34=, typing 56 starts over; +7 then C deletes the 7, leaving "56+".
        type("12+34=56+7C");
        assertEquals("56+", text(R.id.input));
        type("8");
        // A long press on delete clears the input and the preview together.
        activity.findViewById(R.id.del).performLongClick();
        assertEquals("", text(R.id.input));
        assertEquals("", text(R.id.tempResult));
        type("9");
        // Clear-all also empties the list of result rows.
        activity.findViewById(R.id.clearAll).performClick();
        assertEquals("", text(R.id.input));
        assertEquals(0, activity.listView.getAdapter().getCount());
    }

    @Test
    public void rowDetailsEditShareAndResultButton() {
        start();
        type("100+50=");
        android.view.View row = activity.listView.getAdapter().getView(0, null, activity.listView);
        assertEquals("100+50 = ", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // "2*" starts a new input, 2×, after the earlier result.
        type("2*");
        // Clicking the row's result appends 150.00; the second click leaves the input alone
        // because it already ends in a number.
        row.findViewById(R.id.text3).performClick();
        assertEquals("2×150.00", text(R.id.input));
        row.findViewById(R.id.text3).performClick();
        assertEquals("2×150.00", text(R.id.input));

        row.performClick();
        AlertDialog dialog = latestDialog();
        // A plain row has no tax, so those two values are empty and net equals total.
        assertEquals("Net Amount 150.00\nTax Percent \nTax Amount \nTotal Amount 150.00\n", details(dialog));
        // The negative button shares the details as "name: value" lines.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Net Amount: 150.00\nTax Percent: \nTax Amount: \nTotal Amount: 150.00\n", sharedText());
        // The positive button puts the row's expression back into the input.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("100+50", text(R.id.input));
        // The file name holds a colon; the attached stream must still point to a file that exists.
        Util.sendEmail(activity, "Saved", "body", "1,5", "a:b.csv");
        android.net.Uri attached = ((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new java.io.File(attached.getPath()).exists());
    }

    @Test
    public void grandTotalSumsSavesSharesOrAsksForRows() {
        start();
        // With no rows, grand total shows only a message asking for calculations.
        activity.findViewById(R.id.grandTotal).performClick();
        AlertDialog empty = latestDialog();
        assertEquals("Please do the calculations first and then click this button for Grand Total.",
                shadowOf(empty).getMessage().toString());
        click(empty, AlertDialog.BUTTON_POSITIVE);

        type("100");
        activity.findViewById(R.id.plus4).performClick();
        type("50+50=");
        activity.findViewById(R.id.grandTotal).performClick();
        AlertDialog gt = latestDialog();
        android.view.ViewGroup view = (android.view.ViewGroup) shadowOf(gt).getView();
        // Two rows: 100+18% (net 100, tax 18) and 50+50 (net 100, no tax).
        assertEquals(2, ((ListView) view.getChildAt(0)).getAdapter().getCount());
        android.view.View totals = view.getChildAt(1);
        assertEquals("200.00", ((TextView) totals.findViewById(R.id.text2)).getText().toString());
        // Net 100 + 100 = 200, tax 18, total 218, and the tax percent is 18 / 200 = 9.00%.
        assertEquals("9.00%", ((TextView) totals.findViewById(R.id.text3)).getText().toString());
        assertEquals("18.00", ((TextView) totals.findViewById(R.id.text4)).getText().toString());
        assertEquals("218.00", ((TextView) totals.findViewById(R.id.text5)).getText().toString());

        // The positive button saves each row to the history set as "expression = result;" followed
        // by a timestamp.
        click(gt, AlertDialog.BUTTON_POSITIVE);
        assertEquals("The calculation is saved.", ShadowToast.getTextOfLatestToast());
        // The stored set has no order, so it is sorted before the entries are checked.
        List<String> history = new java.util.ArrayList<>(prefs.getStringSet("tax_vat_gst_history", null));
        Collections.sort(history);
        assertTrue(history.get(0).startsWith("100+18% = 118.00;"));
        assertTrue(history.get(1).startsWith("50+50 = 100.00;"));
        click(gt, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sharedText().contains("Total Amount: 118.00\n\nNet Amount: 100.00\n"));
    }

    @Test
    public void settingsReturnRebuildsWithNewFormatAndKeepsRows() {
        start();
        type("100+18%");
        activity.findViewById(R.id.settings).performClick();
        // Settings is opened for a result, so its reply is delivered back through receiveResult
        // below.
        Intent toSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TaxVatGstSettings.class.getName(), toSettings.getComponent().getClassName());

        ActivityController<TaxVatGstSettings> settings = Robolectric.buildActivity(TaxVatGstSettings.class, toSettings).setup();
        // Position 2 is a format with a comma as decimal mark.
        settings.get().<android.widget.Spinner>findViewById(R.id.formatSpinner).setSelection(2);
        // Key code 4 is Android's back key; leaving this way sets RESULT_OK, checked just below.
        settings.get().onKeyDown(4, null);
        settings.pause().stop().destroy();
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        // On the returned result the activity rebuilds with the new format and keeps its one row.
        shadowOf(activity).receiveResult(toSettings, Activity.RESULT_OK, new Intent());

        assertEquals(",", text(R.id.dot));
        assertEquals(1, activity.listView.getAdapter().getCount());
        // The "," label maps to the decimal key, which now inserts a comma, and grouping uses
        // dots: 1.234,5.
        type("1234,5");
        assertEquals("1.234,5", text(R.id.input));
        activity.findViewById(R.id.clearAll).performClick();
        type("100");
        activity.findViewById(R.id.plus4).performClick();
        assertEquals("118,00", activity.myData.get(0).get("total"));
    }

    @Test
    public void separatorsGroupTypedNumbersInBothModes() {
        // Util reads these statics directly, so they are set here without an activity; format 0
        // goes with US separators.
        TaxVatGstCalculator.currencyFormat = TaxVatGstCalculator.currencyFormats[0];
        TaxVatGstCalculator.isSeparatorUS = true;
        assertEquals("1,234.567", Util.addSeparator("1234.567"));
        // A trailing decimal point is kept and existing decimals are neither padded nor trimmed.
        assertEquals("12,345.", Util.addSeparator("12345."));
        assertEquals("0.50", Util.addSeparator("0.50"));
        // A leading U+2212 minus sign comes out as an ASCII hyphen.
        assertEquals("-1,234", Util.addSeparator("\u22121234"));
        assertEquals("1,234+5,678×9", Util.processStr("1234+5678×9"));
        // A second decimal point in one number is dropped: "400.5." becomes "400.5".
        assertEquals("400.5+", Util.processStr("400.5.+"));

        // Format 2 with non-US separators reads dots as grouping and the comma as the decimal
        // mark.
        TaxVatGstCalculator.currencyFormat = TaxVatGstCalculator.currencyFormats[2];
        TaxVatGstCalculator.isSeparatorUS = false;
        assertEquals("1.234,5", Util.addSeparator("1.234,5"));
        assertEquals("1.234,5+5.678", Util.processStr("1234,5+5678"));
        assertEquals("400,5+", Util.processStr("400,5,+"));
    }

    @Test
    public void percentSplitsAtLastPlusOrMinusOnly() {
        TaxVatGstCalculator.currencyFormat = TaxVatGstCalculator.currencyFormats[0];
        TaxVatGstCalculator.isSeparatorUS = true;
        TaxVatGstCalculator.decimalNumber = 2;
        Map<String, String> row = new HashMap<>();
        // The part before the last plus, 2×500, is evaluated first to 1,000.00, then 18% of it,
        // 180.00, is the tax.
        assertEquals("1,000.00+18 (+18%)", TaxVatGstCalculator.evaluatePercent("2×500+18%", row, app));
        assertEquals("180.00", row.get("tax"));
        // With no plus or minus before the percent, nothing is split and the result is null.
        assertNull(TaxVatGstCalculator.evaluatePercent("200×10%", new HashMap<>(), app));

        row.put("result", "96.76");
        prefs.edit().putString("MINUS_PERCENT_MODE", "PERCENT").commit();
        // In PERCENT mode net must match the result already in the row, 96.76, and tax is 118 ×
        // 18% = 21.24.
        TaxVatGstCalculator.evaluatePercent("118\u221218%", row, app);
        assertEquals("96.76", row.get("net"));
        assertEquals("21.24", row.get("tax"));
        prefs.edit().putString("MINUS_PERCENT_MODE", "GST").commit();
        // In GST mode the last minus splits "1,000+180" from 18%: 1,180 / 1.18 = 1,000 net, 180
        // tax, total 1,180.
        TaxVatGstCalculator.evaluatePercent("1,000+180\u221218%", row, app);
        assertEquals("1,000.00", row.get("net"));
        assertEquals("180.00", row.get("tax"));
        assertEquals("1,180.00", row.get("total"));
    }

    @Test
    public void displayTextParsesToNumbers() {
        // Parentheses mark a negative; the comma is dropped, so "1,5" reads as 15, and text that
        // is not a number, or null, gives 0.
        assertEquals(-1234.5, Util.convertStrToDouble("(1,234.5)"), 0);
        assertEquals(15, Util.convertStrToDouble("1,5"), 0);
        assertEquals(0, Util.convertStrToDouble("abc"), 0);
        assertEquals(0, Util.convertStrToDouble(null), 0);
    }
}
