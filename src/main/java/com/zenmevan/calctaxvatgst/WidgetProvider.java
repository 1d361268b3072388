/*
 * Runs a calculator on the home screen as an app widget. updateAppWidget builds each widget's
 * layout, labels the preset percent keys from SharedPreferences, and binds every key to a
 * broadcast whose action is "calc;<key>;<widgetId>". onReceive parses that action, edits the
 * widget's expression in displayMap, and evaluates it through TaxVatGstCalculator. It then pushes
 * the cached RemoteViews for that widget only. Before any key is handled, onReceive sets the
 * static number format, separator flag and decimal count on TaxVatGstCalculator, so evaluation and
 * formatting see the current preferences.
 */
package com.zenmevan.calctaxvatgst;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Current expression or last result per widget, keyed by the widget id as a string; an absent
     * entry means an empty display.
     */
    static HashMap<String,String> displayMap;
    /**
     * Last RemoteViews built for each widget, keyed like displayMap; null until updateAppWidget has
     * run in this process.
     */
    static HashMap<String,RemoteViews> viewMap;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int widgetId : appWidgetIds) {
            // A failure while binding one widget is printed and skipped, so the remaining ids are
            // still updated.
            try {
                updateAppWidget(context, appWidgetManager, widgetId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh RemoteViews on every call and caches it in viewMap, replacing the previous
     * one; the widget's entry in displayMap is left as it is.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int widgetId) throws  Exception{

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // Created once per process, so binding one widget keeps the others' expressions and views.
        if(viewMap==null){
            viewMap=new HashMap<>();
            displayMap=new HashMap<>();
        }
        // The key is the id as a string, which is the same form onReceive uses for lookups.
        viewMap.put(widgetId+"",views);

        SharedPreferences sp= context.getSharedPreferences( "FINANCIAL_CALCULATORS", Context.MODE_PRIVATE);
        // Labels come from stored preferences with fallbacks; for example, an unset "plus1" shows
        // "+3%".
        views.setTextViewText(R.id.plus1,sp.getString("plus1","+3")+"%");
        views.setTextViewText(R.id.plus2,sp.getString("plus2","+5")+"%");
        views.setTextViewText(R.id.plus3,sp.getString("plus3","+12")+"%");
        views.setTextViewText(R.id.plus4,sp.getString("plus4","+18")+"%");
        views.setTextViewText(R.id.plus5,sp.getString("plus5","+28")+"%");

        views.setTextViewText(R.id.minus1,sp.getString("minus1","-3")+"%");
        views.setTextViewText(R.id.minus2,sp.getString("minus2","-5")+"%");
        views.setTextViewText(R.id.minus3,sp.getString("minus3","-12")+"%");
        views.setTextViewText(R.id.minus4,sp.getString("minus4","-18")+"%");
        views.setTextViewText(R.id.minus5,sp.getString("minus5","-28")+"%");

        views.setOnClickPendingIntent(R.id.digit0, clickButton(context,"0",widgetId));
        views.setOnClickPendingIntent(R.id.digit1, clickButton(context,"1",widgetId));
        views.setOnClickPendingIntent(R.id.digit2, clickButton(context,"2",widgetId));
        views.setOnClickPendingIntent(R.id.digit3, clickButton(context,"3",widgetId));
        views.setOnClickPendingIntent(R.id.digit4, clickButton(context,"4",widgetId));
        views.setOnClickPendingIntent(R.id.digit5, clickButton(context,"5",widgetId));
        views.setOnClickPendingIntent(R.id.digit6, clickButton(context,"6",widgetId));
        views.setOnClickPendingIntent(R.id.digit7, clickButton(context,"7",widgetId));
        views.setOnClickPendingIntent(R.id.digit8, clickButton(context,"8",widgetId));
        views.setOnClickPendingIntent(R.id.digit9, clickButton(context,"9",widgetId));

        // Each preset key sends its own label as the button text; for example, "+3%" is more than
        // one character and ends in "%", so onReceive takes the percent-preset branch for it.
        views.setOnClickPendingIntent(R.id.plus1, clickButton(context,sp.getString("plus1","+3")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.plus2, clickButton(context,sp.getString("plus2","+5")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.plus3, clickButton(context,sp.getString("plus3","+12")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.plus4, clickButton(context,sp.getString("plus4","+18")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.plus5, clickButton(context,sp.getString("plus5","+28")+"%",widgetId));

        views.setOnClickPendingIntent(R.id.minus1, clickButton(context,sp.getString("minus1","-3")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.minus2, clickButton(context,sp.getString("minus2","-5")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.minus3, clickButton(context,sp.getString("minus3","-12")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.minus4, clickButton(context,sp.getString("minus4","-18")+"%",widgetId));
        views.setOnClickPendingIntent(R.id.minus5, clickButton(context,sp.getString("minus5","-28")+"%",widgetId));

        views.setOnClickPendingIntent(R.id.percent, clickButton(context,context.getResources().getString(R.string.percent),widgetId));


        views.setOnClickPendingIntent(R.id.dot,
                 clickButton(context,context.getResources().getString(R.string.dot),widgetId));

        views.setOnClickPendingIntent(R.id.equal,
                clickButton(context,context.getResources().getString(R.string.equal),widgetId));
        views.setOnClickPendingIntent(R.id.plus,
                clickButton(context,context.getResources().getString(R.string.plus),widgetId));
        views.setOnClickPendingIntent(R.id.min,
                clickButton(context,context.getResources().getString(R.string.minus),widgetId));
        views.setOnClickPendingIntent(R.id.mul,
                clickButton(context,context.getResources().getString(R.string.mul),widgetId));
        views.setOnClickPendingIntent(R.id.div,
                clickButton(context,context.getResources().getString(R.string.div),widgetId));
        // "C" and "AC" are literal codes that onReceive matches for delete-last and clear-all.
        views.setOnClickPendingIntent(R.id.del,
                clickButton(context,"C",widgetId));
        views.setOnClickPendingIntent(R.id.clearAll,
                clickButton(context,"AC",widgetId));

        Intent go=new Intent(context,TaxVatGstCalculator.class);
        // Using the widget id as the request code keeps a separate launch PendingIntent for each
        // widget.
        views.setOnClickPendingIntent(R.id.home, PendingIntent.getActivity(context, widgetId, go, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The default format follows the locale: a ',' decimal separator (for example, in a German
        // locale) selects the last entry of currencyFormats, anything else selects the first. A
        // stored preference overrides either default.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        String format=TaxVatGstCalculator.currencyFormats[0];
        if(symbols.getDecimalSeparator()==','){
            format=TaxVatGstCalculator.currencyFormats[TaxVatGstCalculator.currencyFormats.length-1];
        }
        TaxVatGstCalculator.currencyFormat =sp.getString("tax_vat_gst_format",format);

        //可能改变小数点和小数分隔符
        if(TaxVatGstCalculator.currencyFormat.equals(TaxVatGstCalculator.currencyFormats[TaxVatGstCalculator.currencyFormats.length-1])){
            //swap . and ,
            views.setTextViewText(R.id.dot,",");
            // With the last format selected, the dot key is relabelled "," and sends the comma
            // string instead of the dot string. Because it is set after the earlier dot binding,
            // this binding is the one the widget ends up with.
            views.setOnClickPendingIntent(R.id.dot,
                    clickButton(context,context.getResources().getString(R.string.comma),widgetId));
        }else{
            views.setTextViewText(R.id.dot,".");
            views.setOnClickPendingIntent(R.id.dot,
                    clickButton(context,context.getResources().getString(R.string.dot),widgetId));
        }


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * super dispatches the standard widget broadcasts, including the update broadcast that reaches
     * onUpdate. The rest of the method handles only this widget's own "calc" actions.
     */
    @Override
    public void onReceive(Context context, Intent intent){
        super.onReceive(context, intent);
        SharedPreferences sp= context.getSharedPreferences( "FINANCIAL_CALCULATORS", Context.MODE_PRIVATE);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        String format=TaxVatGstCalculator.currencyFormats[0];
        if(symbols.getDecimalSeparator()==','){
            format=TaxVatGstCalculator.currencyFormats[TaxVatGstCalculator.currencyFormats.length-1];
        }
        TaxVatGstCalculator.currencyFormat =sp.getString("tax_vat_gst_format",format);

        //可能改变小数点和小数分隔符
        if(TaxVatGstCalculator.currencyFormat.equals(TaxVatGstCalculator.currencyFormats[TaxVatGstCalculator.currencyFormats.length-1])){
            // isSeparatorUS is false exactly when the last (comma-decimal) format is in effect.
            TaxVatGstCalculator.isSeparatorUS=false;
        }else{
            TaxVatGstCalculator.isSeparatorUS=true;
        }

        // Decimal places used by evaluation, defaulting to 2.
        TaxVatGstCalculator.decimalNumber=sp.getInt("tax_vat_gst_decimal",2);

        // The static maps are lost when the process restarts. Rebuilding every widget here
        // recreates them before the lookups below. Any expression that was in progress is gone, so
        // the display starts empty.
        if(viewMap==null){
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);

        }

        String action=intent.getAction();
        if(action!=null && action.startsWith("calc")){
            // An action of "calc;7;42" splits into ["calc", "7", "42"], which gives key "7" and
            // widget id 42.
            String[] arr=action.split(";");
            String button=arr[1];
            int widgetId=Integer.parseInt(arr[2]);
            RemoteViews views = viewMap.get(widgetId+"");
            // This falls back to a bare layout when no cached views exist for the id.
            if(views==null){
                views = new RemoteViews(context.getPackageName(), R.layout.widget);
            }
            String display= displayMap.get(widgetId+"");
            if(button.equals("=")){
                try {
                    // If evaluation fails, the display keeps the expression and the update is
                    // skipped, so the views stay as they were.
                    String res= Util.addSeparator(TaxVatGstCalculator.evaluate(display));
                    // An empty formatted result returns before any view update.
                    if("".equals(res)) return;
                    views.setTextViewText(R.id.display, res);
                    // After "=", tempResult shows the expression that was evaluated and the
                    // display shows the result. Because displayMap now holds the result, further
                    // keys continue from it.
                    views.setTextViewText(R.id.tempResult,display);
                    displayMap.put(widgetId+"",res);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else if(button.equals("C")){//删除键
                // Delete removes the last character, normalizes the text and shows a live
                // evaluation; for example, "125" becomes "12" and tempResult shows the value of
                // "12".
                if(display!=null && !display.equals("")){
                    display=display.substring(0,display.length()-1);
                    display=Util.processStr(display);
                    views.setTextViewText(R.id.display, display);
                    views.setTextViewText(R.id.tempResult,Util.addSeparator(TaxVatGstCalculator.evaluate(display)));
                    displayMap.put(widgetId+"",display);
                }else{
                    // When there is nothing to delete, both fields are blanked and displayMap is
                    // left unchanged.
                    views.setTextViewText(R.id.display, "");
                    views.setTextViewText(R.id.tempResult,"");
                }
            }else if(button.equals("AC")){//全部清空
                views.setTextViewText(R.id.display, "");
                views.setTextViewText(R.id.tempResult,"");
                // Removing the entry makes the next key behave as it does on an empty display.
                displayMap.remove(widgetId+"");
            }else{
                if(display==null || "".equals(display)){
                    //if %, x or / is pressed while the text field is empty then do nothing
                    if (button.equals("%") || button.equals("\u00D7") || button.equals("\u00F7")) {
                        return;
                    }
                    // A digit, "+", a minus key or a preset percent key can start the expression.
                    display=button;
                }else if(TaxVatGstCalculator.isOperator(display.charAt(display.length()-1)) && TaxVatGstCalculator.isOperator(button)){
                    //Two consecutive operators are not allowed.
                    return;
                }else{
                    display+=button;
                }

                // Normalized by Util.processStr before storing, so the stored and displayed texts
                // are the same string.
                display=Util.processStr(display);
                displayMap.put(widgetId+"",display);

                views.setTextViewText(R.id.display, display);
                // tempResult previews the evaluated value after each key.
                views.setTextViewText(R.id.tempResult,Util.addSeparator(TaxVatGstCalculator.evaluate(display)));

                // This branch handles only the preset keys, such as "+12%"; a one-character key
                // such as "%" fails the length check. The result map starts with the plain
                // evaluation and is passed to evaluatePercent. Whatever it holds afterwards
                // becomes the display and the stored expression, while tempResult shows the
                // expression as entered.
                if(button.length()>1 && button.endsWith("%")){
                    Map<String, String> result=new HashMap<>();
                    result.put("result",Util.addSeparator(TaxVatGstCalculator.evaluate(display)));
                    TaxVatGstCalculator.evaluatePercent(display,result,context);
                    views.setTextViewText(R.id.display, result.get("result"));
                    views.setTextViewText(R.id.tempResult, display);
                    displayMap.put(widgetId+"", result.get("result"));
                }
            }

            // Only the widget that sent the key is updated.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Every button shares request code 0, so PendingIntents differ only by their action string;
     * for example, "calc;7;42" and "calc;7;43" stay distinct. With FLAG_UPDATE_CURRENT, keys that
     * produce the same action share one PendingIntent.
     */
    private static PendingIntent clickButton(Context context,String b,int appWidgetId){
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("calc;"+b+";"+appWidgetId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
