/*
 * Settings screen for the tax/VAT/GST calculator. onCreate reads stored values from the shared
 * preferences file named by Util.FINANCIAL_CALCULATORS into two spinners, ten quick-rate fields,
 * and the theme and minus-mode radio buttons, and saveSettings writes them back under the same
 * keys. saveSettings runs on every onPause and again before the floating calculator service
 * starts, so edits persist without an explicit save. The Save button instead hands the "myData"
 * extra of the launching intent to TaxVatGstCalculator.save. After writing, saveSettings hides the
 * soft keyboard and refreshes every placed WidgetProvider widget.
 */
package com.zenmevan.calctaxvatgst;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TaxVatGstSettings extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners below can pass it where a Context is
     * needed.
     */
    private Context myApp = this;

    private Spinner spinner, formatSpinner;
    private EditText plus1, plus2, plus3, plus4, plus5;
    private EditText minus1, minus2, minus3, minus4, minus5;
    /**
     * Labels for the list at the bottom of the screen; their order must match the positions 0, 1
     * and 2 tested in onItemClick.
     */
    private String[] appArr = new String[]{ "Financial Calculators", "Expense Manager", "Stock Quote"};

    private RadioButton rdLight, rdDark;
    private RadioButton rdSubtractGST, rdPercentOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated views pick it up.
        Util.setTheme(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Tax/VAT/GST Settings");

        setContentView(R.layout.tax_vat_gst_settings);

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version != null) {
                // When the package reports a version name, it replaces the title set above; if the
                // lookup fails, that title stays.
                setTitle("Version - " + version);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A list view of the format array is needed only for indexOf, which finds the spinner
        // position of the current format.
        List formatsList = Arrays.asList(TaxVatGstCalculator.currencyFormats);
        SharedPreferences settings = this.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE);

        formatSpinner = findViewById(R.id.formatSpinner);
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, TaxVatGstCalculator.currencyFormats);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);
        formatSpinner.setSelection(formatsList.indexOf(TaxVatGstCalculator.currencyFormat));

        spinner = findViewById(R.id.spinner); // decimal-digit
        // The stored digit count is offset by 2 to give the spinner position: a stored 2 selects
        // position 0 and a stored 4 selects position 2. saveSettings adds the 2 back.
        spinner.setSelection(settings.getInt("tax_vat_gst_decimal", 2) - 2);

        plus1 = findViewById(R.id.plus1);
        plus2 = findViewById(R.id.plus2);
        plus3 = findViewById(R.id.plus3);
        plus4 = findViewById(R.id.plus4);
        plus5 = findViewById(R.id.plus5);
        minus1 = findViewById(R.id.minus1);
        minus2 = findViewById(R.id.minus2);
        minus3 = findViewById(R.id.minus3);
        minus4 = findViewById(R.id.minus4);
        minus5 = findViewById(R.id.minus5);
        // Defaults apply only when a key is absent: +3, +5, +12, +18 and +28, and the same rates
        // negated.
        plus1.setText(settings.getString("plus1", "+3"));
        plus2.setText(settings.getString("plus2", "+5"));
        plus3.setText(settings.getString("plus3", "+12"));
        plus4.setText(settings.getString("plus4", "+18"));
        plus5.setText(settings.getString("plus5", "+28"));
        minus1.setText(settings.getString("minus1", "-3"));
        minus2.setText(settings.getString("minus2", "-5"));
        minus3.setText(settings.getString("minus3", "-12"));
        minus4.setText(settings.getString("minus4", "-18"));
        minus5.setText(settings.getString("minus5", "-28"));

        // One watcher serves all ten fields. Calling s.replace fires afterTextChanged again on the
        // same field, so mEditing turns that nested call into a no-op instead of recursing.
        TextWatcher keyListener = new TextWatcher() {
            boolean mEditing;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                if (!mEditing) {
                    mEditing = true;

                    // Non-empty text without a leading sign gets "+" prepended, so typing "7"
                    // yields "+7". A minus field cleared and retyped as "5" therefore becomes
                    // "+5", not "-5". Empty text and text that already starts with "-" or "+" are
                    // left as they are.
                    if (!"".equals(s.toString()) && !s.toString().startsWith("-") && !s.toString().startsWith("+")) {
                        String digits = "+" + s.toString();  // Reformat s to add +
                        s.replace(0, s.length(), digits);
                    }

                    mEditing = false;
                }
            }
        };
        plus1.addTextChangedListener(keyListener);
        plus2.addTextChangedListener(keyListener);
        plus3.addTextChangedListener(keyListener);
        plus4.addTextChangedListener(keyListener);
        plus5.addTextChangedListener(keyListener);
        minus1.addTextChangedListener(keyListener);
        minus2.addTextChangedListener(keyListener);
        minus3.addTextChangedListener(keyListener);
        minus4.addTextChangedListener(keyListener);
        minus5.addTextChangedListener(keyListener);

        Button btn = findViewById(R.id.saveButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The list comes from the intent that started this screen; the cast is unchecked,
                // so a different extra type fails only when the list is used.
                List<Map<String, String>> myData = (List<Map<String, String>>) getIntent().getSerializableExtra("myData");

                TaxVatGstCalculator.save(myApp, myData);
            }
        });

        btn = findViewById(R.id.historyButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(myApp, TaxVatGstHistory.class));
            }
        });

        rdLight = findViewById(R.id.rdLight);
        rdDark = findViewById(R.id.rdDark);
        // 0 means light and any other value dark, with dark as the default; Util.setTheme reads
        // the same key.
        int theme = settings.getInt("THEME_INT", 1);
        if (theme == 0) {
            rdLight.setChecked(true);
        } else {
            rdDark.setChecked(true);
        }

        rdSubtractGST = findViewById(R.id.rdSubtractGST);
        rdPercentOff  = findViewById(R.id.rdPercentOff);
        // Compared case-insensitively with "GST"; any other stored value selects percent-off.
        // saveSettings writes back only "GST" or "PERCENT".
        String minusPercentMode = settings.getString("MINUS_PERCENT_MODE", "GST");
        if ("GST".equalsIgnoreCase(minusPercentMode)) {
            rdSubtractGST.setChecked(true);
        } else {
            rdPercentOff.setChecked(true);
        }

        btn = findViewById(R.id.floatingCalcButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From API 23 the overlay permission must be granted at runtime. Without it only
                // the permission dialog is shown and nothing starts, so the user has to press this
                // button again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkOverlayDisplayPermission()) {
                        // Settings are written before finish; onPause saves them once more as the
                        // activity leaves.
                        saveSettings();

                        startService(new Intent(myApp, FloatingWindowCalc.class));
                        finish();

                        // return to Home, so another app can be moved to the foreground
                        Intent homeIntent = new Intent();
                        homeIntent.setAction(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(homeIntent);

                    } else {
                        requestOverlayDisplayPermission();
                    }
                } else {
                    // Below API 23 no runtime check is made, just as checkOverlayDisplayPermission
                    // returns true there.
                    saveSettings();

                    startService(new Intent(myApp, FloatingWindowCalc.class));
                    finish();

                    // return to Home, so another app can be moved to the foreground
                    Intent homeIntent = new Intent();
                    homeIntent.setAction(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(homeIntent);
                }
            }
        });

        // initialize IconTextAdapter
        final ListView listview = findViewById(R.id.listview);
        listview.setAdapter(new IconTextAdapter(this, appArr, R.layout.list_item_icon_text));

        // item click event on listview
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions follow the order of appArr; each one opens the matching store page
                // through ACTION_VIEW.
                if (position == 0){
                    TaxVatGstSettings.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.financial.calculator")));
                }
                if (position == 1){
                    TaxVatGstSettings.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.expensemanager")));
                }
                if (position == 2){
                    TaxVatGstSettings.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.stock")));
                }
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key, RESULT_OK is set before finishing so the caller receives it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here covers every exit: back, Up, opening history, starting the floating
        // calculator, or switching apps.
        saveSettings();
    }

    private void saveSettings() {
        SharedPreferences sharedPrefs = this.getSharedPreferences(Util.FINANCIAL_CALCULATORS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editPrefs = sharedPrefs.edit();

        // The format string itself is stored, looked up by the spinner position, rather than the
        // index.
        editPrefs.putString("tax_vat_gst_format", TaxVatGstCalculator.currencyFormats[formatSpinner.getSelectedItemPosition()] );
        // This reverses the offset applied in onCreate: position 0 is stored as 2 decimal digits.
        editPrefs.putInt("tax_vat_gst_decimal", spinner.getSelectedItemPosition() + 2);
        editPrefs.putString("plus1", plus1.getText().toString());
        editPrefs.putString("plus2", plus2.getText().toString());
        editPrefs.putString("plus3", plus3.getText().toString());
        editPrefs.putString("plus4", plus4.getText().toString());
        editPrefs.putString("plus5", plus5.getText().toString());
        editPrefs.putString("minus1", minus1.getText().toString());
        editPrefs.putString("minus2", minus2.getText().toString());
        editPrefs.putString("minus3", minus3.getText().toString());
        editPrefs.putString("minus4", minus4.getText().toString());
        editPrefs.putString("minus5", minus5.getText().toString());

        // The two checks are independent; if neither button is checked, the stored THEME_INT keeps
        // its old value.
        if (rdLight.isChecked()) {
            editPrefs.putInt("THEME_INT", 0 );
        }
        if (rdDark.isChecked()) {
            editPrefs.putInt("THEME_INT", 1 );
        }

        if (rdSubtractGST.isChecked()) {
            editPrefs.putString("MINUS_PERCENT_MODE", "GST" );
        } else {
            editPrefs.putString("MINUS_PERCENT_MODE", "PERCENT" );
        }

        // commit writes synchronously, so the values are already stored when the widget refresh
        // below runs.
        editPrefs.commit();

        // hide virtual keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, and its window token is needed to hide
        // the keyboard.
        if (imm.isActive() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

        //Update Widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(myApp);
        // The IDs of every placed widget of this provider; each one is updated in its own try, so
        // a single failure does not stop the rest.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(myApp, WidgetProvider.class));

        for (int i = 0; i < appWidgetIds.length; i ++) {
            try {
                WidgetProvider.updateAppWidget(myApp, appWidgetManager, appWidgetIds[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up arrow enabled in onCreate returns RESULT_OK, just as the back key does.
                setResult(RESULT_OK, new Intent());
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a cancellable dialog whose button opens the system "Display over other apps" page for
     * this package. Nothing here reacts when the user returns; the floating-calculator button
     * checks the permission again on its next press.
     */
    private void requestOverlayDisplayPermission() {
        // An AlertDialog is created
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        // This dialog can be closed, just by taping
        // anywhere outside the dialog-box
        builder.setCancelable(true);

        // The title of the Dialog-box is set
        builder.setTitle("Screen Overlay Permission Needed");

        // The message of the Dialog-box is set
        builder.setMessage("Enable 'Display over other apps' from System Settings.");

        // The event of the Positive-Button is set

        builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The app will redirect to the 'Display over other apps' in Settings.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, RESULT_OK);
            }
        });

        // A AlertDialog is created

        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();

        // The AlertDialog is shown
        alertDialog.show();
    }

    private boolean checkOverlayDisplayPermission() {
        // Before Marshmallow the overlay permission is granted at install time
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            // Reports whether the user has granted "Display over other apps" to this app.
            return Settings.canDrawOverlays(this);
        }
    }
}
