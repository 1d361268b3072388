/*
 * Checks the settings activity against stored preferences: what it shows on opening, what it
 * writes back when paused, and how its buttons, back key and Up behave. open() passes one result
 * row under "myData", keyed "expression_result", which the save button writes to history. Settings
 * are stored on pause and pushed to any placed home-screen widget. The floating calculator button
 * first checks the overlay permission and, once it is granted, starts the service and goes home.
 */
package com.zenmevan.calctaxvatgst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TaxVatGstSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE);

    private ActivityController<TaxVatGstSettings> open() {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> row = new HashMap<>();
        row.put("expression_result", "100+18% = 118.00");
        rows.add(row);
        // The row list goes in as a Serializable extra, keyed "myData".
        Intent intent = new Intent(app, TaxVatGstSettings.class).putExtra("myData", (Serializable) rows);
        return Robolectric.buildActivity(TaxVatGstSettings.class, intent).setup();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so the posted work of the click, such as a dialog or started
        // activity, has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsStoredSettingsAndStoresThemOnLeaving() {
        prefs.edit().putString("tax_vat_gst_format", "##,##,##0.00").putInt("tax_vat_gst_decimal", 4)
                .putString("minus2", "-9").putInt("THEME_INT", 0).putString("MINUS_PERCENT_MODE", "PERCENT").commit();
        TaxVatGstCalculator.currencyFormat = "##,##,##0.00";
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);
        WidgetProvider.viewMap = null; // a new process: no widget broadcast has arrived yet
        WidgetProvider.displayMap = null;
        ActivityController<TaxVatGstSettings> controller = open();
        TaxVatGstSettings settings = controller.get();

        assertEquals("Version - 2.1.2", settings.getTitle().toString());
        // "##,##,##0.00" is position 1 in the format spinner.
        assertEquals(1, settings.<Spinner>findViewById(R.id.formatSpinner).getSelectedItemPosition());
        assertEquals("4", settings.<Spinner>findViewById(R.id.spinner).getSelectedItem());
        assertEquals("-9", settings.<EditText>findViewById(R.id.minus2).getText().toString());
        assertTrue(settings.<RadioButton>findViewById(R.id.rdLight).isChecked());
        assertTrue(settings.<RadioButton>findViewById(R.id.rdPercentOff).isChecked());

        settings.<EditText>findViewById(R.id.plus1).setText("7");
        // A bare number typed into a plus field is shown with its sign added.
        assertEquals("+7", settings.<EditText>findViewById(R.id.plus1).getText().toString());
        settings.<RadioButton>findViewById(R.id.rdDark).setChecked(true);
        settings.<RadioButton>findViewById(R.id.rdSubtractGST).setChecked(true);
        // Pausing is what writes every setting back to the preferences.
        controller.pause();

        assertEquals("+7", prefs.getString("plus1", null));
        assertEquals("-9", prefs.getString("minus2", null));
        assertEquals("##,##,##0.00", prefs.getString("tax_vat_gst_format", null));
        assertEquals(4, prefs.getInt("tax_vat_gst_decimal", 0));
        // The dark theme is stored as 1 and subtract-GST mode as "GST".
        assertEquals(1, prefs.getInt("THEME_INT", 0));
        assertEquals("GST", prefs.getString("MINUS_PERCENT_MODE", null));
        // The widget gets the new "+7%" label even though its static maps were cleared.
        assertEquals("+7%", ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.plus1)).getText().toString());
    }

    @Test
    public void saveHistoryBackAndUp() {
        ActivityController<TaxVatGstSettings> controller = open();
        TaxVatGstSettings settings = controller.get();
        click(settings, R.id.saveButton);
        // The saved entry starts with the row's text followed by ";" and a timestamp.
        String saved = prefs.getStringSet("tax_vat_gst_history", Collections.emptySet()).iterator().next();
        assertTrue(saved.startsWith("100+18% = 118.00;"));

        click(settings, R.id.historyButton);
        assertEquals(TaxVatGstHistory.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Key code 4 is the back key; it sets RESULT_OK and finishes.
        settings.onKeyDown(4, null);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        controller.pause();
        // No decimal count was stored before, so the 2 written on pause is the spinner's default.
        assertEquals(2, prefs.getInt("tax_vat_gst_decimal", 0));

        TaxVatGstSettings up = open().get();
        // Up, android.R.id.home, ends the same way as back: RESULT_OK and finishing.
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        assertTrue(up.isFinishing());
    }

    @Test
    public void floatingCalculatorNeedsOverlayPermission() {
        // Without overlay permission the button shows a dialog instead of starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        TaxVatGstSettings settings = open().get();
        click(settings, R.id.floatingCalcButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Screen Overlay Permission Needed", shadowOf(dialog).getTitle().toString());
        // Its positive button opens the system overlay-permission screen for this package, and
        // settings stay open.
        TaxVatGstCalculatorTest.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals("package:com.zenmevan.calctaxvatgst", request.getDataString());
        assertFalse(settings.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // An edit not yet saved by a pause is stored when the button starts the floating
        // calculator.
        settings.<EditText>findViewById(R.id.plus2).setText("+6");
        click(settings, R.id.floatingCalcButton);
        assertEquals("+6", prefs.getString("plus2", null));
        assertEquals(FloatingWindowCalc.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // After starting the service, settings finish and a home-category intent is sent.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void otherAppsOpenTheirStorePages() {
        TaxVatGstSettings settings = open().get();
        ListView list = settings.findViewById(R.id.listview);
        // Three other apps are listed; tapping one opens its store page with ACTION_VIEW.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Expense Manager", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        shadowOf(list).performItemClick(1);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.expensemanager", view.getDataString());
    }
}
