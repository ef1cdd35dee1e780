package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class pkopitiambigdata_sync {
    String URL_login_check;
    NodeList nodelist_upload;
    ProgressDialog pDialog;
    String cloud_username = "", cloud_password = "", android_id = "";
    Boolean require_call_back;
    Context this_context;

    private int getNotificationIcon()
    {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.pkopitiam_white : R.drawable.pkopitiam_b;
    }

    public boolean pSync_Login() {
        boolean login_check = false;
        String upload_link = URL_login_check + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password)) + "&d=" + Uri.encode(String.valueOf(android_id));

        try {
            URL url = new URL(upload_link);
            // the full link carries the password, so only the base address is logged
            Log.d("PSync", "Connect: " + URL_login_check);

            //receive data string
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();
            Log.d("PSync", "Connected");

            InputStream inputStream = urlConnection.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();
            this.nodelist_upload = doc.getElementsByTagName("login");
            Log.d("PSync", "Getting Login Result");

            String cloud_msg;

            for (int temp = 0; temp < this.nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = this.nodelist_upload.item(temp);
                    if (nNode.getNodeType() == 1) {
                        Element eElement = (Element) nNode;

                        if (getNode("status", eElement).equals("SUCCESS")) {
                            login_check = true;
                            cloud_msg = getNode("message", eElement);
                        } else {
                            cloud_msg = getNode("message", eElement);
                        }
                        Log.d("PSync", "Login Message: " + cloud_msg);
                    }
                } catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e2) {
            Log.d("PSync", "URL Malformed ", e2);
            e2.printStackTrace();

        } catch (ProtocolException e4) {
            Log.d("PSync", "Protocal Exception ", e4);
            e4.printStackTrace();
        } catch (ConnectException e5) {
            Log.d("PSync", "Connection Exception ", e5);
            e5.printStackTrace();
        } catch (IOException e6) {
            Log.d("PSync", "IO Exception ", e6);
            e6.printStackTrace();

        } catch (ParserConfigurationException e7) {
            Log.d("PSync", "Configuration Exception ", e7);
            e7.printStackTrace();
        } catch (SAXException e8) {
            Log.d("PSync", "SAX Exception ", e8);
            e8.printStackTrace();

        }

        return login_check;
    }

    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null) {
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    public static final String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    private class pCloudSync extends AsyncTask<String, Integer, Void> {
        boolean login_status, sync_complete;
        String upload_status_message = "";

        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");
            if (require_call_back) {
                pDialog = new ProgressDialog(this_context);
                pDialog.setTitle("Cloud Sync");
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setProgress(0);
                pDialog.setMax(0);
                pDialog.show();
            }
            Log.d("PSync", "PreExecute Completed");

            login_status = false;
            sync_complete = false;
        }

        protected Void doInBackground(String... params) {

            // login step
            if (params[0].equals("login")) {
                publishProgress(0);
                Log.d("PSync", "Start Login");

                if (pSync_Login()) {
                    login_status = true;
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            if (progress[0].equals(0)) {
                pDialog.setMessage("Logging In");
            }
            if (progress[0].equals(1)) {
                pDialog.setMessage("Uploading Setting");
            }
            if (progress[0].equals(2)) {
                pDialog.setMessage("Downloading Setting");
            }
            if (progress[0].equals(3)) {
                pDialog.setMessage("Uploading Transaction Header");
            }
            if (progress[0].equals(4)) {
                pDialog.setMessage("Uploading Transaction Item");
            }
            if (progress[0].equals(5)) {
                pDialog.setMessage("Uploading Addon Data");
            }
            if (progress[0].equals(6)) {
                pDialog.setMessage("Uploading Instruction Data");
            }
            if (progress[0].equals(7)) {
                pDialog.setMessage("Uploading Payment Mode Data");
            }
            if (progress[0].equals(8)) {
                pDialog.setMessage("Uploading Order Data");
            }
            if (progress[0].equals(9)) {
                pDialog.setMessage("Uploading Void Item");
            }
            if (progress[0].equals(10)) {
                pDialog.setMessage("Uploading Cash Transaction");
            }
            if (progress[0].equals(11)) {
                pDialog.setMessage("Uploading Closing Data");
            }
            if (progress[0].equals(12)) {
                pDialog.setMessage("Uploading Closing Payment Data");
            }

        }

    }
}
