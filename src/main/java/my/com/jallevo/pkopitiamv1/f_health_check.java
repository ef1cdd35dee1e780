/*
 * Offers three maintenance actions on two local databases: pkopitiam_db holds products and
 * categories, and pkopitiam_transaction_db holds invoice items. One button recomputes each invoice
 * item's add-on total with a single UPDATE. A second starts data_linking_fix_async_task, which
 * fills in missing category codes and names on invoice items from the product and category tables.
 * The third opens fix_product_category_link for the items that task cannot fix. Both handles are
 * opened in onCreateView and shared with the task, and the task's onPostExecute closes them if the
 * fragment was destroyed while it ran.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class f_health_check extends android.support.v4.app.Fragment {

    public static Fragment newInstance(Context context) {
        return new f_health_check();
    }

    /**
     * Both are opened in onCreateView and read by the task on its background thread, so the task
     * must not start before the view exists.
     */
    SQLiteDatabase posDB, tranDB;
    /**
     * Created in the task's onPreExecute, then updated from doInBackground with the number of rows
     * to scan and the current position.
     */
    ProgressDialog pDialog;
    /**
     * Keeps the latest task so onDestroy can tell whether one is still running. Each tap replaces
     * it with a new instance whose counters start at zero.
     */
    data_linking_fix_async_task My_data_linking_fix_async_task;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_health_check, null);

        Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Button button_data_fix = (Button) view.findViewById(R.id.btn_data_fix);
        button_data_fix.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Recompute the add-on total of every invoice item
                tranDB.execSQL("update  t_invoice_item   set  ivi_total_addon = (select  sum(ivd_total_amount)  from t_invoice_item_addon where ivd_ivi_id = ivi_id )   ;");

                // The UPDATE has already run on the UI thread by this point. An item with no
                // add-on rows gets NULL, because SUM over no rows is NULL, while one with add-ons
                // of 1.50 and 2.00 gets 3.50.
                Toast toast = Toast.makeText(getActivity(), "Data Fix Executed", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                toast.show();
            }
        });

        Button button_product_category_link = (Button) view.findViewById(R.id.btn_product_category_link);
        button_product_category_link.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                My_data_linking_fix_async_task = new data_linking_fix_async_task();
                // execute runs onPreExecute on the UI thread, then doInBackground off it, then
                // onPostExecute back on the UI thread.
                My_data_linking_fix_async_task.execute();
            }
        });

        Button button_manual_category_assignment = (Button) view.findViewById(R.id.btn_manual_category_assignment);
        button_manual_category_assignment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent act_open_entry = new Intent(getContext(), fix_product_category_link.class);

                startActivity(act_open_entry);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running linking task still needs the handles; it closes them when it finishes.
        if (My_data_linking_fix_async_task == null
                || My_data_linking_fix_async_task.getStatus() == AsyncTask.Status.FINISHED) {
            if (posDB != null) posDB.close();
            if (tranDB != null) tranDB.close();
        }
    }

    /**
     * Fills ivi_category_code and ivi_category_name on invoice items that have no category, using
     * lookup maps built from t_product and t_category.
     */
    private class data_linking_fix_async_task extends AsyncTask<String, Void, String> {

        /**
         * Counts items whose product code does not resolve to a category; onPostExecute reports
         * this count to the user.
         */
        int unsuccess_count =0;
        int success_count = 0;
        @Override
        protected String doInBackground(String... params) {



            // Maps pdt_code to pdt_category_code. If a code appears twice, the last row read wins.
            Map<String, String> product_map = new HashMap<String, String>();

            Cursor c_pdt_lib = posDB.rawQuery("SELECT pdt_code, pdt_category_code " +
                    "  FROM t_product;", null);
            if (c_pdt_lib != null) {
                if (c_pdt_lib.getCount()>0) {
                    c_pdt_lib.moveToFirst();

                    // Check if our result was valid.

                    if (c_pdt_lib != null) {

                        do {
                            String lib_pdt_code = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_code"));
                            String lib_pdt_category_code = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_category_code"));

                            product_map.put(lib_pdt_code, lib_pdt_category_code);


                        } while (c_pdt_lib.moveToNext());

                    }
                }
            }
            c_pdt_lib.close();

            // Maps cat_code to cat_name. It is used only to turn a category code that was found
            // into a display name.
            Map<String, String> category_map = new HashMap<String, String>();

            Cursor c_cat_lib = posDB.rawQuery("SELECT cat_code, cat_name " +
                    " " +
                    " FROM t_category;", null);
            if (c_cat_lib != null) {
                if (c_cat_lib.getCount()>0) {
                    c_cat_lib.moveToFirst();

                    // Check if our result was valid.

                    if (c_cat_lib != null) {

                        do {
                            String lib_cat_code = c_cat_lib.getString(c_cat_lib.getColumnIndex("cat_code"));
                            String lib_cat_name = c_cat_lib.getString(c_cat_lib.getColumnIndex("cat_name"));
                            category_map.put(lib_cat_code, lib_cat_name);

                        } while (c_cat_lib.moveToNext());

                    }
                }
            }
            c_cat_lib.close();


            // The ifnull(...,'')='' test selects both NULL and empty category codes. Items already
            // linked are therefore left alone, and a rerun revisits only the ones still unfixed.
            Cursor c_ivi = tranDB.rawQuery("SELECT * FROM t_invoice_item where ifnull(ivi_category_code,'') ='' ;", null);
            if (c_ivi != null) {

                if (c_ivi.getCount()>0) {
                    // The dialog's maximum becomes the number of items to scan. With no items it
                    // stays at zero and the loop does not run.
                    pDialog.setMax(c_ivi.getCount());

                    int progress_counter = 0;

                    c_ivi.moveToFirst();

                    if (c_ivi != null) {
                        do {

                            Log.d("PKopitiamFix", "ProductCode:" + c_ivi.getString(c_ivi.getColumnIndex("ivi_product_code")));


                            String this_product_code = c_ivi.getString(c_ivi.getColumnIndex("ivi_product_code"));

                            // A product missing from t_product and a product whose category code
                            // is NULL both give null here, and both are counted as failures.
                            if (product_map.get(this_product_code)!= null) {

                                String this_product_category_code = product_map.get(this_product_code);

                                // The name falls back to the code. If product P01 is in category
                                // DRK and DRK is named Drinks, the item gets DRK and Drinks; if
                                // DRK is not in t_category, both columns get DRK.
                                String this_product_category_name = this_product_category_code;

                                if (category_map.get(this_product_category_code)!= null) {

                                    this_product_category_name = category_map.get(this_product_category_code);

                                }

                                // Each matched item is updated by its own ivi_id, one statement
                                // per scanned row.
                                tranDB.execSQL("update t_invoice_item   " +
                                        " set  ivi_category_code = ?,  " +
                                        "      ivi_category_name = ?" +
                                        "  where ivi_id = ?  ;",
                                        new Object[] {this_product_category_code, this_product_category_name,
                                                c_ivi.getString(c_ivi.getColumnIndex("ivi_id"))});

                                success_count = success_count+1;
                            } else {

                                unsuccess_count = unsuccess_count+1;
                            }



                            // Progress is set before the counter advances, so for 10 items it runs
                            // from 0 to 9.
                            pDialog.setProgress(progress_counter);
                            progress_counter = progress_counter+1;
                        } while (c_ivi.moveToNext());
                    }
                }
            }
            c_ivi.close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pDialog.dismiss();

            // A missing activity means the fragment was destroyed while the task ran. onDestroy
            // skipped closing the handles in that case, so they are closed here and no toast is
            // shown.
            if (getActivity() == null) {
                posDB.close();
                tranDB.close();
                return;
            }

            // Any failure points the user to the manual assignment screen that the third button
            // opens.
            if (unsuccess_count>0) {

                Toast toast = Toast.makeText(
                        getActivity(),
                        "Total issue cannot fix:" + String.valueOf(unsuccess_count) + ". Please perform Manual Category Assignment"
                        , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                toast.show();
            } else {
                Toast toast = Toast.makeText(
                        getActivity(),
                        "All fixed, no more linking issue found."
                        , Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER| Gravity.CENTER, 0, 10);
                toast.show();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Checking");
            pDialog.setMessage("Please wait until the process finished...");
            pDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // The maximum starts at zero and is set to the real item count in doInBackground, once
            // the items have been queried.
            pDialog.setMax(0);
            pDialog.show();
        }
    }

}
