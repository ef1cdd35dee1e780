/*
 * A checkout tab that keeps one t_cart_payment row for its payment code in step with an amount
 * field, rewriting the row on every edit and then asking the hosting form_checkout to refresh.
 * onCreateView restores the code from saved state, opens the database, resolves the display name
 * from t_payment_mode and attaches the text watcher. save_payment does the write, and onDestroy
 * closes the database that onCreateView opened.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The tab of a plain payment mode (CASH or a t_payment_mode code): the amount typed in becomes
 * this code's one row in t_cart_payment, and form_checkout refreshes the payment shown.
 */
public class payment_tab_content extends Fragment {

    SQLiteDatabase posDB;
    String selected_payment_code = "";
    String selected_payment_name = "";

    public payment_tab_content() {
    }

    /**
     * Only payment_code is kept. When the system re-creates the fragment it uses the no-argument
     * constructor, so the code then comes back through the bundle written in onSaveInstanceState.
     */
    public payment_tab_content(Context context, String payment_code) {
        selected_payment_code = payment_code;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_payment_code", selected_payment_code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The saved code wins. The current field value is the fallback when the bundle has no
            // such key.
            selected_payment_code = savedInstanceState.getString("selected_payment_code", selected_payment_code);
        }

        View view = inflater.inflate(R.layout.tab_layout_payment, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        // CASH gets the label Cash, and any other code shows its own text. A matching
        // t_payment_mode row then replaces either one with its pym_name.
        selected_payment_name = selected_payment_code.equals("CASH") ? "Cash" : selected_payment_code;
        Cursor cursor = posDB.rawQuery("select pym_name from t_payment_mode where pym_code = ? ", new String[]{selected_payment_code});
        if (cursor.moveToFirst()) {
            selected_payment_name = cursor.getString(0);
        }
        cursor.close();

        final EditText fld_payment_amount = (EditText) view.findViewById(R.id.fld_payment_amount);
        fld_payment_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged fires after every edit, including deleting the last character,
                // so the stored row always follows the current text.
                save_payment(s.toString());
            }
        });

        return view;
    }

    /**
     * Replaces this code's row in t_cart_payment by the amount typed; no row for an empty or
     * unreadable amount.
     */
    public void save_payment(String amount_text) {
        // Deleting first keeps at most one row per code. A failed parse still leaves the delete in
        // place, so clearing the field removes this mode's payment. For example, 12.5 is stored as
        // 12.5, while an empty field or a lone dot throws NumberFormatException and leaves no row.
        posDB.execSQL("delete from t_cart_payment where ctp_code = ? ", new Object[]{selected_payment_code});
        try {
            double amount = Double.parseDouble(amount_text);
            posDB.execSQL("insert into t_cart_payment ( ctp_code, ctp_name, ctp_amount ) values ( ?, ?, ? )", new Object[]{selected_payment_code, selected_payment_name, amount});
        } catch (NumberFormatException e) {
            // nothing paid in this mode
        }

        // The cast requires the host activity to be form_checkout. Any other host throws
        // ClassCastException on the first edit.
        call_refresh_payment mycall_refresh_payment = (form_checkout) getActivity();
        mycall_refresh_payment.refresh_payment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // posDB is only opened in onCreateView, so it is null here if no view was ever created,
        // which the check allows for.
        if (posDB != null && posDB.isOpen()) {
            posDB.close();
        }
    }

    interface call_refresh_payment {
        public void refresh_payment();
    }
}
