package my.com.jallevo.pkopitiamv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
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

public class payment_tab_content_charge_card extends Fragment {

    String selected_payment_code = "";
    String checkout_mode = "";
    String this_time_stamp = "";   

    IntentFilter filter; 
    BroadcastReceiver updateUIReceiver;

    TextView tv_current_card_balance;

    SQLiteDatabase posDB;
	SQLiteDatabase tranDB;

    Button button_get_balance;
    Button button_payment;

    Context this_context;

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    Double current_card_balance = 0.00;
    Double to_pay_amount = 0.00;

    List<String> selected_order_to_pay_list;
	
		
    public payment_tab_content_charge_card () {
    }
	
	public payment_tab_content_charge_card (Context context, String payment_code, String mode, List<String> pay_list) {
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

    interface call_refresh_payment {
        public void refresh_payment();
    }

    interface call_get_amount_due {
        public Double get_amount_due_for_payment();
    }
    interface call_pay_via_card{
        public boolean pay_via_card(String card_uid, double card_balance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selected_payment_code = savedInstanceState.getString("selected_payment_code", selected_payment_code);
            checkout_mode = savedInstanceState.getString("checkout_mode", checkout_mode);
            selected_order_to_pay_list = savedInstanceState.getStringArrayList("selected_order_to_pay_list");
        }
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.tab_layout_payment_charge_card, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
		tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
		
		Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
		
		if( cursor != null  ) {
            cursor.moveToFirst();
        }

		cursor.close();
        tv_current_card_balance  = (TextView) view.findViewById(R.id.tv_current_card_balance);

        filter = new IntentFilter();
        filter.addAction("service.to.activity.transfer");
        updateUIReceiver =  new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if ( intent != null  ) {
                    Bundle bundle = intent.getExtras();
                    if ( bundle != null  ) {
                        String uid = bundle.getString("uid");
                        Log.d("Test", "Uid " + uid );
                        if (bundle.getString("method").equals("auth")) {
                            String balance = bundle.getString("balance");
                            Log.d("Test", "Balance " + balance );
                            if (!balance.equals("")) {
                                tv_current_card_balance.setText(String.valueOf(balance));
                                current_card_balance = Double.valueOf(balance);
                            } else {
                                tv_current_card_balance.setText(String.valueOf("0.00"));
                                current_card_balance = 0.00;
                            }
                        }else if(bundle.getString("method").equals("deduct")){
                            Log.d("Test", "Start");
                            String balance = bundle.getString("balance");
                            Log.d("Test", "Balance " + balance);
                            if (!balance.equals("")) {
                                card_deduction_success(uid,Double.valueOf(balance));
                                Toast toast = Toast.makeText(getActivity(), "Current Balance: " + balance, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();

                                button_payment.setEnabled(true);
                            } else {
                                button_payment.setEnabled(true);
                            }
                        }
                    }
                }
            }
        };
        view.getContext().registerReceiver(updateUIReceiver, filter);

        button_get_balance = (Button) view.findViewById(R.id.btn_get_balance);
        button_payment = (Button) view.findViewById(R.id.btn_payment);

        button_get_balance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                check_card();
            }
        });

        button_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                button_payment.setEnabled(false);
                check_card();
                call_get_amount_due mycall_ask_amount_due = (form_checkout)getActivity();
                to_pay_amount = mycall_ask_amount_due.get_amount_due_for_payment();
                if (current_card_balance >= to_pay_amount) {
                    posDB.execSQL("delete from t_cart_payment    ;");
                    posDB.execSQL("insert into t_cart_payment (  " + "ctp_amount ,  " + "ctp_code    " + ") values (  " + "'" + to_pay_amount + "',  " + "'" + String.valueOf("SYSTEM_CHARGE_CARD") + "'   " + ");");
                    String amt = String.valueOf(to_pay_amount);
                    Intent myIntent = new Intent();
                    myIntent.setAction("my.com.jallevo.receiver");
                    myIntent.putExtra("type" , "card");
                    myIntent.putExtra("method" , "debit");
                    myIntent.putExtra("amount" , amt);
                    getContext().sendBroadcast(myIntent);
                }
                else{
                    Toast toast = Toast.makeText(getActivity(), "Insufficient amount to pay (Card: " + current_card_balance + ", Due: " + to_pay_amount +")", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                    button_payment.setEnabled(true);
                }
            }
        });
        
        check_card();
        return view;
    }

    private void card_deduction_success(String card_uid, double card_balance){
        call_pay_via_card mycall_call_pay_via_card = (form_checkout)getActivity();
        mycall_call_pay_via_card.pay_via_card(card_uid,card_balance);
    }

    private void check_card(){
        Intent myIntent = new Intent();
        myIntent.setAction("my.com.jallevo.receiver");
        myIntent.putExtra("type" , "card");
        myIntent.putExtra("method" , "auth");
        getContext().sendBroadcast(myIntent);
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

        try {
            //removing the broadcast registerReceiver
            getContext().unregisterReceiver(updateUIReceiver);
        } catch (Exception e) {
            // should probably check what kind of exception first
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

        try {
            //removing the broadcast registerReceiver
            getContext().unregisterReceiver(updateUIReceiver);
        } catch (Exception e) {
            // should probably check what kind of exception first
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
