/*
 * Runs a small calculator inside a draggable overlay window, kept alive by a started Service.
 * onCreate copies number-format settings from the FINANCIAL_CALCULATORS preferences into static
 * fields of TaxVatGstCalculator, inflates the calculator layout and labels its percent keys. It
 * then wires the keys to one shared click listener and adds the view through the WindowManager.
 * That listener keeps the expression in display, shows it in input and shows a running evaluation
 * in tempResult, while isCalculated marks the moment after equals. A touch listener moves the
 * window by changing its offsets, and the close button or onDestroy removes it.
 */
package com.zenmevan.calctaxvatgst;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FloatingWindowCalc extends Service 
{
    private ViewGroup floatView;
    private int LAYOUT_TYPE;
    /**
     * Shared with the drag listener, which rewrites its x and y offsets and passes them back
     * through updateViewLayout.
     */
    private WindowManager.LayoutParams floatWindowLayoutParam;
    private WindowManager windowManager;
    private ImageButton home;
    private Button plus, min, mul, div, equal, digit0, digit1, digit2,
    digit3, digit4, digit5, digit6, digit7, digit8, digit9, dot, clear,
    percent, clearAll, plus1, plus2, plus3, plus4, plus5, 
    minus1, minus2, minus3, minus4, minus5;
    TextView input, tempResult;
    /**
     * True only right after equals succeeds; the next digit key then starts a new expression, and
     * any other key clears the flag and continues from the result.
     */
    boolean isCalculated = false;
    /**
     * Holds the expression as typed, kept apart from the TextViews; after equals or a percent key
     * it holds the formatted result, so later keys build on it.
     */
    private String display = "";


    /**
     * Returning null means nothing can bind to the service, so it runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() 
    {
        super.onCreate();
        // The window is 300 by 400 density-independent pixels converted to pixels; at a density of
        // 2.0 that is 600 by 800.
        float pixelSize300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                getResources().getDisplayMetrics());
        float pixelSize400 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400,
                getResources().getDisplayMetrics());
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        Locale myLocale = Locale.getDefault();
        SharedPreferences settings = getSharedPreferences("FINANCIAL_CALCULATORS", Context.MODE_PRIVATE);
        DecimalFormatSymbols d = new DecimalFormatSymbols(myLocale);
        // A saved tax_vat_gst_format wins; otherwise locales whose decimal separator is a comma
        // default to the last entry of currencyFormats and all others default to the first entry.
        TaxVatGstCalculator.currencyFormat = settings.getString("tax_vat_gst_format", 
                (d.getDecimalSeparator() == ',') ? TaxVatGstCalculator.currencyFormats[TaxVatGstCalculator.currencyFormats.length-1]
                        : TaxVatGstCalculator.currencyFormats[0]);
        // Only a match with the last entry counts as comma-separated, so any other stored format
        // is treated as dot-separated.
        if(TaxVatGstCalculator.currencyFormat.equals(TaxVatGstCalculator.currencyFormats[TaxVatGstCalculator.currencyFormats.length-1])) {
            // Comma as decimal separator
            TaxVatGstCalculator.isSeparatorUS = false;
        }
        else {
            // Dot as decimal separator
            TaxVatGstCalculator.isSeparatorUS = true;
        }
        // These are static fields of TaxVatGstCalculator and are set here before any key listener
        // below can call its evaluate methods; tax_vat_gst_decimal defaults to 2.
        TaxVatGstCalculator.decimalNumber = settings.getInt("tax_vat_gst_decimal", 2);
        // Inflated with no parent because the WindowManager attaches the view, not an activity
        // layout.
        floatView = (ViewGroup) inflater.inflate(R.layout.widget, null);
        LinearLayout mainCalc = floatView.findViewById(R.id.calc);
        mainCalc.setBackgroundColor(0x88000000);
        input = floatView.findViewById(R.id.display);
        tempResult = floatView.findViewById(R.id.tempResult);
        digit0 = floatView.findViewById(R.id.digit0);
        digit1 = floatView.findViewById(R.id.digit1);
        digit2 = floatView.findViewById(R.id.digit2);
        digit3 = floatView.findViewById(R.id.digit3);
        digit4 = floatView.findViewById(R.id.digit4);
        digit5 = floatView.findViewById(R.id.digit5);
        digit6 = floatView.findViewById(R.id.digit6);
        digit7 = floatView.findViewById(R.id.digit7);
        digit8 = floatView.findViewById(R.id.digit8);
        digit9 = floatView.findViewById(R.id.digit9);
        dot = floatView.findViewById(R.id.dot);
        // The click listener appends each key's label text, so this label decides which separator
        // goes into the expression.
        if(TaxVatGstCalculator.isSeparatorUS) dot.setText(".");
        else dot.setText(",");
        div = floatView.findViewById(R.id.div);
        mul = floatView.findViewById(R.id.mul);
        min = floatView.findViewById(R.id.min);
        plus = floatView.findViewById(R.id.plus);
        equal = floatView.findViewById(R.id.equal);
        percent = floatView.findViewById(R.id.percent);
        plus1 = floatView.findViewById(R.id.plus1);
        plus2 = floatView.findViewById(R.id.plus2);
        plus3 = floatView.findViewById(R.id.plus3);
        plus4 = floatView.findViewById(R.id.plus4);
        plus5 = floatView.findViewById(R.id.plus5);
        minus1 = floatView.findViewById(R.id.minus1);
        minus2 = floatView.findViewById(R.id.minus2);
        minus3 = floatView.findViewById(R.id.minus3);
        minus4 = floatView.findViewById(R.id.minus4);
        minus5 = floatView.findViewById(R.id.minus5);
        // Percent-key labels come from preferences with a % appended, so a stored "+7" shows as
        // "+7%"; the click listener recognises these keys by a label longer than one character
        // that ends in %.
        plus1.setText(settings.getString("plus1", "+3")+"%");
        plus2.setText(settings.getString("plus2", "+5")+"%");
        plus3.setText(settings.getString("plus3", "+12")+"%");
        plus4.setText(settings.getString("plus4", "+18")+"%");
        plus5.setText(settings.getString("plus5", "+28")+"%");
        minus1.setText(settings.getString("minus1", "-3")+"%");
        minus2.setText(settings.getString("minus2", "-5")+"%");
        minus3.setText(settings.getString("minus3", "-12")+"%");
        minus4.setText(settings.getString("minus4", "-18")+"%");
        minus5.setText(settings.getString("minus5", "-28")+"%");
        // click is an instance field initialised when the service object is constructed, so it
        // already exists when onCreate wires it here.
        digit0.setOnClickListener(click);
        digit1.setOnClickListener(click);
        digit2.setOnClickListener(click);
        digit3.setOnClickListener(click);
        digit4.setOnClickListener(click);
        digit5.setOnClickListener(click);
        digit6.setOnClickListener(click);
        digit7.setOnClickListener(click);
        digit8.setOnClickListener(click);
        digit9.setOnClickListener(click);
        dot.setOnClickListener(click);
        div.setOnClickListener(click);
        mul.setOnClickListener(click);
        min.setOnClickListener(click);
        plus.setOnClickListener(click);
        equal.setOnClickListener(click);
        percent.setOnClickListener(click);
        plus1.setOnClickListener(click);
        plus2.setOnClickListener(click);
        plus3.setOnClickListener(click);
        plus4.setOnClickListener(click);
        plus5.setOnClickListener(click);
        minus1.setOnClickListener(click);
        minus2.setOnClickListener(click);
        minus3.setOnClickListener(click);
        minus4.setOnClickListener(click);
        minus5.setOnClickListener(click);
        clear = floatView.findViewById(R.id.del);
        clearAll = floatView.findViewById(R.id.clearAll);
        clear.setOnClickListener(click);
        clearAll.setOnClickListener(click);
        // TYPE_APPLICATION_OVERLAY is the overlay type the platform requires from API level 26
        // (VERSION_CODES.O); older levels use TYPE_TOAST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_TYPE = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // FLAG_NOT_FOCUSABLE leaves keyboard focus with the app underneath while the buttons still
        // receive taps; TRANSLUCENT lets the partly transparent background show through.
        floatWindowLayoutParam = new WindowManager.LayoutParams((int) pixelSize300,
                (int) pixelSize400,
                LAYOUT_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,  
                PixelFormat.TRANSLUCENT);
        // With CENTER gravity, x and y are offsets from the screen centre, so 0,0 centres the
        // window and dragging only changes these offsets.
        floatWindowLayoutParam.gravity = Gravity.CENTER;
        floatWindowLayoutParam.x = 0;
        floatWindowLayoutParam.y = 0;
        windowManager.addView(floatView, floatWindowLayoutParam);
        home = floatView.findViewById(R.id.home);
        home.setImageResource(R.drawable.ic_close);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                // Removing the view here leaves it with no parent, which is the condition
                // onDestroy checks before it removes the view.
                stopSelf();
                windowManager.removeView(floatView);         
            }
        });
        // Drag the floating window around
        floatView.setOnTouchListener(new View.OnTouchListener() 
        {
            // Per-gesture state: on ACTION_DOWN, x and y record the window offset and px and py
            // record the raw pointer position.
            final WindowManager.LayoutParams floatWindowLayoutUpdateParam = floatWindowLayoutParam;
            double x;
            double y;
            double px;
            double py;
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                switch (event.getAction()) 
                {
                    case MotionEvent.ACTION_DOWN:
                        x = floatWindowLayoutUpdateParam.x;
                        y = floatWindowLayoutUpdateParam.y;
                        // Raw screen coordinates stay fixed while the window moves, whereas
                        // coordinates relative to the view would shift with every update.
                        px = event.getRawX();
                        py = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new offset is the start offset plus the pointer travel: a window at
                        // x 0, pressed at raw x 100 and dragged to 160, moves to x 60.
                        floatWindowLayoutUpdateParam.x = (int) (x + event.getRawX() - px);
                        floatWindowLayoutUpdateParam.y = (int) (y + event.getRawY() - py);
                        windowManager.updateViewLayout(floatView, floatWindowLayoutUpdateParam);
                        break;
                }
                return false;
            }
        });
    }

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Equals, delete and clear-all have their own cases; every other key (digits,
            // operators, % and the percent keys) goes through default using its label text.
            switch (v.getId()) {
            default:
                String str = ((Button) v).getText().toString();
                // After a result, a numeric label discards the old expression and clears both
                // lines, so typing starts over; an operator label continues from the result held
                // in display.
                if (TaxVatGstCalculator.isNumeric(str) && isCalculated) {
                    input.setText(null);
                    tempResult.setText(null);
                    display = "";
                }
                isCalculated = false;
                // An empty expression cannot start with %, × or ÷; such a key is ignored, and
                // resetting the flag above is its only effect.
                if (display == null || "".equals(display)) 
                {
                    if (str.equals("%") || str.equals("\u00d7") || str.equals("\u00f7")) 
                        return;
                    else
                    {
                        display = str;
                    }
                } 
                else 
                {
                    // When both the last character and the new label count as operators under
                    // isOperator, the key is dropped instead of appended.
                    if (TaxVatGstCalculator.isOperator(display.charAt(display.length() - 1)) && TaxVatGstCalculator.isOperator(str))
                        return;
                    else
                        display += str;
                }
                // On every key the preview in tempResult is refreshed with the current expression,
                // evaluated and passed through Util.addSeparator.
                display = Util.processStr(display);
                input.setText(display);
                tempResult.setText(Util.addSeparator(TaxVatGstCalculator.evaluate(display)));

                // The label is already appended to display at this point; percent keys differ from
                // the plain % key by length, since "+5%" has more than one character and "%" does
                // not.
                if (str.length() > 1 && str.endsWith("%")) {
                    // result is seeded with the ordinary evaluation of the expression before the
                    // map is handed to evaluatePercent.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("result", Util.addSeparator(TaxVatGstCalculator.evaluate(display)));
                    TaxVatGstCalculator.evaluatePercent(display, map, FloatingWindowCalc.this);
                    // After evaluatePercent, the main line shows the map's "result" and the
                    // expression moves to tempResult; the next key continues from the result.
                    input.setText(map.get("result"));
                    tempResult.setText(display);
                    display = map.get("result");
                }
                break;
            case R.id.equal:
                // The expression stays visible in tempResult while display becomes the formatted
                // result, so the next operator builds on it. One that cannot be evaluated stays.
                String result = TaxVatGstCalculator.evaluate(display);
                if ("".equals(result))
                    break;
                tempResult.setText(display);
                display = Util.addSeparator(result);

                input.setText(display);
                // Setting the flag makes the next digit key start a fresh expression.
                isCalculated = true;
                break;
            case R.id.del:
                // With nothing to delete, only the two lines are cleared; otherwise the last
                // character is cut, so "12+3" becomes "12+", before processStr runs and the
                // preview is recomputed.
                if (display == null || display.equals("")) {
                    input.setText(null);
                    tempResult.setText(null);
                }
                else {
                    display = display.substring(0, display.length() - 1);
                    display = Util.processStr(display);
                    input.setText(display);
                    tempResult.setText(Util.addSeparator(TaxVatGstCalculator.evaluate(display)));
                }
                // Deleting after a result clears the flag, so the next digit appends to the
                // shortened text instead of starting over.
                isCalculated = false;
                break;
            // Resets the expression, both lines and the flag, the same state a newly created
            // window starts in.
            case R.id.clearAll:
                input.setText(null);
                tempResult.setText(null);
                display = "";
                isCalculated = false;
                break;
            }
        }
    };

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        stopSelf();
        // The close button may already have removed the view
        if (floatView.getParent() != null) {
            windowManager.removeView(floatView);
        }
    }
}
