/*
 * Runs a TCP server on port 8866 that answers one request per connection with data read from two
 * local SQLite databases. The constructor opens both databases and starts a background thread.
 * That thread's accept loop hands each socket to a new ServerAsyncTask on the shared thread pool.
 * The task reads one line of XML, takes the action, value and device id from its query elements,
 * and writes back one reply built by a compute_ method: mostly JSON with short keys, and for the
 * order query also a bill total rounded to 0.05. The server socket and both databases are fields
 * shared by every task until onDestroy closes them.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class server_info_provider{

	/**
	 * Fixed listening port. getPort returns it and the constructor logs it, so clients have to
	 * connect to 8866.
	 */
	final static int socketServerPORT = 8866;
	/**
	 * Context used to open the databases, build intents and notifications and load drawables.
	 * Every task and helper in this class reads it.
	 */
	Context this_context;
	/**
	 * Assigned on the server thread once the port is bound, not in the constructor. It stays null
	 * until that thread has run, which is why onDestroy checks it before closing.
	 */
	ServerSocket serverSocket;
	/**
	 * Text describing the most recently accepted connection. The accept loop overwrites it for
	 * each socket; the tasks and the reply thread read it only for logging.
	 */
	String message = "";
	/**
	 * posDB holds tables such as t_setting, t_product, t_table and t_user, while tranDB holds
	 * t_order_header, t_invoice_item and their add-on and instruction rows. Both are opened once
	 * in the constructor and used by all tasks running at the same time until onDestroy closes
	 * them.
	 */
	SQLiteDatabase posDB,tranDB;
    NodeList nodelist_query;


    /**
     * Opens or creates both databases before the listener thread starts, so they exist before any
     * connection can be accepted. The constructor returns at once and the port is bound later on
     * the new thread, so the log line below does not show that binding succeeded.
     */
    public server_info_provider(Context context) {
		this_context = context;
		posDB = this_context.openOrCreateDatabase("pkopitiam_db", context.MODE_PRIVATE, null);
		tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", context.MODE_PRIVATE, null);
        // SocketServerThread is itself a Thread but is used here only as the Runnable of a new
        // Thread; its run method is the accept loop.
        Thread socketServerThread = new Thread(new SocketServerThread());
        socketServerThread.start();
        Log.d("PServer-Provider","Server Started Listening to "+ String.valueOf(socketServerPORT));
    }

	/**
	 * Returns the constant port only; whether the server thread actually managed to bind it is not
	 * reflected here.
	 */
	public int getPort() {
		return socketServerPORT;
	}

	/**
	 * Closing the server socket makes the blocked accept call throw an IOException, which ends the
	 * accept loop through its catch block. The databases are closed only after that, so no new
	 * connection is taken once they are gone.
	 */
	public void onDestroy() {
		// Null when onDestroy runs before the server thread has bound the socket, or when binding
		// failed.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		posDB.close();
		tranDB.close();
	}

    //server thread
	private class SocketServerThread extends Thread {
		@Override
		public void run() {
			try {
				// create ServerSocket using specified port
				serverSocket = new ServerSocket(socketServerPORT);
				Socket socket; ServerAsyncTask serverAsyncTask;

				while (true) {
                    // block the call until connection is created and return
                    // Socket object
					socket = serverSocket.accept();
					// Holds the remote address and port of this socket for the log lines written
					// by the task.
					message = "Connected from "
							+ socket.getInetAddress() + ":"
							+ socket.getPort() + "\n";

                    // A fresh task is created per connection because an AsyncTask instance can be
                    // executed only once.
                    serverAsyncTask = new ServerAsyncTask() ;
                    Log.d("ServerStatus:","Async Task Declared");
                    // THREAD_POOL_EXECUTOR lets several connections be served at the same time
                    // instead of queuing on the default serial executor. The socket is passed as
                    // the single parameter, and from here on the task is responsible for closing
                    // it.
                    serverAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, socket);
				}

			}
			catch (IOException e) {
				e.printStackTrace();

			}
		}

		}

		/**
		 * Serves one connection: it reads a request line, parses it as XML, picks a reply by the
		 * query action, writes the reply back and closes the socket. The String result is the raw
		 * request line and is used only for logging.
		 */
		class ServerAsyncTask extends AsyncTask <Socket, Void,String> {
            Long nextId, lastId;

            @Override
            protected String doInBackground(Socket... params) {
                Log.d("PServer-Provider", "->" + message);
                Log.d("PServer-Provider", "Replying...");
                Log.d("ServerStatus:","Do In Background Start");
                String from_android = null,xml_string;
                Socket mySocket = params[0];
                // All three start empty, so a missing line, an empty line, malformed XML or an
                // unreadable query element all fall through to the default empty psync reply at
                // the end.
                String query_action = "", query_action_value = "",query_device_id = "";
                try {

                    InputStream is = mySocket.getInputStream();
                    // Autoflush is on, so each println below pushes the reply to the socket before
                    // the socket is closed.
                    PrintWriter out = new PrintWriter(mySocket.getOutputStream(),true);

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    // Only the first line is read, so the whole XML request must arrive on one
                    // line ending with a line break or the end of the stream. readLine returns
                    // null when the client closes without sending anything, and parsing is then
                    // skipped.
                    from_android = br.readLine();
                    if(from_android != null)
                    {
                        xml_string = from_android;
                        Log.d("PServer-Provider","XML Received: "+ xml_string);
                        // An empty line is not parsed and leads to the default reply.
                        if(!xml_string.equals("")) {

                            try {
                                // The line is turned back into UTF-8 bytes because the DOM parser
                                // reads from a byte stream; the reader above decoded it with the
                                // platform default charset.
                                InputStream xml_input_stream = new ByteArrayInputStream(xml_string.getBytes("UTF-8"));

                                DocumentBuilderFactory doc_factory = DocumentBuilderFactory.newInstance();
                                // reject document type declarations where the parser supports it
                                try {
                                    doc_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                } catch (ParserConfigurationException ignored) {
                                }
                                DocumentBuilder db = doc_factory.newDocumentBuilder();
                                Document doc = db.parse(xml_input_stream);

                                // normalize merges adjacent text nodes, so getNode, which reads
                                // only the first child node of a tag, sees the whole text of each
                                // tag.
                                doc.getDocumentElement().normalize();

                                // Searches the whole document, so query elements nested at any
                                // depth are found, in document order.
                                NodeList nodelist_query = doc.getElementsByTagName("query");
                                if(nodelist_query == null )
                                {
                                    Log.d("PServer-Provider", "NodeList Query Null");
                                }
                                else
                                {
                                    Log.d("PServer-Provider", "NodeList Query Obtained");
                                    // Every query element is visited and each one overwrites the
                                    // three values, so the last readable element decides the
                                    // reply. For example, two queries with actions
                                    // DOWNLOAD_TABLE_STATUS and then GET_PRODUCT_BALANCE are
                                    // answered only with the balance data.
                                    for (int temp = 0; temp < nodelist_query.getLength(); temp++) {
                                        try {
                                            Node nNode = nodelist_query.item(temp);

                                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element eElement = (Element) nNode;
                                                // getNode throws a NullPointerException when a tag
                                                // is missing. An element lacking device_id, value or
                                                // action therefore fails on this first log call,
                                                // before any of the three values is changed for it,
                                                // and the catch below stops the loop.
                                                Log.d("PServer-Provider", "[Query] Device ID: " + getNode("device_id", eElement));
                                                Log.d("PServer-Provider", "[Query] Value: " + getNode("value", eElement));
                                                Log.d("PServer-Provider", "[Query] Action: " + getNode("action", eElement));
                                                query_action = getNode("action", eElement);
                                                query_action_value = getNode("value", eElement);
                                                query_device_id = getNode("device_id", eElement);

                                            }
                                        }
                                        catch (Exception error) {
                                            Log.d("PServer-Provider", "Exception Error 1", error);
                                            error.printStackTrace();
                                            // Breaking stops reading later query elements, so the
                                            // reply uses the values of the last element that was
                                            // read completely, or the empty defaults.
                                            break;
                                        }

                                    }

                                }

                            }catch (SAXException error) {                error.printStackTrace();

                            } catch (ParserConfigurationException error) {
                                // A parser setup failure, like malformed XML in the catch above,
                                // is only printed. The action stays empty and the client receives
                                // the default psync reply rather than an error.
                                error.printStackTrace();

                            }
                        }


                    }


                    Log.d("PServer-Provider", "Start Replying Text:");
                    // DOWNLOAD_SETTING is the only action that posts a notification, naming the
                    // requesting device, before sending the full settings JSON. All action
                    // comparisons are exact and case sensitive.
                    if(query_action.equals("DOWNLOAD_SETTING")) {
                        // Tapping the notification opens MainActivity with the order_list screen
                        // requested. SINGLE_TOP reuses the activity if it is already on top
                        // instead of stacking a new copy.
                        Intent intent = new Intent(this_context, MainActivity.class);
                        intent.putExtra("menuFragment", "order_list");
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // The current time in milliseconds, truncated to int, gives a request code
                        // that changes every millisecond, so each notification gets its own
                        // PendingIntent rather than one shared by every notification.
                        PendingIntent pIntent = PendingIntent.getActivity(this_context, (int) System.currentTimeMillis(), intent, 0);

                        Uri uri_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Bitmap bm = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.pkopitiam_b);

                        // From Android 8.0 a notification has to name a channel, so the channel is
                        // registered and its id is given to the compat builder. Older versions
                        // take the branch below, which uses the framework builder without a
                        // channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1.downloadnotification";
                            String channelName = "PKopitiam Download Notification";
                            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                            chan.setLightColor(Color.BLUE);
                            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            NotificationManager manager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.createNotificationChannel(chan);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this_context, NOTIFICATION_CHANNEL_ID);
                            Notification notification = notificationBuilder.setContentTitle("PKopitiam")
                                    .setContentText("Connection from " + query_device_id)
                                    .setLargeIcon(bm)
                                    .setSound(uri_sound)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();
                            NotificationManager notificationManager =
                                    (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // Every path in this class notifies with id 0, so each new
                            // notification replaces the one shown before instead of adding
                            // another.
                            notificationManager.notify(0, notification);
                        } else {
                            // Before Android 8.0 the framework builder is used and a vibration
                            // pattern is added, which the channel branch above does not set.
                            Notification notification = new Notification.Builder(this_context)
                                    .setContentTitle("PKopitiam")
                                    .setContentText("Connection from " + query_device_id)
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();
                            NotificationManager notificationManager =
                                    (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);

                            notificationManager.notify(0, notification);
                        }

                        // The snapshot is sent as one line. JSONObject.toString adds no line
                        // breaks and escapes those inside values, so the client can read the whole
                        // reply with a single readLine.
                        out.println(compute_setting_data());
                    }
                    else if(query_action.equals("DOWNLOAD_TABLE_STATUS"))
                    {
                        // This action needs no request value and returns the SENT order count for
                        // every table that has one.
                        out.println(compute_table_status_data());
                    }
                    else if(query_action.equals("GET_PRODUCT_BALANCE"))
                    {
                        // query_action_value carries one product code, or ALL for every product.
                        out.println(compute_balance_data(query_action_value));
                    }
                    else if(query_action.equals("GET_TABLE_ORDER_INFO"))
                    {
                        // query_action_value carries a comma-separated list of table names whose
                        // SENT orders are billed together.
                        out.println(compute_table_order_data(query_action_value));
                    }
                    else
                    {
                        // Unknown or empty actions get an empty psync XML element, not JSON, so a
                        // client has to handle both reply formats.
                        out.println("<psync></psync>");
                    }

                    Log.d("PServer-Provider", "Done Replying Text:");

                    // The finally block closes the socket again. Closing an already closed socket
                    // has no effect, and that second close is what frees the socket when reading
                    // or writing throws an IOException.
                    mySocket.close();
                    Log.d("PServer-Provider", "Socket Closed");
					
                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    try {
                        mySocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Returns the raw request line, or null when nothing was read; onPostExecute does
                // not use the value.
                return from_android;
            }

            @Override
            protected void onPostExecute(String message) {
                Log.d("PServer-Provider","Async Task Completed");

            }
        }

		
		/**
		 * Writes the full settings JSON to a socket without reading any request, then posts a
		 * notification saying the download was sent. It is a Thread that takes its socket in the
		 * constructor, so a caller creates it with the accepted socket and starts it.
		 */
		private class SocketServerReplyThread extends Thread {

			/**
			 * The connection this thread writes to and, by closing its output stream, ends.
			 */
			private Socket hostThreadSocket;

			SocketServerReplyThread(Socket socket) {
				hostThreadSocket = socket;
			}

			@Override
			public void run() {
				Log.d("PServer-Provider", "->" + message);
				Log.d("PServer-Provider", "Replying...");
                try {
                    // The whole snapshot is built in memory before anything is written. It is
                    // written with print, not println, so unlike ServerAsyncTask no line break
                    // follows it, and the client sees the end only when the stream closes.
                    String msgReply = compute_setting_data();
					Log.d("PServer-Provider", "Finished Computing Message...");
					try {
						Log.d("PServer-Provider", "Trying to reply...");
						OutputStream outputStream;
						outputStream = hostThreadSocket.getOutputStream();
						// PrintStream encodes the text with the platform default charset.
						PrintStream printStream = new PrintStream(outputStream);
						printStream.print(msgReply);
						printStream.flush();
						// Closing the PrintStream closes the socket's output stream, which also
						// closes the socket, so the client reaches end of stream right after the
						// data.
						printStream.close();

						// Replaces the shared connection text with the reply size, for example
						// "Replied with: 5120 characters", for the log line below.
						message = "Replied with: " + msgReply.length() + " characters\n";
						Log.d("PServer-Provider", message);

						Intent intent = new Intent(this_context, MainActivity.class);
						intent.putExtra("menuFragment", "order_list");
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						PendingIntent pIntent = PendingIntent.getActivity(this_context, (int) System.currentTimeMillis(), intent, 0);

						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Bitmap bm = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.pkopitiam_b);

						// Same version split as in ServerAsyncTask, but with the fixed text
						// "Download data all sent", the same channel id registered at
						// IMPORTANCE_NONE, and vibration set in both branches.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1.downloadnotification";
							String channelName = "PKopitiam Download Notification";
							NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
							chan.setLightColor(Color.BLUE);
							chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
							NotificationManager manager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
							manager.createNotificationChannel(chan);

							NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this_context, NOTIFICATION_CHANNEL_ID);
							Notification notification = notificationBuilder.setContentTitle("PKopitiam")
									.setContentText("Download data all sent")
									.setLargeIcon(bm)
									.setAutoCancel(true)
									.setSmallIcon(getNotificationIcon())
									.setContentIntent(pIntent)
									.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
									.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
									.build();
							NotificationManager notificationManager =
									(NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);

							notificationManager.notify(0, notification);
						} else {
							Notification notification = new Notification.Builder(this_context)
									.setContentTitle("PKopitiam")
									.setContentText("Download data all sent")
									.setLargeIcon(bm)
									.setAutoCancel(true)
									.setSmallIcon(getNotificationIcon())
									.setContentIntent(pIntent)
									.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
									.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
									.build();
							NotificationManager notificationManager =
									(NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);

							notificationManager.notify(0, notification);
						}


					} catch (IOException e) {
						e.printStackTrace();
						// On a write failure message holds the error text, and no notification is
						// posted because the notification code sits inside the same try.
						message = "Something wrong! " + e.toString() + "\n";
					}

					Log.d("PServer-Provider", message);
                }catch(NullPointerException e){
                    // A NullPointerException raised anywhere above is only printed and ends the
                    // thread.
                    e.printStackTrace();
                }



			}

		}

		/**
		 * Counts the SENT orders of each table in tranDB and returns
		 * {"tbl_sts":[{"nm":table,"to":count}]}, busiest table first. Tables without a SENT order
		 * do not appear, and with none at all the array is empty. For example, two SENT orders on
		 * table A1 and one on B2 give [{"nm":"A1","to":"2"},{"nm":"B2","to":"1"}].
		 */
		public String compute_table_status_data()
        {
            JSONObject json_data = new JSONObject();

            JSONArray jsonArray_table_rows = new JSONArray();

            // GROUP BY orh_table yields one row per table name. Ordering by total_order descending
            // puts the table with most pending orders first; ties keep whatever order SQLite
            // returns.
            Cursor c_order_count = tranDB.rawQuery("SELECT count(orh_id) as total_order , orh_table  " +
                    "  FROM t_order_header where orh_status ='SENT' " +
                    " group by orh_table  "+
                    " order by total_order desc  ", null);
            if (c_order_count != null) {
                if  (c_order_count.getCount() > 0)
                {
                    c_order_count.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_order_count != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                json_this_row.put("nm", c_order_count.getString(c_order_count.getColumnIndex("orh_table")));
                                // The count is read as an int and then sent as a string, so "to"
                                // is always text in the JSON.
                                json_this_row.put("to", String.valueOf(c_order_count.getInt(c_order_count.getColumnIndex("total_order"))) );

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_table_rows.put(json_this_row);
                        } while (c_order_count.moveToNext());
                    }
                }
            }
            // The cursor is closed in every case, including when it returned no rows.
            c_order_count.close();


            try {
                // The array is put even when empty, so the reply always contains the tbl_sts key.
                json_data.put("tbl_sts",jsonArray_table_rows);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json_data.toString();
        }

        /**
         * Returns {"pdt_bal":[{"c":code,"b":balance}]} for every product when pdt_code is exactly
         * ALL, otherwise for the products whose code equals pdt_code. An unknown code yields an
         * empty array. pdt_code must not be null because equals is called on it; from the request
         * path it is at least the empty string.
         */
        public String compute_balance_data(String pdt_code)
        {
            JSONObject json_data = new JSONObject();
            JSONArray jsonArray_balance_rows = new JSONArray();

            Cursor c_pdt_balance ;
            if(pdt_code.equals("ALL"))
            {
                c_pdt_balance = posDB.rawQuery("SELECT pdt_balance , pdt_code  " +
                        "  FROM t_product " +
                        " order by pdt_code ", null);
            }
            else
            {
                // The code is bound as a parameter, so the request text is matched literally
                // against pdt_code.
                c_pdt_balance = posDB.rawQuery("SELECT pdt_balance , pdt_code  " +
                        "  FROM t_product  " +
                        "where pdt_code = ? " +
                        "  order by pdt_code ", new String[]{pdt_code});
            }

            if (c_pdt_balance != null) {
                if  (c_pdt_balance.getCount() > 0)
                {
                    c_pdt_balance.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_pdt_balance != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                json_this_row.put("c", c_pdt_balance.getString(c_pdt_balance.getColumnIndex("pdt_code")));
                                // The balance is read as a string. A NULL balance makes
                                // JSONObject.put drop the "b" key from that row, unlike
                                // compute_setting_data, which sends a NULL balance as 0.
                                json_this_row.put("b", c_pdt_balance.getString(c_pdt_balance.getColumnIndex("pdt_balance")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_balance_rows.put(json_this_row);
                        } while (c_pdt_balance.moveToNext());
                    }
                }
            }
            c_pdt_balance.close();

            try {
                // The reply always carries the pdt_bal key, with an empty array when nothing
                // matched.
                json_data.put("pdt_bal",jsonArray_balance_rows);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json_data.toString();
        }

        /**
         * Builds the bill for the given tables: every item of their SENT orders as rows in
         * order_item, and one rounded total in order_header. It reads the tax and service charge
         * settings from posDB, finds the SENT orders in tranDB and checks each order's table in
         * posDB for the header service charge opt-out flag. It then sums the items and finally
         * lists each one with its add-ons, instructions and printer codes.
         */
        public String compute_table_order_data(String table_list)
        {
            String set_gst = "";
            String set_gst_computation = "";
            float set_gst_percentage = 0,set_service_charge_percentage = 0;
            String set_service_charge_computation = "";

            // Only the first t_setting row is used. If the table is empty, the strings stay empty
            // and both percentages stay 0, which leads to the no-GST branch below with no header
            // service charge.
            Cursor cursor_setting = posDB.rawQuery("select * from t_setting " , null);
            if (cursor_setting != null && cursor_setting.moveToFirst()) {
                set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
                set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
                // Adding to 0 is the same as assigning. The percentages are floats such as 6 for
                // six percent and are divided by 100 where they are applied.
                set_gst_percentage += cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
                set_service_charge_percentage +=cursor_setting.getFloat(cursor_setting.getColumnIndex("set_service_charge_percentage"));


                cursor_setting.getString(cursor_setting.getColumnIndex("set_pdisplay_address"));
                cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_subjected_to_tax"));
                set_service_charge_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_service_charge_computation"));
            }
            // The settings are copied into locals before any order query runs, so the cursor can
            // be closed here.
            cursor_setting.close();

            Log.d("PServer-Provider","Getting Order for Table: "+ table_list);

            String query_string_table = "";
            // String.split drops trailing empty strings and nothing is trimmed. So "A1,A2," gives
            // A1 and A2, "A1, A2" looks for " A2" with its leading space, and an empty list gives
            // a single empty name.
            String[] table_name_array = table_list.split(",");

            // one bound placeholder per requested table name
            for(int i=0; i<table_name_array.length; i++)
            {
                if(query_string_table.equals(""))
                {
                    query_string_table = " ? " ;
                }
                else
                {
                    query_string_table = query_string_table + ", ? ";
                }
            }

            // These count matched orders, not distinct tables: orders whose t_table row has
            // tbl_off_header_service_charge set to YES, and orders whose flag has any other value.
            // Orders whose table has no t_table row are counted in neither.
            int force_off_service_charge = 0,no_force_off_service_charge = 0;

            // Grows into a quoted, comma-separated list of the matched order ids, for example "
            // '12' , '15' ", which the totals and item queries below put inside their IN clause.
            String query_string_order = "";

            // Only orders still in SENT status count, sorted by document number so the id list
            // follows that order.
            String Query = "Select *  from t_order_header  where orh_table in ("+query_string_table+") "+
                    " and orh_status = 'SENT' "+
                    "  order by orh_doc_no  ; ";

            // The split names are bound to the placeholders in order, so the array length must
            // equal the number of placeholders, which the loop above ensures.
            Cursor c_order = tranDB.rawQuery(Query, table_name_array);
            if(c_order != null) {
                if(c_order.getCount() > 0){
                    c_order.moveToFirst();
                    if(c_order != null){
                        do{
                            String order_id = c_order.getString(c_order.getColumnIndex("orh_id"));
                            if(query_string_order.equals(""))
                            {
                                query_string_order = " '"+order_id+"' " ;
                            }
                            else
                            {
                                query_string_order = query_string_order + ", '"+order_id+"' ";
                            }

                            String check_table_no = c_order.getString(c_order.getColumnIndex("orh_table"));
                            // The table name goes into the SQL text inside single quotes rather
                            // than being bound.
                            Cursor c_table_info = posDB.rawQuery("SELECT * FROM t_table  " +
                                    "where tbl_name = '" + check_table_no + "' " +
                                    " ", null);
                            if (c_table_info != null) {
                                if  (c_table_info.getCount() > 0)
                                {
                                    c_table_info.moveToFirst();
                                    if (c_table_info != null) {
                                        // The flag column must hold a value here, since equals is
                                        // called on the string read. Only the exact text YES
                                        // counts as opted out.
                                        if (c_table_info.getString(c_table_info.getColumnIndex("tbl_off_header_service_charge")).equals("YES")) {
                                            force_off_service_charge++;
                                        }
                                        else
                                        {
                                            no_force_off_service_charge++;
                                        }


                                    }
                                }
                            }
                            // Closed on every loop pass, so only one table cursor is open at a
                            // time.
                            c_table_info.close();


                        }while(c_order.moveToNext());
                    }

                }
            }
            // After this loop the id list and both counters are final; nothing below changes them.
            c_order.close();


            boolean require_check_off_service_charge = false,service_charge_header_off = false;
            // Whether the table flag matters depends on where the service charge is computed. With
            // GST on, it is checked only when both GST and service charge are computed on the
            // header; with GST off, whenever the service charge is computed on the header.
            if(set_gst.equals("YES"))
            {
                if(set_gst_computation.equals("HEADER") && set_service_charge_computation.equals("HEADER"))
                {
                    require_check_off_service_charge = true;
                }
            }
            else
            {
                if(set_service_charge_computation.equals("HEADER"))
                {
                    require_check_off_service_charge = true;
                }
            }

            // The header service charge is dropped only when at least one matched order sits on an
            // opted-out table and no matched order sits on a table that is not opted out. For
            // example, one order on a YES table and one on a NO table keep the charge, while two
            // orders on YES tables drop it.
            if(require_check_off_service_charge && (no_force_off_service_charge<=0) && (force_off_service_charge>0) )
            {
                service_charge_header_off = true;
            }

            // final_amount_rounded is assigned on every path below and becomes the total reported
            // to the client; final_amount is only an intermediate value.
            double final_amount_rounded,final_amount = 0,service_charge_amount = 0 ,before_gst_amount =0;

            // One aggregate row over the SENT items of the matched orders. With no matched orders
            // the IN list is empty and the brackets hold nothing.
            String Query_total = "Select sum(ivi_total_service_charge) as service_charge_amount, "+
                    "  sum(ivi_total_before_gst)+0 as before_gst_amount, "+
                    "  sum(ivi_total_amount)+0 as total_amount, "+
                    "  sum(ivi_gst_amount)+0 as gst_amount "+
                    "  from t_invoice_item  where ivi_order_id in ("+query_string_order+") "+
                    " and ivi_status = 'SENT' "+
                    " ; ";

            // The query returns a single row, so moving to the first row is enough to read all
            // four sums.
            Cursor cursor = tranDB.rawQuery(Query_total, null);
            cursor.moveToFirst();

            if (cursor != null)
            {

                // There are three ways to the total. GST on and computed on the header rebuilds it
                // from the pre-GST sum. GST on per item rounds the stored item totals. GST off
                // adds any header service charge to the stored item totals.
                if (set_gst.equals("YES")) {
                    if (set_gst_computation.equals("HEADER")) {
                        before_gst_amount = Double.valueOf( cursor.getDouble(cursor.getColumnIndex("before_gst_amount")) );

                        if(service_charge_header_off)
                        {
                            service_charge_amount = 0;
                        }
                        else
                        {
                            if (set_service_charge_computation.equals("HEADER")) {
                                // The header service charge is a percentage of the pre-GST sum;
                                // for example, 10 percent of 20.00 adds 2.00. The float percentage
                                // is divided as a float, so 10 becomes about 0.1000000015 before
                                // widening, a difference the 0.05 rounding absorbs.
                                service_charge_amount = ((set_service_charge_percentage/100) * before_gst_amount);
                            }
                            else
                            {
                                service_charge_amount = Double.valueOf( cursor.getDouble(cursor.getColumnIndex("service_charge_amount")) );
                            }
                        }


                        // GST is taken on the pre-GST sum alone, not on the service charge. With 6
                        // percent GST and a 10 percent header charge on 20.00, the total is 20.00
                        // + 1.20 + 2.00 = 23.20.
                        double gst_amount = ((set_gst_percentage/100) * before_gst_amount);
                        final_amount = before_gst_amount + gst_amount + service_charge_amount;

                        //round to nearest 0.05
                        final_amount_rounded = Double.valueOf((double)Math.round(final_amount * 20)) / 20;


                        Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));
                    }
                    else
                    {
                        if (!service_charge_header_off)
                        {
                            // parsed but not added to the total
                            Float.valueOf( cursor.getFloat(cursor.getColumnIndex("service_charge_amount")) );
                        }

                        // With per-item GST the summed ivi_total_amount is rounded as it is, and
                        // no service charge is added on this path.
                        double order_total_amount = Double.valueOf( cursor.getDouble(cursor.getColumnIndex("total_amount")) );

                        // Multiplying by 20, rounding to a whole number and dividing by 20 snaps
                        // the total to the nearest 0.05. For example 23.17 gives 463.4, then 463,
                        // then 23.15. An exact half such as 242.5 rounds up to 243.
                        final_amount_rounded = Double.valueOf((double)Math.round(order_total_amount * 20)) / 20;

                    }


                } else {

                    // Without GST the total starts from the stored item totals, and only a header
                    // service charge is added, computed from the pre-GST sum. For example, a total
                    // of 15.00 with a 10 percent header charge on a pre-GST sum of 15.00 gives
                    // 16.50.
                    before_gst_amount = Double.valueOf( cursor.getDouble(cursor.getColumnIndex("before_gst_amount")) );

                    if(service_charge_header_off)
                    {
                        service_charge_amount = 0;
                    }
                    else
                    {
                        if (set_service_charge_computation.equals("HEADER")) {
                            service_charge_amount = ((set_service_charge_percentage/100) * before_gst_amount);
                        }
                        else
                        {
                            // parsed but not added to the total
                            Float.valueOf( cursor.getFloat(cursor.getColumnIndex("service_charge_amount")) );
                        }
                    }

                    double this_total_amount = Double.valueOf( cursor.getDouble(cursor.getColumnIndex("total_amount")) );
                    final_amount = this_total_amount + service_charge_amount;
                    //round to nearest 0.05
                    final_amount_rounded = Double.valueOf((double)Math.round(final_amount * 20)) / 20;



                }
            }
            else{
                final_amount_rounded = 0;
            }
            // The aggregate cursor is closed before the item listing opens its own cursors.
            cursor.close();

            Log.d("PServer-Provider","Getting Orders: "+ query_string_order);
            JSONObject json_data = new JSONObject();
            JSONArray jsonArray_item_rows = new JSONArray();
            JSONArray jsonArray_total_rows = new JSONArray();

            // Item rows use the same order id list and status filter as the totals, sorted by
            // order id so the items of one order stay together in the array.
            String Query_item = "Select *  from t_invoice_item  where ivi_order_id in ("+query_string_order+") "+
                    " and ivi_status = 'SENT' "+
                    " order by ivi_order_id  ; ";

            Cursor c_order_item = tranDB.rawQuery(Query_item, null);
            if(c_order_item != null) {
                if(c_order_item.getCount() > 0){
                    c_order_item.moveToFirst();
                    if(c_order_item != null){
                        do{
                            // The item id is read again for each sub-query below, so each item
                            // costs one header lookup, one add-on query and one instruction query.
                            Log.d("PServer-Provider","Order Item ID: "+ c_order_item.getString(c_order_item.getColumnIndex("ivi_id")) );

                            JSONObject json_this_row = new JSONObject();
                            String order_table_name = "",order_amount = "";
                            try {
                                // Looks up the item's order header to fill the table name and
                                // order total. If several rows share the id the last one wins; if
                                // none is found, both stay empty strings.
                                String Query_order_table = "Select *  from t_order_header  where orh_id = '"+c_order_item.getString(c_order_item.getColumnIndex("ivi_order_id"))+"'  ; ";

                                Cursor c_order_table = tranDB.rawQuery(Query_order_table, null);
                                if(c_order_table != null) {
                                    if(c_order_table.getCount() > 0){
                                        c_order_table.moveToFirst();
                                        if(c_order_table != null){
                                            do{
                                                order_table_name = c_order_table.getString(c_order_table.getColumnIndex("orh_table"));
                                                order_amount = c_order_table.getString(c_order_table.getColumnIndex("orh_total_amount"));
                                            }while(c_order_table.moveToNext());
                                        }

                                    }
                                }
                                // Closed before the add-on and instruction cursors open, so at
                                // most two cursors are open at once inside the loop.
                                c_order_table.close();

                                String i_order_id = c_order_item.getString(c_order_item.getColumnIndex("ivi_order_id"));
                                String i_order_table = order_table_name;
                                String i_order_amount = order_amount;
                                String i_id = c_order_item.getString(c_order_item.getColumnIndex("ivi_id"));
                                String i_name = c_order_item.getString(c_order_item.getColumnIndex("ivi_product_name"));
                                String i_code = c_order_item.getString(c_order_item.getColumnIndex("ivi_product_code"));
                                String i_barcode = c_order_item.getString(c_order_item.getColumnIndex("ivi_product_barcode"));
                                String i_quantity = c_order_item.getString(c_order_item.getColumnIndex("ivi_quantity"));
                                String i_uom = c_order_item.getString(c_order_item.getColumnIndex("ivi_uom"));
                                String i_amount = c_order_item.getString(c_order_item.getColumnIndex("ivi_total_amount"));
                                String i_datetime = c_order_item.getString(c_order_item.getColumnIndex("created_date"));
                                String i_unit_price = c_order_item.getString(c_order_item.getColumnIndex("ivi_price"));

                                String i_service_charge = "";
                                // When the header service charge is switched off for these tables,
                                // each item reports 0.00 instead of its stored charge.
                                if(service_charge_header_off)
                                {
                                    i_service_charge = "0.00";
                                }
                                else
                                {
                                    i_service_charge = c_order_item.getString(c_order_item.getColumnIndex("ivi_total_service_charge"));
                                }

                                String this_addon_name = "";
                                String this_instruction_name = "";
                                // Each add-on becomes a line " + name x quantity" ending in a line
                                // break, for example " + Egg x 2" followed by a newline. An item
                                // without add-ons sends an empty string.
                                Cursor c_cart_addon = tranDB.rawQuery("select * from t_invoice_item_addon where ivd_ivi_id = '" + c_order_item.getString(c_order_item.getColumnIndex("ivi_id")) + "' ; ", null);
                                if (c_cart_addon != null) {
                                    if(c_cart_addon.getCount() > 0){
                                        c_cart_addon.moveToFirst();
                                        if(c_cart_addon != null){
                                            do{
                                                this_addon_name += (" + "+c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_addon_name")))
                                                        + " x " + c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_quantity")) + "\n";
                                            }while(c_cart_addon.moveToNext());
                                        }

                                    }

                                }
                                c_cart_addon.close();

                                // Each instruction becomes " * name" plus a line break,
                                // concatenated in the order the query returns them.
                                Cursor c_cart_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction where  ivt_ivi_id = '" + c_order_item.getString(c_order_item.getColumnIndex("ivi_id")) + "' ; ", null);
                                if (c_cart_instruction != null) {
                                    if(c_cart_instruction.getCount() > 0){
                                        c_cart_instruction.moveToFirst();
                                        if(c_cart_instruction != null){
                                            do{
                                                this_instruction_name += (" * "+c_cart_instruction.getString(c_cart_instruction.getColumnIndex("ivt_instruction_name"))) +"\n";
                                            }while(c_cart_instruction.moveToNext());
                                        }

                                    }
                                }
                                c_cart_instruction.close();

                                String printer1 = c_order_item.getString(c_order_item.getColumnIndex("ivi_printer1"));
                                String printer2 = c_order_item.getString(c_order_item.getColumnIndex("ivi_printer2"));
                                String printer3 = c_order_item.getString(c_order_item.getColumnIndex("ivi_printer3"));
                                String printer4 = c_order_item.getString(c_order_item.getColumnIndex("ivi_printer4"));
                                String printer5 = c_order_item.getString(c_order_item.getColumnIndex("ivi_printer5"));
                                String btprinter1 = c_order_item.getString(c_order_item.getColumnIndex("ivi_bt_printer1"));
                                String btprinter2 = c_order_item.getString(c_order_item.getColumnIndex("ivi_bt_printer2"));
                                String btprinter3 = c_order_item.getString(c_order_item.getColumnIndex("ivi_bt_printer3"));
                                String btprinter4 = c_order_item.getString(c_order_item.getColumnIndex("ivi_bt_printer4"));
                                String btprinter5 = c_order_item.getString(c_order_item.getColumnIndex("ivi_bt_printer5"));


                                // The five network printer codes come first, then the five
                                // Bluetooth printer codes, joined by single spaces. String
                                // concatenation turns a NULL column into the text null, so an
                                // empty slot still appears as a word.
                                String printer_list = printer1+" "+printer2+" "+printer3+" "+printer4+" "+printer5;
                                String printer_list1 = printer_list+" "+btprinter1+" "+btprinter2+" "+btprinter3+" "+btprinter4+" "+btprinter5;

                                // The client must use the same short names: oid order id, otb
                                // table, oam order total, iid item id, qty quantity, amt item
                                // total, pri unit price, ser service charge, add add-ons, int
                                // instructions and prn printers.
                                json_this_row.put("oid", i_order_id);
                                json_this_row.put("otb", i_order_table);
                                json_this_row.put("oam", i_order_amount);
                                json_this_row.put("iid", i_id);
                                json_this_row.put("nam", i_name);
                                json_this_row.put("cod", i_code);
                                json_this_row.put("bcd", i_barcode);
                                json_this_row.put("qty", i_quantity);
                                json_this_row.put("amt", i_amount);
                                json_this_row.put("uom", i_uom);
                                json_this_row.put("dat", i_datetime);
                                json_this_row.put("pri", i_unit_price);
                                json_this_row.put("ser", i_service_charge);
                                json_this_row.put("add", this_addon_name);
                                json_this_row.put("int", this_instruction_name);
                                json_this_row.put("prn", printer_list1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The row is added even if a put above threw JSONException, in which
                            // case it holds only the keys set before the failure.
                            jsonArray_item_rows.put(json_this_row);

                        }while(c_order_item.moveToNext());
                    }

                }
            }
            // Closed after the last row; each item's sub-cursors were already closed inside the
            // loop.
            c_order_item.close();

            // String.valueOf prints the shortest double form, so 23.20 is sent as 23.2 and a zero
            // total as 0.0.
            String final_total = String.valueOf(final_amount_rounded);

            // The reply is {"order_item":[...],"order_header":[{"total":"..."}]}, with the total
            // inside a one-element array.
            try {
                json_data.put("order_item",jsonArray_item_rows);

                JSONObject json_this_total_row = new JSONObject();
                json_this_total_row.put("total", final_total);
                jsonArray_total_rows.put(json_this_total_row);

                json_data.put("order_header",jsonArray_total_rows);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonStr = json_data.toString();
            Log.d("PServer-Provider","Response Json: "+ jsonStr);

            return jsonStr;
        }

		/**
		 * Builds one JSON object holding every row of the posDB master tables, under the keys
		 * setting, floor, table, category, product, addon, addon_assignment, instruction,
		 * instruction_assignment, gst, printer and user, each an array of rows with short keys.
		 * Products, add-ons and instructions are read before their assignment tables, because
		 * assignments are sent with codes looked up from id-to-code maps filled along the way.
		 */
		public String compute_setting_data() {
			// The same short key can mean different columns in different sections. For example, i
			// is the category item sorting, the printer IP and the instruction code in instruction
			// assignments.
			String pdt_code_key = "pdt_code" , name_key = "n" , code_key = "c" , status_key = "t";
            String id_key = "i";
            JSONObject json_data = new JSONObject();
            JSONArray jsonArray_setting_rows = new JSONArray();
			String sValue = "";
			Cursor c_set = posDB.rawQuery("SELECT * FROM t_setting ", null);
			if (c_set != null) {
				if  (c_set.getCount() > 0)
                {
                    c_set.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_set != null) {
                        do {
                            JSONObject json_this_row = new JSONObject();
                            try {
                                // Every t_setting row is sent, although compute_table_order_data
                                // uses only the first. Values are read as strings, so percentages
                                // arrive as text.
                                json_this_row.put("name", c_set.getString(c_set.getColumnIndex("set_company_name")));
                                json_this_row.put("gst", c_set.getString(c_set.getColumnIndex("set_gst")));
                                json_this_row.put("gst_computation", c_set.getString(c_set.getColumnIndex("set_gst_computation")));
                                json_this_row.put("gst_percentage", c_set.getString(c_set.getColumnIndex("set_gst_percentage")));
                                json_this_row.put("mode", c_set.getString(c_set.getColumnIndex("set_operation_mode")));
                                json_this_row.put("sc_percentage", c_set.getString(c_set.getColumnIndex("set_service_charge_percentage")));
                                json_this_row.put("sc_subject_tax", c_set.getString(c_set.getColumnIndex("set_service_charge_subjected_to_tax")));
                                json_this_row.put("sc_apply_all", c_set.getString(c_set.getColumnIndex("set_service_charge_default_to_all_item")));
                                json_this_row.put("sc_mode", c_set.getString(c_set.getColumnIndex("set_service_charge_computation")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_setting_rows.put(json_this_row);
                        } while (c_set.moveToNext());
                    }
                }
			}
			c_set.close();

            try {
                json_data.put("setting",jsonArray_setting_rows);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray_floor_rows = new JSONArray();
			Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor ", null);
			if (c_floor != null) {
				if  (c_floor.getCount() > 0)
                {
                    c_floor.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_floor != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                // Floors carry only their name under n.
                                json_this_row.put(name_key, c_floor.getString(c_floor.getColumnIndex("flr_name")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_floor_rows.put(json_this_row);
                        } while (c_floor.moveToNext());
                    }
                }
			}
			c_floor.close();

            try {    json_data.put("floor",jsonArray_floor_rows); } catch (JSONException e) {    e.printStackTrace();  }


            JSONArray jsonArray_table_rows = new JSONArray();
			Cursor c_table = posDB.rawQuery("SELECT * FROM t_table ", null);
			if (c_table != null) {
				if  (c_table.getCount() > 0)
                {
                    c_table.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_table != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                // Tables carry name, floor, position, shape and size, all as text
                                // read from the columns.
                                json_this_row.put("n", c_table.getString(c_table.getColumnIndex("tbl_name")));
                                json_this_row.put("f", c_table.getString(c_table.getColumnIndex("tbl_floor")));
                                json_this_row.put("x", c_table.getString(c_table.getColumnIndex("tbl_position_x")));
                                json_this_row.put("y", c_table.getString(c_table.getColumnIndex("tbl_position_y")));
                                json_this_row.put("s", c_table.getString(c_table.getColumnIndex("tbl_shape")));
                                json_this_row.put("w", c_table.getString(c_table.getColumnIndex("tbl_width")));
                                json_this_row.put("h", c_table.getString(c_table.getColumnIndex("tbl_height")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            jsonArray_table_rows.put(json_this_row);
                        } while (c_table.moveToNext());
                    }
                }
			}
			c_table.close();

            try {    json_data.put("table",jsonArray_table_rows); } catch (JSONException e) {    e.printStackTrace();  }

            Log.d("PServer-Provider","Reply Message: Setting Done");

            JSONArray jsonArray_category_rows = new JSONArray();
            Cursor c_cat = posDB.rawQuery("SELECT * FROM t_category ", null);
			if (c_cat != null) {
				if  (c_cat.getCount() > 0)
                {
                    c_cat.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_cat != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                // Categories carry code, name, both sort values, status and the
                                // two dates.
                                json_this_row.put(code_key, c_cat.getString(c_cat.getColumnIndex("cat_code")));
                                json_this_row.put(name_key, c_cat.getString(c_cat.getColumnIndex("cat_name")));
                                json_this_row.put("s", c_cat.getString(c_cat.getColumnIndex("cat_sorting")));
                                json_this_row.put("i", c_cat.getString(c_cat.getColumnIndex("cat_item_sorting")));
                                json_this_row.put(status_key, c_cat.getString(c_cat.getColumnIndex("cat_status")));
                                json_this_row.put("cd", c_cat.getString(c_cat.getColumnIndex("created_date")));
                                json_this_row.put("md", c_cat.getString(c_cat.getColumnIndex("modified_date")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_category_rows.put(json_this_row);
                        } while (c_cat.moveToNext());
                    }
                }
			}
			c_cat.close();

            try {    json_data.put("category",jsonArray_category_rows); } catch (JSONException e) {    e.printStackTrace();  }

			Log.d("PServer-Provider","Reply Message: Category Done");

            JSONArray jsonArray_product_rows = new JSONArray();
            // Maps pdt_id to pdt_code for the assignment sections. A later row with the same id
            // replaces the earlier code, as HashMap.put does.
            Map<String, String> product_map = new HashMap<String, String>();
			Cursor c_pdt = posDB.rawQuery("SELECT * FROM t_product ", null);
			if (c_pdt != null) {
				if  (c_pdt.getCount() > 0)
                {
                    c_pdt.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_pdt != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                String this_balance;
                                // NULL or empty balances are sent as 0, so every product row has a
                                // value under l.
                                if(c_pdt.getString(c_pdt.getColumnIndex("pdt_balance")) == null)
                                {
                                    this_balance = "0";
                                }
                                else
                                {
                                    if(c_pdt.getString(c_pdt.getColumnIndex("pdt_balance")).equals(""))
                                    {
                                        this_balance = "0";
                                    }
                                    else
                                    {
                                        this_balance = c_pdt.getString(c_pdt.getColumnIndex("pdt_balance"));
                                    }

                                }
                                String pdt_code_value = c_pdt.getString(c_pdt.getColumnIndex(pdt_code_key)) ;
                                json_this_row.put(code_key, pdt_code_value);
                                json_this_row.put(name_key, c_pdt.getString(c_pdt.getColumnIndex("pdt_name")));
                                // Appending an empty string turns a NULL barcode into the text
                                // null instead of dropping the key, which is what JSONObject.put
                                // does for a null value.
                                json_this_row.put("b", c_pdt.getString(c_pdt.getColumnIndex("pdt_barcode"))+"");
                                json_this_row.put("g", c_pdt.getString(c_pdt.getColumnIndex("pdt_category_code")));
                                json_this_row.put("u", c_pdt.getString(c_pdt.getColumnIndex("pdt_uom")));
                                json_this_row.put("p", c_pdt.getString(c_pdt.getColumnIndex("pdt_price")));
                                json_this_row.put("o", c_pdt.getString(c_pdt.getColumnIndex("pdt_cost")));
                                json_this_row.put("gc", c_pdt.getString(c_pdt.getColumnIndex("pdt_gst_code")));
                                json_this_row.put("gm", c_pdt.getString(c_pdt.getColumnIndex("pdt_gst_mode")));
                                json_this_row.put("l", this_balance );
                                json_this_row.put("p1", c_pdt.getString(c_pdt.getColumnIndex("pdt_printer1_code")));
                                json_this_row.put("p2", c_pdt.getString(c_pdt.getColumnIndex("pdt_printer2_code")));
                                json_this_row.put("p3", c_pdt.getString(c_pdt.getColumnIndex("pdt_printer3_code")));
                                json_this_row.put("p4", c_pdt.getString(c_pdt.getColumnIndex("pdt_printer4_code")));
                                json_this_row.put("p5", c_pdt.getString(c_pdt.getColumnIndex("pdt_printer5_code")));
                                json_this_row.put("q", c_pdt.getString(c_pdt.getColumnIndex("pdt_quick_mode_method")));
                                json_this_row.put("r", c_pdt.getString(c_pdt.getColumnIndex("pdt_inventory_tracking")));
                                json_this_row.put(status_key, c_pdt.getString(c_pdt.getColumnIndex("pdt_status")));
                                json_this_row.put("d", c_pdt.getString(c_pdt.getColumnIndex("pdt_decimal_quantity")) );
                                json_this_row.put("cd", c_pdt.getString(c_pdt.getColumnIndex("created_date")));
                                json_this_row.put("md", c_pdt.getString(c_pdt.getColumnIndex("modified_date")));


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_product_rows.put(json_this_row);

                            // Filled after the row is built, so the add-on and instruction
                            // assignments below can translate product ids into codes.
                            product_map.put(c_pdt.getString(c_pdt.getColumnIndex("pdt_id")),c_pdt.getString(c_pdt.getColumnIndex(pdt_code_key)));
                            sValue = "Reply Message: Product -"+c_pdt.getString(c_pdt.getColumnIndex(pdt_code_key));
                            Log.d("PServer-Provider",sValue);
                        } while (c_pdt.moveToNext());
                    }
                }
			}
			c_pdt.close();

            try {    json_data.put("product",jsonArray_product_rows); } catch (JSONException e) {    e.printStackTrace();  }

            sValue = "Reply Message: Product Done";
			Log.d("PServer-Provider",sValue);

            JSONArray jsonArray_addon_rows = new JSONArray();
            // Maps add_id to add_code in the same way product_map does for products.
            Map<String, String> addon_map = new HashMap<String, String>();
			Cursor c_add = posDB.rawQuery("SELECT * FROM t_addon ", null);
			if (c_add != null) {
				if  (c_add.getCount() > 0)
                {
                    c_add.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_add != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                json_this_row.put(code_key, c_add.getString(c_add.getColumnIndex("add_code")));
                                json_this_row.put(name_key,c_add.getString(c_add.getColumnIndex("add_name")));
                                // The appended empty strings turn NULL columns into the text null,
                                // so every add-on row has the same keys.
                                json_this_row.put("u", c_add.getString(c_add.getColumnIndex("add_uom")) +"");
                                json_this_row.put("p", c_add.getString(c_add.getColumnIndex("add_price")) +"");
                                json_this_row.put("p2", c_add.getString(c_add.getColumnIndex("add_price_2")) +"");
                                json_this_row.put("p3", c_add.getString(c_add.getColumnIndex("add_price_3")) +"");
                                json_this_row.put("p4", c_add.getString(c_add.getColumnIndex("add_price_4")) +"");
                                json_this_row.put("p5", c_add.getString(c_add.getColumnIndex("add_price_5")) +"");
                                json_this_row.put("o", c_add.getString(c_add.getColumnIndex("add_cost")) +"");
                                json_this_row.put("gc", c_add.getString(c_add.getColumnIndex("add_gst_code")) +"");
                                json_this_row.put("b", c_add.getString(c_add.getColumnIndex("add_balance")) +"");
                                json_this_row.put(status_key, c_add.getString(c_add.getColumnIndex("add_status")) +"");
                                json_this_row.put("cd", c_add.getString(c_add.getColumnIndex("created_date")));
                                json_this_row.put("md", c_add.getString(c_add.getColumnIndex("modified_date")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_addon_rows.put(json_this_row);
                            addon_map.put(c_add.getString(c_add.getColumnIndex("add_id")), c_add.getString(c_add.getColumnIndex("add_code")));
                        } while (c_add.moveToNext());
                    }
                }
			}
			c_add.close();

			try {    json_data.put("addon",jsonArray_addon_rows); } catch (JSONException e) {    e.printStackTrace();  }

			sValue = "Reply Message: Addon Done";
			Log.d("PServer-Provider",sValue);

            JSONArray jsonArray_addon_assignment_rows = new JSONArray();
			Cursor c_add_assign = posDB.rawQuery("SELECT * FROM t_addon_assignment ", null);
			if (c_add_assign != null) {
				if  (c_add_assign.getCount() > 0)
                {
                    c_add_assign.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_add_assign != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            // Assignments whose add-on or product id is missing from the maps are
                            // skipped, so only links between rows that were also sent are
                            // included. Ids are never sent, only codes.
                            if(addon_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_addon_id")))!= null &&  product_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_product_id"))) != null)
                            {
                                try {
                                    if(addon_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_addon_id")))==null)
                                    {
                                        json_this_row.put("a", "");
                                    }
                                    else
                                    {
                                        json_this_row.put("a", addon_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_addon_id"))));
                                    }

                                    if(product_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_product_id")))==null)
                                    {
                                        json_this_row.put("p", "");
                                    }
                                    else
                                    {
                                        json_this_row.put("p", product_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_product_id"))));
                                    }

                                    json_this_row.put("cd", c_add_assign.getString(c_add_assign.getColumnIndex("created_date")));
                                    json_this_row.put("md", c_add_assign.getString(c_add_assign.getColumnIndex("modified_date")));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                jsonArray_addon_assignment_rows.put(json_this_row);
                            }

                        } while (c_add_assign.moveToNext());
                    }
                }
			}
			c_add_assign.close();

			try {    json_data.put("addon_assignment",jsonArray_addon_assignment_rows); } catch (JSONException e) {    e.printStackTrace();  }

			sValue = "Reply Message: Addon Assignment Done";
			Log.d("PServer-Provider",sValue);

            JSONArray jsonArray_instruction_rows = new JSONArray();
            // Maps ins_id to ins_code for the instruction assignment section.
            Map<String, String> instruction_map = new HashMap<String, String>();
			Cursor c_ins = posDB.rawQuery("SELECT * FROM t_instruction ", null);
			if (c_ins != null) {
				if  (c_ins.getCount() > 0)
                {
                    c_ins.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_ins != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                json_this_row.put(code_key, c_ins.getString(c_ins.getColumnIndex("ins_code")));
                                json_this_row.put(name_key,c_ins.getString(c_ins.getColumnIndex("ins_name")));
                                // Instruction rows carry the same keys as add-on rows, with the
                                // price, cost, tax and balance fields empty.
                                json_this_row.put("u", "" );
                                json_this_row.put("p", "" );
                                json_this_row.put("p2", "" );
                                json_this_row.put("p3", "" );
                                json_this_row.put("p4", "" );
                                json_this_row.put("p5", "" );
                                json_this_row.put("o", "" );
                                json_this_row.put("gc", "" );
                                json_this_row.put("b", "" );
                                json_this_row.put(status_key, c_ins.getString(c_ins.getColumnIndex("ins_status"))+"");
                                json_this_row.put("cd", c_ins.getString(c_ins.getColumnIndex("created_date")));
                                json_this_row.put("md", c_ins.getString(c_ins.getColumnIndex("modified_date")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_instruction_rows.put(json_this_row);
                            instruction_map.put(c_ins.getString(c_ins.getColumnIndex("ins_id")), c_ins.getString(c_ins.getColumnIndex("ins_code")));
                        } while (c_ins.moveToNext());
                    }
                }
			}
			c_ins.close();

            try {    json_data.put("instruction",jsonArray_instruction_rows); } catch (JSONException e) {    e.printStackTrace();  }

			sValue = "Reply Message: Instruction Done";
			Log.d("PServer-Provider",sValue);

            JSONArray jsonArray_instruction_assignment_rows = new JSONArray();
			Cursor c_ins_assign = posDB.rawQuery("SELECT * FROM t_instruction_assignment ", null);
			if (c_ins_assign != null) {
				if  (c_ins_assign.getCount() > 0)
                {
                    c_ins_assign.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_ins_assign != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            // Same filter as for add-on assignments: both the instruction id and
                            // the product id must be in the maps, or the row is skipped.
                            if(instruction_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id"))) != null &&  product_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_product_id"))) != null)
                            {
                                try {
                                    if(instruction_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id")))==null)
                                    {
                                        json_this_row.put(id_key, "");
                                    }
                                    else
                                    {
                                        json_this_row.put(id_key, instruction_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id"))));
                                    }

                                    if(product_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_product_id")))==null)
                                    {
                                        json_this_row.put("p", "");
                                    }
                                    else
                                    {
                                        json_this_row.put("p", product_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_product_id"))));
                                    }

                                    json_this_row.put("cd", c_ins_assign.getString(c_ins_assign.getColumnIndex("created_date")));
                                    json_this_row.put("md", c_ins_assign.getString(c_ins_assign.getColumnIndex("modified_date")));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                jsonArray_instruction_assignment_rows.put(json_this_row);
                                sValue = "Reply Message: Instruction Assignment "+c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id"));
                                Log.d("PServer-Provider",sValue);
                            }

                        } while (c_ins_assign.moveToNext());
                    }
                }
			}

			c_ins_assign.close();

            try {    json_data.put("instruction_assignment",jsonArray_instruction_assignment_rows); } catch (JSONException e) {    e.printStackTrace();  }

			sValue = "Reply Message: Instruction Assignment Done";
			Log.d("PServer-Provider",sValue);

            JSONArray jsonArray_gst_rows = new JSONArray();
			Cursor c_gst = posDB.rawQuery("SELECT * FROM t_gst ", null);
			if (c_gst != null) {
				if  (c_gst.getCount() > 0)
                {
                    c_gst.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_gst != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                // Tax codes carry code, name and percentage, the percentage as
                                // text.
                                json_this_row.put(code_key, c_gst.getString(c_gst.getColumnIndex("gst_code")));
                                json_this_row.put(name_key, c_gst.getString(c_gst.getColumnIndex("gst_name")));
                                json_this_row.put("p", c_gst.getString(c_gst.getColumnIndex("gst_percentage")));
                                json_this_row.put("cd", c_gst.getString(c_gst.getColumnIndex("created_date")));
                                json_this_row.put("md", c_gst.getString(c_gst.getColumnIndex("modified_date")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_gst_rows.put(json_this_row);
                        } while (c_gst.moveToNext());
                    }
                }
			}
			c_gst.close();

            try {    json_data.put("gst",jsonArray_gst_rows); } catch (JSONException e) {    e.printStackTrace();  }

            sValue = "Reply Message: GST Done";
			Log.d("PServer-Provider",sValue);

            JSONArray jsonArray_printer_rows = new JSONArray();
			Cursor c_prt = posDB.rawQuery("SELECT * FROM t_printer ", null);
			if (c_prt != null) {
				if  (c_prt.getCount() > 0)
                {
                    c_prt.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_prt != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                json_this_row.put(code_key, c_prt.getString(c_prt.getColumnIndex("prt_code")));
                                json_this_row.put(name_key, c_prt.getString(c_prt.getColumnIndex("prt_name")));
                                // For printers, i holds the IP address and p the port.
                                json_this_row.put(id_key , c_prt.getString(c_prt.getColumnIndex("prt_ip")));
                                json_this_row.put("p", c_prt.getString(c_prt.getColumnIndex("prt_port")));
                                json_this_row.put("cd", c_prt.getString(c_prt.getColumnIndex("created_date")));
                                json_this_row.put("md", c_prt.getString(c_prt.getColumnIndex("modified_date")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_printer_rows.put(json_this_row);
                        } while (c_prt.moveToNext());
                    }
                }
			}
			c_prt.close();

            try {    json_data.put("printer",jsonArray_printer_rows); } catch (JSONException e) {    e.printStackTrace();  }

            sValue = "Reply Message: Printer Done";
			Log.d("PServer-Provider",sValue);

            JSONArray jsonArray_user_rows = new JSONArray();
			Cursor c_usr = posDB.rawQuery("SELECT * FROM t_user ", null);
			if (c_usr != null) {
				if  (c_usr.getCount() > 0)
                {
                    c_usr.moveToFirst();
                    // looping through all rows and adding to list
                    if (c_usr != null) {
                        do {

                            JSONObject json_this_row = new JSONObject();
                            try {
                                json_this_row.put(name_key, c_usr.getString(c_usr.getColumnIndex("usr_name")));
                                json_this_row.put("f", c_usr.getString(c_usr.getColumnIndex("usr_full_name")));
                                // The password column is sent as stored under p, together with the
                                // group and usr_orderapp_order and usr_orderapp_inventory as c1
                                // and c2.
                                json_this_row.put("p", c_usr.getString(c_usr.getColumnIndex("usr_password")));
                                json_this_row.put("g", c_usr.getString(c_usr.getColumnIndex("usr_group")));
                                json_this_row.put("c1", c_usr.getString(c_usr.getColumnIndex("usr_orderapp_order")));
                                json_this_row.put("c2", c_usr.getString(c_usr.getColumnIndex("usr_orderapp_inventory")));
                                json_this_row.put("cd", c_usr.getString(c_usr.getColumnIndex("created_date")));
                                json_this_row.put("md", c_usr.getString(c_usr.getColumnIndex("modified_date")));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            jsonArray_user_rows.put(json_this_row);
                        } while (c_usr.moveToNext());
                    }
                }
			}
			c_usr.close();

            try {    json_data.put("user",jsonArray_user_rows); } catch (JSONException e) {    e.printStackTrace();  }

            sValue = "Reply Message: User Done";
			Log.d("PServer-Provider",sValue);

            // The sections appear in the order they were put, although a JSON object gives the
            // client no order guarantee.
            return json_data.toString();
		}

    /**
     * Builds the same snapshot as XML in one string: a psync element with one child element per
     * row of setting, floor, table, category, product, addon, addon_assignment, instruction,
     * instruction_assignment, gst, printer and user. It carries fewer columns than
     * compute_setting_data, for example no service charge settings, inventory flags, decimal
     * quantity or user order app flags.
     */
    public String compute_setting_data_xml() {
        String sValue = "";
        sValue += "<psync>";
        Cursor c_set = posDB.rawQuery("SELECT * FROM t_setting ", null);
        if (c_set != null) {
            if  (c_set.getCount() > 0)
            {
                c_set.moveToFirst();
                if (c_set != null) {
                    do {

                        sValue += "<setting>";

                        // Only ampersands are escaped, and only on fields that call replace. A
                        // NULL in one of those columns throws a NullPointerException, while a NULL
                        // elsewhere is written as the text null. Characters such as < go in
                        // unchanged.
                        sValue += "<set_company_name>";    sValue += c_set.getString(c_set.getColumnIndex("set_company_name")).replace("&", "&amp;");    sValue += "</set_company_name>";
                        sValue += "<set_gst>";    sValue += c_set.getString(c_set.getColumnIndex("set_gst"));    sValue += "</set_gst>";
                        sValue += "<set_gst_computation>";    sValue += c_set.getString(c_set.getColumnIndex("set_gst_computation"));    sValue += "</set_gst_computation>";
                        sValue += "<set_gst_percentage>";    sValue += c_set.getString(c_set.getColumnIndex("set_gst_percentage"));    sValue += "</set_gst_percentage>";
                        sValue += "<set_operation_mode>";    sValue += c_set.getString(c_set.getColumnIndex("set_operation_mode"));    sValue += "</set_operation_mode>";

                        sValue += "</setting>";

                    } while (c_set.moveToNext());
                }
            }
        }
        c_set.close();

        Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor ", null);
        if (c_floor != null) {
            if  (c_floor.getCount() > 0)
            {
                c_floor.moveToFirst();
                if (c_floor != null) {
                    do {

                        sValue += "<floor>";

                        // Floor names pass through the same ampersand replacement, so a NULL name
                        // throws here.
                        sValue += "<flr_name>";    sValue += c_floor.getString(c_floor.getColumnIndex("flr_name")).replace("&", "&amp;");    sValue += "</flr_name>";

                        sValue += "</floor>";

                    } while (c_floor.moveToNext());
                }
            }
        }
        c_floor.close();

        Cursor c_table = posDB.rawQuery("SELECT * FROM t_table ", null);
        if (c_table != null) {
            if  (c_table.getCount() > 0)
            {
                c_table.moveToFirst();
                if (c_table != null) {
                    do {

                        sValue += "<table>";

                        // Name and floor are escaped. Position, shape and size are inserted as
                        // read.
                        sValue += "<tbl_name>";    sValue += c_table.getString(c_table.getColumnIndex("tbl_name")).replace("&", "&amp;");    sValue += "</tbl_name>";
                        sValue += "<tbl_floor>";    sValue += c_table.getString(c_table.getColumnIndex("tbl_floor")).replace("&", "&amp;");    sValue += "</tbl_floor>";
                        sValue += "<tbl_position_x>";    sValue += c_table.getString(c_table.getColumnIndex("tbl_position_x"));    sValue += "</tbl_position_x>";
                        sValue += "<tbl_position_y>";    sValue += c_table.getString(c_table.getColumnIndex("tbl_position_y"));    sValue += "</tbl_position_y>";
                        sValue += "<tbl_shape>";    sValue += c_table.getString(c_table.getColumnIndex("tbl_shape"));    sValue += "</tbl_shape>";
                        sValue += "<tbl_width>";    sValue += c_table.getString(c_table.getColumnIndex("tbl_width"));    sValue += "</tbl_width>";
                        sValue += "<tbl_height>";    sValue += c_table.getString(c_table.getColumnIndex("tbl_height"));    sValue += "</tbl_height>";

                        sValue += "</table>";

                    } while (c_table.moveToNext());
                }
            }
        }
        c_table.close();

        Log.d("PServer-Provider","Reply Message: Setting Done");

        Cursor c_cat = posDB.rawQuery("SELECT * FROM t_category ", null);
        if (c_cat != null) {
            if  (c_cat.getCount() > 0)
            {
                c_cat.moveToFirst();
                if (c_cat != null) {
                    do {

                        sValue += "<category>";

                        // Code and name are escaped; the sorting, status and date fields are
                        // inserted as read.
                        sValue += "<cat_code>";    sValue += c_cat.getString(c_cat.getColumnIndex("cat_code")).replace("&", "&amp;");    sValue += "</cat_code>";
                        sValue += "<cat_name>";    sValue += c_cat.getString(c_cat.getColumnIndex("cat_name")).replace("&", "&amp;");    sValue += "</cat_name>";
                        sValue += "<cat_sorting>";    sValue += c_cat.getString(c_cat.getColumnIndex("cat_sorting"));    sValue += "</cat_sorting>";
                        sValue += "<cat_item_sorting>";    sValue += c_cat.getString(c_cat.getColumnIndex("cat_item_sorting"));    sValue += "</cat_item_sorting>";
                        sValue += "<cat_status>";    sValue += c_cat.getString(c_cat.getColumnIndex("cat_status"));    sValue += "</cat_status>";
                        sValue += "<created_date>";    sValue += c_cat.getString(c_cat.getColumnIndex("created_date"));    sValue += "</created_date>";
                        sValue += "<modified_date>";    sValue += c_cat.getString(c_cat.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                        sValue += "</category>";

                    } while (c_cat.moveToNext());
                }
            }
        }
        c_cat.close();

        Log.d("PServer-Provider","Reply Message: Category Done");

        Map<String, String> product_map = new HashMap<String, String>();

        Cursor c_pdt = posDB.rawQuery("SELECT * FROM t_product ", null);
        if (c_pdt != null) {
            if  (c_pdt.getCount() > 0)
            {
                c_pdt.moveToFirst();
                if (c_pdt != null) {
                    do {

                        sValue += "<product>";

                        // Code, name, category code and unit are escaped, so those four columns
                        // must be non-null. The other product fields may be NULL and appear as
                        // null.
                        sValue += "<code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_code")).replace("&", "&amp;");    sValue += "</code>";
                        sValue += "<name>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_name")).replace("&", "&amp;");    sValue += "</name>";
                        sValue += "<barcode>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_barcode"));    sValue += "</barcode>";
                        sValue += "<category_code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_category_code")).replace("&", "&amp;");    sValue += "</category_code>";
                        sValue += "<uom>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_uom")).replace("&", "&amp;");    sValue += "</uom>";
                        sValue += "<price>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_price"));    sValue += "</price>";
                        sValue += "<cost>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_cost"));    sValue += "</cost>";
                        sValue += "<gst_code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_gst_code"));    sValue += "</gst_code>";
                        sValue += "<gst_mode>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_gst_mode"));    sValue += "</gst_mode>";
                        sValue += "<balance>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_balance"));    sValue += "</balance>";
                        sValue += "<printer1_code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_printer1_code"));    sValue += "</printer1_code>";
                        sValue += "<printer2_code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_printer2_code"));    sValue += "</printer2_code>";
                        sValue += "<printer3_code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_printer3_code"));    sValue += "</printer3_code>";
                        sValue += "<printer4_code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_printer4_code"));    sValue += "</printer4_code>";
                        sValue += "<printer5_code>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_printer5_code"));    sValue += "</printer5_code>";
                        sValue += "<quick_mode_method>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_quick_mode_method"));    sValue += "</quick_mode_method>";
                        sValue += "<status>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("pdt_status"));    sValue += "</status>";
                        sValue += "<created_date>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("created_date"));    sValue += "</created_date>";
                        sValue += "<modified_date>";    sValue += c_pdt.getString(c_pdt.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                        sValue += "</product>";

                        // Filled per product so the assignment sections can write product codes
                        // instead of ids.
                        product_map.put(c_pdt.getString(c_pdt.getColumnIndex("pdt_id")),c_pdt.getString(c_pdt.getColumnIndex("pdt_code")));


                        Log.d("PServer-Provider","Reply Message: Product -"+c_pdt.getString(c_pdt.getColumnIndex("pdt_code")));
                    } while (c_pdt.moveToNext());
                }
            }
        }
        c_pdt.close();

        Log.d("PServer-Provider","Reply Message: Product Done");

        Map<String, String> addon_map = new HashMap<String, String>();
        Cursor c_add = posDB.rawQuery("SELECT * FROM t_addon ", null);
        if (c_add != null) {
            if  (c_add.getCount() > 0)
            {
                c_add.moveToFirst();
                if (c_add != null) {
                    do {

                        sValue += "<addon>";

                        // Code, name and unit are escaped; prices, cost, tax code, balance and
                        // status are inserted as read.
                        sValue += "<add_code>";    sValue += c_add.getString(c_add.getColumnIndex("add_code")).replace("&", "&amp;");    sValue += "</add_code>";
                        sValue += "<add_name>";    sValue += c_add.getString(c_add.getColumnIndex("add_name")).replace("&", "&amp;");    sValue += "</add_name>";
                        sValue += "<add_uom>";    sValue += c_add.getString(c_add.getColumnIndex("add_uom")).replace("&", "&amp;");    sValue += "</add_uom>";
                        sValue += "<add_price>";    sValue += c_add.getString(c_add.getColumnIndex("add_price"));    sValue += "</add_price>";
                        sValue += "<add_price_2>";    sValue += c_add.getString(c_add.getColumnIndex("add_price_2"));    sValue += "</add_price_2>";
                        sValue += "<add_price_3>";    sValue += c_add.getString(c_add.getColumnIndex("add_price_3"));    sValue += "</add_price_3>";
                        sValue += "<add_price_4>";    sValue += c_add.getString(c_add.getColumnIndex("add_price_4"));    sValue += "</add_price_4>";
                        sValue += "<add_price_5>";    sValue += c_add.getString(c_add.getColumnIndex("add_price_5"));    sValue += "</add_price_5>";
                        sValue += "<add_cost>";    sValue += c_add.getString(c_add.getColumnIndex("add_cost"));    sValue += "</add_cost>";
                        sValue += "<add_gst_code>";    sValue += c_add.getString(c_add.getColumnIndex("add_gst_code"));    sValue += "</add_gst_code>";
                        sValue += "<add_balance>";    sValue += c_add.getString(c_add.getColumnIndex("add_balance"));    sValue += "</add_balance>";
                        sValue += "<add_status>";    sValue += c_add.getString(c_add.getColumnIndex("add_status"));    sValue += "</add_status>";
                        sValue += "<created_date>";    sValue += c_add.getString(c_add.getColumnIndex("created_date"));    sValue += "</created_date>";
                        sValue += "<modified_date>";    sValue += c_add.getString(c_add.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                        sValue += "</addon>";

                        addon_map.put(c_add.getString(c_add.getColumnIndex("add_id")),c_add.getString(c_add.getColumnIndex("add_code")));
                    } while (c_add.moveToNext());
                }
            }
        }
        c_add.close();

        Log.d("PServer-Provider","Reply Message: Addon Done");

        Cursor c_add_assign = posDB.rawQuery("SELECT * FROM t_addon_assignment ", null);
        if (c_add_assign != null) {
            if  (c_add_assign.getCount() > 0)
            {
                c_add_assign.moveToFirst();
                if (c_add_assign != null) {
                    do {

                        // Rows whose add-on or product id is missing from the maps are left out,
                        // so only links between rows that were also written are included.
                        if(addon_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_addon_id")))!= null &&  product_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_product_id"))) != null)
                        {
                            sValue += "<addon_assignment>";

                            sValue += "<asg_addon_code>";
                            if(addon_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_addon_id"))) == null)
                            {
                                sValue = sValue + "";
                            }
                            else{
                                sValue += addon_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_addon_id"))).replace("&", "&amp;");
                            }
                            sValue += "</asg_addon_code>";
                            sValue += "<asg_product_code>";
                            if(product_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_product_id"))) == null)
                            {
                                sValue = sValue + "";
                            }
                            else{
                                sValue += product_map.get(c_add_assign.getString(c_add_assign.getColumnIndex("asg_product_id"))).replace("&", "&amp;");
                            }
                            sValue += "</asg_product_code>";
                            sValue += "<created_date>";    sValue += c_add_assign.getString(c_add_assign.getColumnIndex("created_date"));    sValue += "</created_date>";
                            sValue += "<modified_date>";    sValue += c_add_assign.getString(c_add_assign.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                            sValue += "</addon_assignment>";

                        }
                    } while (c_add_assign.moveToNext());
                }
            }
        }
        c_add_assign.close();

        Log.d("PServer-Provider","Reply Message: Addon Assignment Done");

        Map<String, String> instruction_map = new HashMap<String, String>();
        Cursor c_ins = posDB.rawQuery("SELECT * FROM t_instruction ", null);
        if (c_ins != null) {
            if  (c_ins.getCount() > 0)
            {
                c_ins.moveToFirst();
                if (c_ins != null) {
                    do {

                        sValue += "<instruction>";

                        // The empty price, cost, tax and balance elements give instruction rows
                        // the same element layout as add-on rows.
                        sValue += "<ins_code>";    sValue += c_ins.getString(c_ins.getColumnIndex("ins_code")).replace("&", "&amp;");    sValue += "</ins_code>";
                        sValue += "<ins_name>";    sValue += c_ins.getString(c_ins.getColumnIndex("ins_name")).replace("&", "&amp;");    sValue += "</ins_name>";
                        sValue += "<ins_uom>";    sValue += "";    sValue += "</ins_uom>";
                        sValue += "<ins_price>";    sValue += "";    sValue += "</ins_price>";
                        sValue += "<ins_price_2>";    sValue += "";    sValue += "</ins_price_2>";
                        sValue += "<ins_price_3>";    sValue += "";    sValue += "</ins_price_3>";
                        sValue += "<ins_price_4>";    sValue += "";    sValue += "</ins_price_4>";
                        sValue += "<ins_price_5>";    sValue += "";    sValue += "</ins_price_5>";
                        sValue += "<ins_cost>";    sValue += "";    sValue += "</ins_cost>";
                        sValue += "<ins_gst_code>";    sValue += "";    sValue += "</ins_gst_code>";
                        sValue += "<ins_balance>";    sValue += "";    sValue += "</ins_balance>";
                        sValue += "<ins_status>";    sValue += c_ins.getString(c_ins.getColumnIndex("ins_status"));    sValue += "</ins_status>";
                        sValue += "<created_date>";    sValue += c_ins.getString(c_ins.getColumnIndex("created_date"));    sValue += "</created_date>";
                        sValue += "<modified_date>";    sValue += c_ins.getString(c_ins.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                        sValue += "</instruction>";

                        instruction_map.put(c_ins.getString(c_ins.getColumnIndex("ins_id")),c_ins.getString(c_ins.getColumnIndex("ins_code")));
                    } while (c_ins.moveToNext());
                }
            }
        }
        c_ins.close();

        Log.d("PServer-Provider","Reply Message: Instruction Done");

        Cursor c_ins_assign = posDB.rawQuery("SELECT * FROM t_instruction_assignment ", null);
        if (c_ins_assign != null) {
            if  (c_ins_assign.getCount() > 0)
            {
                c_ins_assign.moveToFirst();
                if (c_ins_assign != null) {
                    do {

                        // Same rule as for add-on assignments: both ids must be in the maps or the
                        // row is skipped.
                        if(instruction_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id"))) != null &&  product_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_product_id"))) != null)
                        {
                            sValue += "<instruction_assignment>";

                            sValue += "<asgi_instruction_code>";
                            if(instruction_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id"))) == null)
                            {
                                sValue = sValue + "";
                            }
                            else{
                                sValue += instruction_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id"))).replace("&", "&amp;");
                            }
                            sValue += "</asgi_instruction_code>";
                            sValue += "<asgi_product_code>";
                            if(product_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_product_id"))) == null)
                            {
                                sValue = sValue + "";
                            }
                            else{
                                sValue += product_map.get(c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_product_id"))).replace("&", "&amp;");
                            }
                            sValue += "</asgi_product_code>";
                            sValue += "<created_date>";    sValue += c_ins_assign.getString(c_ins_assign.getColumnIndex("created_date"));    sValue += "</created_date>";
                            sValue += "<modified_date>";    sValue += c_ins_assign.getString(c_ins_assign.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                            sValue += "</instruction_assignment>";


                            Log.d("PServer-Provider","Reply Message: Instruction Assignment "+c_ins_assign.getString(c_ins_assign.getColumnIndex("asgi_instruction_id")));
                        }
                    } while (c_ins_assign.moveToNext());
                }
            }
        }
        c_ins_assign.close();

        Log.d("PServer-Provider","Reply Message: Instruction Assignment Done");

        Cursor c_gst = posDB.rawQuery("SELECT * FROM t_gst ", null);
        if (c_gst != null) {
            if  (c_gst.getCount() > 0)
            {
                c_gst.moveToFirst();
                if (c_gst != null) {
                    do {

                        sValue += "<gst>";

                        // Tax code and name are escaped; the percentage and dates are inserted as
                        // read.
                        sValue += "<gst_code>";    sValue += c_gst.getString(c_gst.getColumnIndex("gst_code")).replace("&", "&amp;");    sValue += "</gst_code>";
                        sValue += "<gst_name>";    sValue += c_gst.getString(c_gst.getColumnIndex("gst_name")).replace("&", "&amp;");    sValue += "</gst_name>";
                        sValue += "<gst_percentage>";    sValue += c_gst.getString(c_gst.getColumnIndex("gst_percentage"));    sValue += "</gst_percentage>";
                        sValue += "<created_date>";    sValue += c_gst.getString(c_gst.getColumnIndex("created_date"));    sValue += "</created_date>";
                        sValue += "<modified_date>";    sValue += c_gst.getString(c_gst.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                        sValue += "</gst>";

                    } while (c_gst.moveToNext());
                }
            }
        }
        c_gst.close();

        Log.d("PServer-Provider","Reply Message: GST Done");

        Cursor c_prt = posDB.rawQuery("SELECT * FROM t_printer ", null);
        if (c_prt != null) {
            if  (c_prt.getCount() > 0)
            {
                c_prt.moveToFirst();
                if (c_prt != null) {
                    do {

                        sValue += "<printer>";

                        // Printer code and name are escaped. The IP and port are inserted as read.
                        sValue += "<prt_code>";    sValue += c_prt.getString(c_prt.getColumnIndex("prt_code")).replace("&", "&amp;");    sValue += "</prt_code>";
                        sValue += "<prt_name>";    sValue += c_prt.getString(c_prt.getColumnIndex("prt_name")).replace("&", "&amp;");    sValue += "</prt_name>";
                        sValue += "<prt_ip>";    sValue += c_prt.getString(c_prt.getColumnIndex("prt_ip"));    sValue += "</prt_ip>";
                        sValue += "<prt_port>";    sValue += c_prt.getString(c_prt.getColumnIndex("prt_port"));    sValue += "</prt_port>";
                        sValue += "<created_date>";    sValue += c_prt.getString(c_prt.getColumnIndex("created_date"));    sValue += "</created_date>";
                        sValue += "<modified_date>";    sValue += c_prt.getString(c_prt.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                        sValue += "</printer>";

                    } while (c_prt.moveToNext());
                }
            }
        }
        c_prt.close();

        Log.d("PServer-Provider","Reply Message: Printer Done");

        Cursor c_usr = posDB.rawQuery("SELECT * FROM t_user ", null);
        if (c_usr != null) {
            if  (c_usr.getCount() > 0)
            {
                c_usr.moveToFirst();
                if (c_usr != null) {
                    do {

                        sValue += "<user>";

                        // All four user text fields, including the password, go through the
                        // ampersand replacement, so none of them may be NULL.
                        sValue += "<usr_name>";    sValue += c_usr.getString(c_usr.getColumnIndex("usr_name")).replace("&", "&amp;");    sValue += "</usr_name>";
                        sValue += "<usr_full_name>";    sValue += c_usr.getString(c_usr.getColumnIndex("usr_full_name")).replace("&", "&amp;");    sValue += "</usr_full_name>";
                        sValue += "<usr_password>";    sValue += c_usr.getString(c_usr.getColumnIndex("usr_password")).replace("&", "&amp;");    sValue += "</usr_password>";
                        sValue += "<usr_group>";    sValue += c_usr.getString(c_usr.getColumnIndex("usr_group")).replace("&", "&amp;");    sValue += "</usr_group>";
                        sValue += "<created_date>";    sValue += c_usr.getString(c_usr.getColumnIndex("created_date"));    sValue += "</created_date>";
                        sValue += "<modified_date>";    sValue += c_usr.getString(c_usr.getColumnIndex("modified_date"));    sValue += "</modified_date>";

                        sValue += "</user>";

                    } while (c_usr.moveToNext());
                }
            }
        }
        c_usr.close();

        Log.d("PServer-Provider","Reply Message: User Done");

        // The closing tag is added after every section, so the result is one well-nested psync
        // element as long as no value contains markup.
        sValue += "</psync>";

        return sValue;
    }

	/**
	 * Appends "Server running at : " and the address for each site-local address on each
	 * interface, with no separator, so two such addresses produce one run-on string. Returns an
	 * empty string when none is found.
	 */
	public String getIpAddress() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (enumNetworkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = enumNetworkInterfaces
						.nextElement();
				Enumeration<InetAddress> enumInetAddress = networkInterface
						.getInetAddresses();
				while (enumInetAddress.hasMoreElements()) {
					InetAddress inetAddress = enumInetAddress.nextElement();

					// Site-local means the private IPv4 ranges, so loopback and public addresses
					// are left out.
					if (inetAddress.isSiteLocalAddress()) {
						ip += "Server running at : "
								+ inetAddress.getHostAddress();
					}
				}
			}

		} catch (SocketException e) {
			e.printStackTrace();
			// On failure the error text is appended to whatever was collected before the
			// exception.
			ip += "Something Wrong! " + e.toString() + "\n";
		}

		return ip;
	}

    /**
     * Returns the text of the first descendant element named sTag, that is, the value of its first
     * child node, or an empty string when the element has no children; for example, <action/>
     * gives "". If no such element exists, item(0) is null and the chained call throws a
     * NullPointerException, which the request loop catches.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

        if(nlList.item(0) == null)
        {
            return "";
        }
        else
        {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }

    }

    /**
     * Lollipop and later get the white drawable and earlier versions the colour one. Both
     * notification paths use this as the small icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.pkopitiam_white : R.drawable.pkopitiam_b;
    }

}
