/*
 * Drives the home-screen widget through Robolectric's widget manager: creates widget instances,
 * clicks their keys and reads the views the provider puts back. Each widget keeps its own display
 * and preview, so typing on one must not change another. Clearing WidgetProvider's static maps
 * before each test starts from a state in which no widget has received a broadcast yet. Key labels
 * are mapped to ids by TaxVatGstCalculatorTest.key.
 */
package com.zenmevan.calctaxvatgst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private void type(int widgetId, String keys) {
        for (char label : keys.toCharArray()) {
            widgets.getViewFor(widgetId).findViewById(TaxVatGstCalculatorTest.key(label)).performClick();
            // Idles after each click so that its handling and the widget update finish before the
            // next key is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int widgetId, int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    @Before
    public void newProcess() {
        // Both maps are reset so no widget state is carried in from an earlier test.
        WidgetProvider.viewMap = null;
        WidgetProvider.displayMap = null;
    }

    @Test
    public void eachWidgetCalculatesOnItsOwn() {
        app.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE).edit().putString("plus4", "+18").commit();
        int first = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // plus4 takes the stored "+18"; minus1 keeps its default of −3; both get a percent sign.
        assertEquals("+18%", text(first, R.id.plus4));
        assertEquals("-3%", text(first, R.id.minus1));

        // The leading * is ignored on an empty display.
        type(first, "*1234+1");
        assertEquals("1,234+1", text(first, R.id.display));
        assertEquals("1,235.00", text(first, R.id.tempResult));
        // A second widget starts empty, and typing 7 on it leaves the first widget's expression as
        // it was.
        int second = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        type(second, "7");
        assertEquals("7", text(second, R.id.display));
        assertEquals("1,234+1", text(first, R.id.display));

        type(first, "=");
        assertEquals("1,235.00", text(first, R.id.display));
        assertEquals("1,234+1", text(first, R.id.tempResult));
        // C after a result deletes its last character: 1,235.00 becomes 1,235.0.
        type(first, "C");
        assertEquals("1,235.0", text(first, R.id.display));
        type(first, "A100");
        widgets.getViewFor(first).findViewById(R.id.plus4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("118.00", text(first, R.id.display));
        assertEquals("100+18%", text(first, R.id.tempResult));
        // Equals after a trailing operator leaves the display unchanged.
        type(second, "+1+=");
        assertEquals("7+1+", text(second, R.id.display));

        // The home key opens the calculator activity.
        type(first, "h");
        assertEquals(TaxVatGstCalculator.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commaFormatMakesTheDecimalKeySendComma() {
        app.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE).edit().putString("tax_vat_gst_format", "###.###.##0,00").commit();
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // A comma-decimal format relabels the decimal key, which then inserts a comma, so "1234.5"
        // shows as 1.234,5.
        assertEquals(",", text(widget, R.id.dot));
        type(widget, "1234.5");
        assertEquals("1.234,5", text(widget, R.id.display));
    }
}
