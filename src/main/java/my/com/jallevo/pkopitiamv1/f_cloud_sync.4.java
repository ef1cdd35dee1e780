package my.com.jallevo.pkopitiamv1;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class f_cloud_sync extends Fragment {

    ProgressDialog pDialog;
    SQLiteDatabase tranDB;

    String report_selected_date = "";

    /**
     * Reports the sync outcome from sync_complete, login_status and upload_status_message.
     */
    private class pCloudSync_XXXXX extends AsyncTask<String, Integer, Void> {

        boolean sync_complete, login_status;
        String upload_status_message = "";

        @Override
        protected void onCancelled() {
            // Only a failed login produces a message on cancel; other cancellations show nothing.
            if (login_status == false){
                 Toast toast = Toast.makeText(getActivity(), "Login Fail", Toast.LENGTH_SHORT);
                 toast.setGravity(Gravity.CENTER, 0, 10);
                 toast.show();
             }
        }

        @Override
        protected void onPostExecute(Void args) {
            Log.d("PSync", "PostExecute");
            pDialog.dismiss();

            if (sync_complete) {

                // An empty message means no upload problem was reported, so the generic success
                // text is shown.
                if (upload_status_message.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "Cloud Sync Completed", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(getActivity(), upload_status_message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                }

            } else {
                Toast toast = Toast.makeText(getActivity(), "Sync Incomplete", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }

        }
    }

    /**
     * Handles the confirm and close buttons of the mark-for-re-sync dialog.
     */
    class MarkDateCustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public MarkDateCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        /**
         * Marks the selected date's invoice, payment and order records as pending re-sync,
         * or closes the dialog.
         *
         * @param v the clicked button
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_confirm_mark:

                    // The selected date is used as a LIKE prefix, so every row whose created_date
                    // starts with it matches, whatever time follows. ifnull makes a null sync flag
                    // count as not synced.
                    tranDB.execSQL("update t_invoice_header " +
                            "   set ivh_sync ='" + "PENDING" + "'  where created_date like   ?  and (ifnull(ivh_sync,'') = 'YES' or  ivh_status ='" + "POSTED" + "' ) ; ",
                            new Object[]{report_selected_date + "%"});

                    tranDB.execSQL("update t_invoice_item " +
                            "   set ivi_sync ='" + "PENDING" + "'  where created_date like   ?   and ( ifnull(ivi_sync,'') = 'YES' or ivi_status ='" + "POSTED" + "' );  ",
                            new Object[]{report_selected_date + "%"});

                    // A second pass over items also marks REJECTED items of that date, which the
                    // POSTED pass does not reach.
                    tranDB.execSQL("update t_invoice_item " +
                            "   set ivi_sync ='" + "PENDING" + "'  where created_date like   ?   and ( ifnull(ivi_sync,'') = 'YES' or ivi_status ='" + "REJECTED" + "' );  ",
                            new Object[]{report_selected_date + "%"});

                    // Addons, instructions and order headers are reset only when previously synced
                    // as YES.
                    tranDB.execSQL("update t_invoice_item_addon " +
                            "   set ivd_sync ='" + "PENDING" + "'  where created_date like   ?   and ifnull(ivd_sync,'') = 'YES';   ",
                            new Object[]{report_selected_date + "%"});

                    tranDB.execSQL("update t_invoice_item_instruction " +
                            "   set ivt_sync ='" + "PENDING" + "'  where created_date like   ?   and ifnull(ivt_sync,'') = 'YES';   ",
                            new Object[]{report_selected_date + "%"});

                    // Runs after the header update so its subquery sees headers just set to
                    // PENDING; moving it earlier leaves their payments unmarked. Any payment
                    // created on the date is marked regardless of its sync state.
                    tranDB.execSQL("update t_invoice_payment " +
                            "   set ivp_sync ='" + "PENDING" + "'  where  created_date like   ?    or ivp_ivh_id in (select ivh_id from t_invoice_header  where ifnull(ivh_sync,'') = 'PENDING' and created_date like   ? ) ; ",
                            new Object[]{report_selected_date + "%", report_selected_date + "%"});

                    tranDB.execSQL("update t_order_header " +
                            "   set orh_sync ='" + "PENDING" + "'  where created_date like   ?   and ifnull(orh_sync,'') = 'YES';   ",
                            new Object[]{report_selected_date + "%"});

                    Toast toast = Toast.makeText(getActivity(), "Date " + report_selected_date + " marked for re-sync.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                    dialog.dismiss();
                    break;

                case R.id.button_close:

                    dialog.cancel();
                    break;

            }
        }

    }

}
