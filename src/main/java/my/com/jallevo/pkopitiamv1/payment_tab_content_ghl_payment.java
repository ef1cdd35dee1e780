package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class payment_tab_content_ghl_payment extends Fragment {

    String selected_payment_code = "";
    String checkout_mode = "";

    String this_time_stamp = "";   
    String ghl_app_response_code = "";
    String ghl_app_message = "";
    String this_msisdn = "";
    String this_RetTranRef = "";
    String this_TransTraceId = "";
    String this_txtCustomField5 = "";
    String this_txtOrgTranRef = "";
	
	String set_ghl_merchant_id = "";
	String set_ghl_termninal_id = "";
	String set_ghl_operator_id = "";
	String set_ghl_product_code = "";
	
    SQLiteDatabase posDB;
	SQLiteDatabase tranDB;

    Context this_context;

    List<String> selected_order_to_pay_list;

    Double to_pay_amount = 0.00;

    Button button_payment;
	
	ProgressDialog pDialog;
	
	TextView txtResult;
		
    public payment_tab_content_ghl_payment() {
    }
	
	public payment_tab_content_ghl_payment(Context context, String payment_code, String mode, List<String> pay_list) {
        selected_payment_code = payment_code;
        checkout_mode = mode;
		selected_order_to_pay_list = pay_list;		
		this_context = context;
    }
	
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("selected_payment_code", selected_payment_code);
        savedInstanceState.putString("checkout_mode", checkout_mode);
        savedInstanceState.putStringArrayList("selected_order_to_pay_list", (ArrayList<String>) selected_order_to_pay_list);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selected_payment_code = savedInstanceState.getString("selected_payment_code", selected_payment_code);
            checkout_mode = savedInstanceState.getString("checkout_mode", checkout_mode);
            selected_order_to_pay_list = savedInstanceState.getStringArrayList("selected_order_to_pay_list");
        }
        if (this_context == null) {
            this_context = getActivity();
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_layout_payment_ghl, null);


        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
		tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
		
		Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
		
		if( cursor != null  ) {
            if (cursor.moveToFirst()) {
				set_ghl_merchant_id = cursor.getString(cursor.getColumnIndex("set_ghl_merchant_id")   );
				set_ghl_termninal_id = cursor.getString(cursor.getColumnIndex("set_ghl_termninal_id")   );
				set_ghl_operator_id = cursor.getString(cursor.getColumnIndex("set_ghl_operator_id")   );
				set_ghl_product_code = cursor.getString(cursor.getColumnIndex("set_ghl_product_code")   );
			} 
        }

		cursor.close();

		button_payment = (Button) view.findViewById(R.id.btn_payment);
		button_payment.setVisibility(View.GONE);
       
        return view;
    }
	
    public void myOnKeyDown(String barcode) {
        Toast toast =  Toast.makeText(this_context, "ID Scanned: " + barcode,
                Toast.LENGTH_LONG);
        toast.show();

        process_payment_with_ghl(barcode);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void process_payment_with_ghl(String msisdn_scanned) {

        
		
    }


    @Override
    public void onDestroyView () {
        super.onDestroyView();
        if ( posDB.isOpen()  ) {
            posDB.close();
        }
		if ( tranDB.isOpen()  ) {
            tranDB.close();
        }
    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if ( posDB.isOpen()  ) {
            posDB.close();
        }
		if ( tranDB.isOpen()  ) {
            tranDB.close();
        }
    }
	
	public static boolean isNumeric(String str) { 
	  try {  
		Double.parseDouble(str);  
		return true;
	  } catch(NumberFormatException e){  
		return false;  
	  }  
	}

	double roundTwoDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		twoDForm.setRoundingMode(RoundingMode.HALF_UP );
		return Double.valueOf(twoDForm.format(d));
	}

}
