package com.zenmevan.calctaxvatgst;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaxVatGstCalculatorTest {
    @Test
    public void keyPressReachesTheField() {
        TaxVatGstCalculator activity = Robolectric.setupActivity(TaxVatGstCalculator.class);
        activity.findViewById(R.id.digit7).performClick();
        assertEquals("7", ((EditText) activity.findViewById(R.id.input)).getText().toString());
    }
}
