/*
 * Runs the floating calculator service end to end under Robolectric: starts it, takes the single
 * overlay view it adds through the window manager, then types on that view's keypad, drags it by
 * touch and closes it. The helpers all act on that one captured view, so window must be set before
 * type, text or touch are called. Key labels map to view ids through TaxVatGstCalculatorTest.key,
 * so every keypad test shares one labelling.
 */
package com.zenmevan.calctaxvatgst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowCalcTest {
    private View window;

    private void type(String keys) {
        for (char label : keys.toCharArray()) {
            window.findViewById(TaxVatGstCalculatorTest.key(label)).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * A fresh event with no offset, so its raw position equals the x and y given.
     */
    private void touch(int action, float rawX, float rawY) {
        window.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, rawX, rawY, 0));
    }

    @Test
    public void overlayKeypadCalculatesDragsAndCloses() {
        // The stored precision is 3 while the static field is set to 2, so the three-decimal
        // results below show the service takes its precision from the preferences when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE)
                .edit().putInt("tax_vat_gst_decimal", 3).commit();
        TaxVatGstCalculator.decimalNumber = 2;
        ServiceController<FloatingWindowCalc> controller = Robolectric.buildService(FloatingWindowCalc.class).create().startCommand(0, 1);
        FloatingWindowCalc service = controller.get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        window = views.get(0);

        // Operators typed on an empty display are ignored and leave it blank.
        type("*/%");
        assertEquals("", text(R.id.display));
        type("1234+1");
        assertEquals("1,234+1", text(R.id.display));
        assertEquals("1,235.000", text(R.id.tempResult));
        // Equals moves the result onto the display and the finished expression into the preview
        // line.
        type("=");
        assertEquals("1,235.000", text(R.id.display));
        assertEquals("1,234+1", text(R.id.tempResult));
        // "+2C" appends a plus and a 2, then deletes the 2; the next equals, with a trailing
        // operator, changes nothing.
        type("+2C");
        assertEquals("1,235.000+", text(R.id.display));
        type("=");
        assertEquals("1,235.000+", text(R.id.display));
        type("A100");
        // plus4 adds 18% to 100, giving 118.000, and the preview shows the expression 100+18%.
        window.findViewById(R.id.plus4).performClick();
        assertEquals("118.000", text(R.id.display));
        assertEquals("100+18%", text(R.id.tempResult));
        type("*2");
        assertEquals("118.000\u00d72", text(R.id.display));
        assertEquals("236.000", text(R.id.tempResult));

        // Dragging from (500, 500) to (560, 470) moves the window by the same delta, so x becomes
        // 60 and y becomes −30.
        touch(MotionEvent.ACTION_DOWN, 500, 500);
        touch(MotionEvent.ACTION_MOVE, 560, 470);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(60, params.x);
        assertEquals(-30, params.y);

        // Home stops the service itself and removes its overlay, leaving no views.
        window.findViewById(R.id.home).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, windows.getViews().size());
        controller.destroy();
    }
}
