/*
 * Edits one row of t_voucher in the local pkopitiam_db database. onCreate opens the database,
 * reads the first t_setting row and, when an "ID" extra is passed, loads the matching voucher into
 * four text fields. The save button checks that every field is filled and that no other row has
 * the same code, then inserts or updates depending on selected_id and closes the form. The delete
 * button is hidden when the extra matches no row; otherwise it asks for confirmation, deletes the
 * row and records its code in t_sync_delete. Both listeners share the database handle opened in
 * onCreate, which onDestroy closes.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;

public class form_voucher extends AppCompatActivity {
    /**
     * The four inputs map one-to-one to vou_code, vou_name, vou_amount and vou_info_capture. They
     * are filled from the loaded row and read back as text on save.
     */
    EditText f_code, f_name, f_amount, f_info_capture;

	//variables for timestamp
	private int yr, mon, dy, hr, min, sec;
	/**
	 * selected_id is set only from the "ID" extra and cleared when no row matches it. Save and delete branch on whether it is still
	 * "".
	 */
	String this_time_stamp = "", selected_id = "" ,selected_code = "";

	/**
	 * Opened once in onCreate and used by both button listeners. onDestroy closes it only if it is
	 * still open.
	 */
	SQLiteDatabase posDB;


    private ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Stays null unless initScreens finds more than one display. onDestroy releases and hides it
     * only when it is set.
     */
    private CustomerDisplay customerDisplay = null;

    /**
     * Holds the vice screen column from the first t_setting row and stays "" when t_setting has no
     * rows. It is compared against the exact string "YES".
     */
    String set_sunmi_t2_vice_screen = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_voucher);

		// Stops the device screen from sleeping while this form is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        /*
            Open POS DB
            Find PS Settings from t_setting
        */
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        // Only the first row is read; any further rows are ignored.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
        if(cursor_setting!= null)
        {
            if (cursor_setting.moveToFirst())
            {
                set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            }
        }
        cursor_setting.close();



		f_code = (EditText) findViewById(R.id.input_code);
		f_name = (EditText) findViewById(R.id.input_name);
		f_amount = (EditText) findViewById(R.id.input_amount);
		f_info_capture = (EditText) findViewById(R.id.input_info_capture);


		ImageButton
			button_save = (ImageButton) findViewById(R.id.btn_save),
			button_delete = (ImageButton) findViewById(R.id.btn_delete);

		// With no extras, selected_id stays "" and the form works in insert mode.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			selected_id = extras.getString("ID");
			Log.d("Got item id" , " " + selected_id);

			Cursor cursor = posDB.rawQuery("select * from t_voucher where vou_id = ? " , new String[]{String.valueOf(selected_id)});
			if (cursor != null && cursor.moveToFirst())
			{
				// The stored code is kept apart from the editable field. Delete therefore logs the
				// code the row held when the form opened, even if the field was edited since.
				selected_code = cursor.getString(cursor.getColumnIndex("vou_code"));

				f_code.setText(cursor.getString(cursor.getColumnIndex("vou_code")));
				f_name.setText(cursor.getString(cursor.getColumnIndex("vou_name")));
				f_amount.setText(cursor.getString(cursor.getColumnIndex("vou_amount")));
				f_info_capture.setText(cursor.getString(cursor.getColumnIndex("vou_info_capture")));

				button_delete.setVisibility(View.VISIBLE);
			}
			else
			{
				button_delete.setVisibility(View.GONE);
				// Clearing the id sends an unmatched extra into insert mode, so save creates a new
				// row instead of updating no row.
				selected_id = "";
			}

			cursor.close();
		}


		button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				boolean entry_error = false;
				// Every check runs without returning early, so each empty field shows its own
				// toast and entry_error collects the failures.
				if(String.valueOf(f_code.getText().toString()).equals(""))
				{
					entry_error = true;
					Toast.makeText(getApplicationContext(),"Code is empty",Toast.LENGTH_SHORT).show();
				}

				if(String.valueOf(f_name.getText().toString()).equals(""))
				{
					entry_error = true;
					Toast.makeText(getApplicationContext(),"Name is empty",Toast.LENGTH_SHORT).show();
				}

				if(String.valueOf(f_amount.getText().toString()).equals(""))
				{
					entry_error = true;
					Toast.makeText(getApplicationContext(),"Amount is empty",Toast.LENGTH_SHORT).show();
				}

				if(String.valueOf(f_info_capture.getText().toString()).equals(""))
				{
					entry_error = true;
					Toast.makeText(getApplicationContext(),"Info to capture is empty",Toast.LENGTH_SHORT).show();
				}




				// In insert mode, any row with the same code blocks the save. In update mode, the
				// edited row is left out by id. For example, editing vou_id 5 with its code left
				// as V1 matches no other row and passes, while changing it to a code held by
				// vou_id 7 fails.
				if (selected_id.equals(""))
				{
					Cursor cursor = posDB.rawQuery("select * from t_voucher " +
						"   where vou_code = ? " , new String[]{f_code.getText().toString()});
					if (cursor != null && cursor.moveToFirst())
					{
						entry_error = true;
						Toast.makeText(getApplicationContext(),"Duplicate Code Found for "+f_code.getText().toString()+" ",Toast.LENGTH_SHORT).show();
					}
					cursor.close();
				}
				else
				{
					Cursor cursor = posDB.rawQuery("select * from t_voucher " +
						"   where vou_code = ?  " +
							" and not vou_id = ?   " , new String[]{f_code.getText().toString(), selected_id});
					if (cursor != null && cursor.moveToFirst())
					{
						entry_error = true;
						Toast.makeText(getApplicationContext(),"Duplicate Code Found for "+f_code.getText().toString()+" ",Toast.LENGTH_SHORT).show();
					}
					cursor.close();
				}


				// If any check failed, nothing is written and the form stays open for correction.
				if(!entry_error)
				{
					/*
						Create Timestamp
					*/
					Calendar c = Calendar.getInstance();
					yr = c.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0, hence mon+1 in the format below.
					mon = c.get(Calendar.MONTH);
					dy = c.get(Calendar.DAY_OF_MONTH);
					hr = c.get(Calendar.HOUR_OF_DAY);
					min = c.get(Calendar.MINUTE);
					sec = c.get(Calendar.SECOND);

					// Builds yyyy-MM-dd HH:mm:ss with a trailing space, zero-padding each part.
					// For example, month index 2, hour 9 and minute 5 give "03", "09" and "05".
					this_time_stamp = yr
											+ "-"
											+ String.format("%02d",mon+1)
											+ "-"
											+ String.format("%02d",dy)
											+ " ";
					this_time_stamp +=
							String.format("%02d",hr+0)
									+ ":"
									+ String.format("%02d",min+0)
									+ ":"
									+ String.format("%02d",sec)
									+ " "
					;



					// Insert writes the same timestamp to created_date and modified_date. Update
					// sets only modified_date, so created_date keeps its first value.
					if (selected_id.equals(""))
					{
						/* INSERT MODE */

						posDB.execSQL("insert into t_voucher (  " +
								" vou_code ," +
								" vou_name ," +
								" vou_amount ," +
								" vou_info_capture ," +
								" created_date, " +
								" modified_date " +
							"   ) values ( " +
								"  ?," +
								"  ?," +
								"  ?," +
								"  ?," +
								"  ?, "+
								" ? "+
								" ); ",
								new Object[]{
										f_code.getText().toString(),
										f_name.getText().toString(),
										f_amount.getText().toString(),
										f_info_capture.getText().toString(),
										this_time_stamp,
										this_time_stamp
								});
					}
					else
					{
						/* UPDATE MODE */
						posDB.execSQL("update t_voucher set " +
								" vou_code = ?,   " +
								"    vou_name = ?,  " +
								"    vou_amount = ?,  " +
								"    vou_info_capture = ?,  " +
								"    modified_date = ? " +
							" where vou_id = ? "+
							" ; ",
								new Object[]{
										f_code.getText().toString(),
										f_name.getText().toString(),
										f_amount.getText().toString(),
										f_info_capture.getText().toString(),
										this_time_stamp,
										selected_id
								});
					}


					// Reached only after a write, so the form closes on success and stays open
					// otherwise.
					finish();

				}

            }
        });



		button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				AlertDialog
						delete_confirmation_DialogBox = new AlertDialog.Builder(form_voucher.this)
								.setTitle("Delete")
								.setMessage("Do you want to Delete this item?")
								.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
									// Deletes the row by selected_id, then records the removal in
									// t_sync_delete. The record has module 'VOUCHER', the code
									// captured at load time in del_code1 and an empty del_code2,
									// stamped in the same format that save uses.
									public void onClick(DialogInterface dialog, int whichButton)
									{
                                        /*
                                            Remove Item from DB
                                        */

										  posDB.execSQL("delete from  t_voucher " +
												" where vou_id = ? "+
												" ; ", new Object[]{selected_id});

										/* Add to Sync Delete DB*/
										/*
											Create Timestamp
										*/
										Calendar c = Calendar.getInstance();
										yr = c.get(Calendar.YEAR);
										mon = c.get(Calendar.MONTH);
										dy = c.get(Calendar.DAY_OF_MONTH);
										hr = c.get(Calendar.HOUR_OF_DAY);
										min = c.get(Calendar.MINUTE);
										sec = c.get(Calendar.SECOND);

										this_time_stamp = yr
												+ "-"
												+ String.format("%02d",mon+1)
												+ "-"
												+ String.format("%02d",dy)
												+ " ";
										this_time_stamp +=
												String.format("%02d",hr+0)
														+ ":"
														+ String.format("%02d",min+0)
														+ ":"
														+ String.format("%02d",sec)
														+ " "
										;

										posDB.execSQL("insert into t_sync_delete (  " +
												" del_module ," +
												" del_code1 ," +
												" del_code2 ," +
												" created_date, " +
												" modified_date " +
												"   ) values ( " +
												"  'VOUCHER'," +
												"  ?," +
												"  ''," +
												"  ?, "+
												" ? "+
												" ); ",
												new Object[]{selected_code, this_time_stamp, this_time_stamp});

										dialog.dismiss();

										finish();

									 }
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create();

				delete_confirmation_DialogBox.show();
				// Colours are set after show() because the dialog's buttons are only available
				// once it has been shown.
				delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
				delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
        });


        //SUNMI T2 VICE SCREEN: the vice screen is not initialised from this form
        if(set_sunmi_t2_vice_screen.equals("YES")) {
        }
    }




    /**
     * Initialises the screen manager. When it reports more than one display, shows a
     * CustomerDisplay on the second one and starts its blank-with-video content; with a single
     * display nothing is created.
     */
    private void initScreens() {
        screenManager.init(this);
        Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            // dual-display devices
            customerDisplay = new CustomerDisplay(this, displays[1]);

            if (customerDisplay != null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }


	/**
	 * Formats d with at most two fraction digits, rounding half up, then parses the text back. For
	 * example, 3.14159 gives "3.14" and 2.5 gives "2.5". The formatter uses the default locale's
	 * symbols.
	 */
	double roundTwoDecimals(double d)
	{
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		twoDForm.setRoundingMode(RoundingMode.HALF_UP);
		return Double.valueOf(twoDForm.format(d));
	}


	/**
	 * Scans the spinner's adapter from position 0 and selects the first item equal to value. If
	 * none matches, the selection is left unchanged. The adapter must be an ArrayAdapter or the
	 * cast fails.
	 */
	public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
		ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			if(adapter.getItem(position).equals(value)) {
				spnr.setSelection(position);
				return;
			}
		}
	}


	/**
	 * Closes the database and, if a customer display was created, releases its media player and
	 * hides it.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();

        //CLOSE POS DB
        if (posDB.isOpen()) {
            posDB.close();
        }

        //RELEASE VICE DISPLAY
        if (customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }
    }




}
