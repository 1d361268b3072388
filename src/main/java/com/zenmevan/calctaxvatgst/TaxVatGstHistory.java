/*
 * Lists the saved tax/VAT/GST calculations, which are kept as a string set under
 * tax_vat_gst_history in the FINANCIAL_CALCULATORS preferences. createList copies the set, sorts
 * it in descending order, splits each entry into two row fields and binds them to a
 * ColorAlternatvieAdapter. Tapping a row offers to reopen that calculation in TaxVatGstCalculator
 * or to delete the entry, after which the set is rewritten and createList rebuilds the list. The
 * menu's delete item removes the whole key after confirmation.
 */
package com.zenmevan.calctaxvatgst;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaxVatGstHistory extends AppCompatActivity {

    private final int DELETE_ID = 0;
    ColorAlternatvieAdapter mAdapter;
    /**
     * The activity context is kept here for dialogs and intents built inside anonymous listeners,
     * where this would refer to the listener.
     */
    private Context myApp = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setTheme(this);
        setContentView(R.layout.listview);
        setTitle("Tax/VAT/GST History");
        createList();
    }

    private void createList() {
        final SharedPreferences settings = getSharedPreferences("FINANCIAL_CALCULATORS", Context.MODE_PRIVATE);
        // An empty set is the default when nothing is saved. The entries are copied into a new
        // ArrayList because a set returned by getStringSet must not be modified, so sorting and
        // removal work on the copy.
        final Set<String> tax_vat_gst_history = settings.getStringSet("tax_vat_gst_history", new HashSet<String>());

        List<String> list = new ArrayList<String>(tax_vat_gst_history);

        // Rows are built in this order, so a click position indexes the same entry in list and in
        // myData.
        Collections.sort(list, Collections.reverseOrder());

        final List<Map<String, String>> myData = new ArrayList<Map<String, String>>();
        String text = "";

        for(int i=0; i<list.size(); i++)
        {
            Map<String, String> item = new HashMap<String, String>();
            text = list.get(i);
            text = Util.utlStr(text);
            // Text before the first ';' fills text1 and the next part fills text2, and any further
            // parts are ignored. The length checks matter because an entry of just ';' splits to
            // an empty array.
            String[] parts = text.split(";");
            if(parts.length>0) item.put( "text1", parts[0]);
            if(parts.length>1) item.put( "text2", parts[1]);
            myData.add(item);
        }

        mAdapter = new ColorAlternatvieAdapter
                (
                        this, 
                        myData, 
                        R.layout.tax_vat_gst_history_list_row, 
                        new String[] { "text1", "text2" }, 
                        new int[] { R.id.text1, R.id.text2 }
                );  
        final ListView list_view = findViewById(R.id.listview);
        list_view.setAdapter(mAdapter);

        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                final String text1 = myData.get(position).get("text1");
                DialogInterface.OnClickListener delete_listener = new DialogInterface.OnClickListener()    
                {
                    public void onClick(DialogInterface dialog,int id)    
                    {
                        SharedPreferences.Editor editor = getSharedPreferences("FINANCIAL_CALCULATORS", Context.MODE_PRIVATE).edit();
                        // position indexes the sorted copy, matching the tapped row. The rest is
                        // saved as a new set with commit, which writes synchronously, before
                        // createList reads the preferences again.
                        list.remove(position);
                        editor.putStringSet("tax_vat_gst_history", new LinkedHashSet<String>(list));
                        editor.commit();
                        createList();
                    }

                };
                DialogInterface.OnClickListener display_listener = new DialogInterface.OnClickListener()    
                {
                    public void onClick(DialogInterface dialog,int id)    
                    {
                        Intent myIntent = new Intent(myApp, TaxVatGstCalculator.class);
                        Bundle bundle = new Bundle();
                        // Only the text before the first '=' is passed as input, so "100+5%=105"
                        // sends "100+5%".
                        bundle.putString("input", text1.split("=")[0]);
                        myIntent.putExtras(bundle);
                        startActivity(myIntent);
                    }
                };
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(myApp);
                alertDialog.setTitle(text1)
                .setMessage("Do you want to display or delete this calculation?")
                .setCancelable(true)
                .setPositiveButton("Display", display_listener)    
                .setNegativeButton(getString(R.string.delete), delete_listener)
                .setNeutralButton(getString(R.string.cancel), null);
                alertDialog.show();
            }       
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // SHOW_AS_ACTION_ALWAYS keeps the delete icon in the action bar instead of the overflow
        // menu.
        menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.delete)
        .setIcon(R.drawable.ic_action_discard)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case DELETE_ID:
            deleteTransactions();
            return true;
        case android.R.id.home:
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Nothing is removed until OK is pressed; the cancel button has no listener, so it only closes
     * the dialog.
     */
    private void deleteTransactions() {
        DialogInterface.OnClickListener ok_delete_transactions = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final SharedPreferences settings = getSharedPreferences("FINANCIAL_CALCULATORS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // With the key removed, the next getStringSet call returns its default empty set.
                editor.remove("tax_vat_gst_history");
                editor.commit();
                Util.reset(myApp);
            }
        };
        Util.createFileOpenDialog(myApp, null, getString(R.string.alert),
                android.R.drawable.ic_dialog_alert, "Do you want to delete all calculations?", getResources().getString(R.string.ok),
                ok_delete_transactions, getResources().getString(R.string.cancel), null).show();
    }
}
