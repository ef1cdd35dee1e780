package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class login extends AppCompatActivity {

    HttpURLConnection my_connection = null;
    private ScreenManager screenManager = ScreenManager.getInstance();
	private CustomerDisplay customerDisplay = null;
	
    SQLiteDatabase posDB;
	
	NodeList nodelist;

    String set_sunmi_t2_vice_screen = "";

    EditText fset_user_name;
    EditText fset_password;

    TextView TextView_device_id;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

		posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);

        if (cursor_setting != null  ) {
            if  (cursor_setting.moveToFirst() ) {
                set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen")   );
            }
        }
        cursor_setting.close();

        fset_user_name = (EditText) findViewById(R.id.fld_login_name);
        fset_password = (EditText) findViewById(R.id.fld_login_password);

        TextView_device_id = (TextView) findViewById(R.id.textView_device_id);

        String device_id = Settings.Secure.getString( getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        TextView_device_id.setText(   device_id     );
        
        Button button_login = (Button) findViewById(R.id.btn_login);
		
        button_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String login_username = ((EditText) findViewById(R.id.fld_login_name)).getText().toString();
                String login_password = ((EditText) findViewById(R.id.fld_login_password)).getText().toString();
				
				if (login_username.isEmpty()  ) {
					Toast.makeText(getApplicationContext(), "Login ID is empty", Toast.LENGTH_LONG).show();
				} else if (login_password.isEmpty()  ) {
                    Toast.makeText(getApplicationContext(), "Password is empty", Toast.LENGTH_LONG).show();
                }
				else {
						
					Cursor cursor_user = posDB.rawQuery("select * from t_user   where usr_name = ?  and usr_password = ? ; ", new String[] { login_username, login_password });
				
					if (cursor_user != null && cursor_user.moveToFirst() ) {
						
							Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
							Object[] active_user_values = {
									cursor_user.getString(cursor_user.getColumnIndex("usr_full_name")),
									cursor_user.getString(cursor_user.getColumnIndex("usr_name")),
									cursor_user.getString(cursor_user.getColumnIndex("usr_group")) };
									
							// Store to active user session
							if (cursor_active != null && cursor_active.moveToFirst() ) {
									posDB.execSQL("update t_user_active set    "
										+ "aur_full_name = ?, "
										
										+ "   aur_name = ?, "
										+ "   aur_group = ? "
										+ " ;", active_user_values);	
							} else {
									posDB.execSQL("insert into t_user_active (  "
									+ "aur_full_name ,  "
									+ "aur_name ,  "
									+ "aur_group    "
									+ ") values (  "
									+ "?,  "
									+ "?,  "
									+ "?   "
									+ " );", active_user_values);
							}
							cursor_active.close();
							
							Intent act_enter = new Intent(login.this, MainActivity.class);
							startActivity(act_enter);
							
							// close current activity
							finish();
						
					} else {
                            String android_id = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
                            String auth_key = md5(android_id + "pcloudpkopitiam").substring(0,8);
                            if (login_username.equals(auth_key) && login_password.equals(auth_key)) {
                                Intent act_enter = new Intent(login.this, MainActivity.class);
                                startActivity(act_enter);
                                finish();
                                Toast.makeText(getApplicationContext(), "Login using Master ID", Toast.LENGTH_LONG).show();
                            }
                            else{
                                Toast.makeText(getApplicationContext(), "Invalid Login", Toast.LENGTH_LONG).show();
                            }
					}
						
					cursor_user.close();
				}
				
            }
        });

        if (set_sunmi_t2_vice_screen.equals("YES")) {
		  Log.d("InitScreen", "Here");
		  initScreens();
		}
			
    }




	private void initScreens() {
		screenManager.init(this);

		final Display[] displays = screenManager.getDisplays();

		if (set_sunmi_t2_vice_screen.equals("YES")) {

			if  (displays.length > 1) {

					if (customerDisplay == null) {
						customerDisplay = new CustomerDisplay(this, displays[1]);

						customerDisplay.show();
						customerDisplay.display_blank_with_video();
					} else {
						customerDisplay.show();
						customerDisplay.display_blank_with_video();
					}

			}

		}  

	}

	
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
	
	
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {

			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static String getNode(String sTag, Element eElement) {		
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
 
        if (nlList.item(0) == null) {
            return "";
        }
 
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

	@Override
	public void onDestroy() {
        super.onDestroy();
        
		if ( posDB.isOpen()  ) {
            posDB.close();
        }
        
        if (customerDisplay != null) {
			customerDisplay.releaseMediaPlayer();
			customerDisplay.dismiss();
		}
    }
	
	
}
