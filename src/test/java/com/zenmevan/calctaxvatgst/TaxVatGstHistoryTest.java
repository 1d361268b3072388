/*
 * Seeds the history preference with three "expression = result;timestamp" entries before each
 * test, then opens the history activity and its list. The tests check that each entry is split at
 * the semicolon into text and timestamp, shown with the latest timestamp first in alternating row
 * colours. Tapping a row opens a dialog whose positive button reopens the calculator with that
 * expression and whose negative button deletes that one entry; the menu deletes all after a
 * confirmation.
 */
package com.zenmevan.calctaxvatgst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaxVatGstHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE);
    private TaxVatGstHistory history;
    private ListView list;

    @Before
    public void open() {
        // Set entries have no order, so the display order below must come from the activity, not
        // from insertion.
        prefs.edit().putStringSet("tax_vat_gst_history", new HashSet<>(Arrays.asList(
                "100+18% = 118.00;2026-12-01 Tue 10:00", "50+50 = 100.00;2026-12-02 Wed 11:00",
                "7×6 = 42.00;2026-12-03 Thu 12:00"))).commit();
        history = Robolectric.setupActivity(TaxVatGstHistory.class);
        list = history.findViewById(R.id.listview);
    }

    private String row(int position, int id) {
        // Builds a fresh view for the row, so text can be read without the list being laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private AlertDialog tap(int position) {
        shadowOf(list).performItemClick(position);
        return TaxVatGstCalculatorTest.latestDialog();
    }

    @Test
    public void listsNewestTextFirstInAlternatingColours() {
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is the entry with the latest timestamp, and the part after the semicolon is shown
        // separately.
        assertEquals("7×6 = 42.00", row(0, R.id.text1));
        assertEquals("2026-12-03 Thu 12:00", row(0, R.id.text2));
        assertEquals("100+18% = 118.00", row(2, R.id.text1));
        // Rows 0 and 1 must differ in background colour.
        int even = ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor();
        int odd = ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor();
        assertFalse(even == odd);
    }

    @Test
    public void displayReopensCalculatorAndDeleteRemovesOne() {
        // Row 2 holds 100+18%; the positive button starts the calculator, and building it from
        // that intent shows the expression in the input.
        TaxVatGstCalculatorTest.click(tap(2), AlertDialog.BUTTON_POSITIVE);
        Intent display = shadowOf(app).getNextStartedActivity();
        TaxVatGstCalculator calculator = Robolectric.buildActivity(TaxVatGstCalculator.class, display).setup().get();
        assertEquals("100+18%", ((TextView) calculator.findViewById(R.id.input)).getText().toString());

        // Row 1 holds 50+50; the negative button removes only that entry from the stored set.
        TaxVatGstCalculatorTest.click(tap(1), AlertDialog.BUTTON_NEGATIVE);
        Set<String> left = prefs.getStringSet("tax_vat_gst_history", null);
        assertEquals(new HashSet<>(Arrays.asList("100+18% = 118.00;2026-12-01 Tue 10:00",
                "7×6 = 42.00;2026-12-03 Thu 12:00")), left);
        list = history.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // With the middle entry gone, 100+18% moves up to row 1.
        assertEquals("100+18% = 118.00", row(1, R.id.text1));
    }

    @Test
    public void deleteMenuAsksThenClearsAllAndReloads() {
        // Menu item 0 asks before deleting everything.
        shadowOf(history).clickMenuItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete all calculations?", shadowOf(confirm).getMessage().toString());
        TaxVatGstCalculatorTest.click(confirm, AlertDialog.BUTTON_POSITIVE);
        // Confirming removes the whole preference key, not just its entries, and restarts the
        // history activity, which then lists nothing.
        assertFalse(prefs.contains("tax_vat_gst_history"));
        Intent reload = shadowOf(app).getNextStartedActivity();
        assertEquals(TaxVatGstHistory.class.getName(), reload.getComponent().getClassName());
        TaxVatGstHistory reloaded = Robolectric.buildActivity(TaxVatGstHistory.class, reload).setup().get();
        assertEquals(0, ((ListView) reloaded.findViewById(R.id.listview)).getAdapter().getCount());
    }
}
