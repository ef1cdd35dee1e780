package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// This file is part of the cloud sync fragment. It holds the mark-date dialog setup,
// the upload and login requests to the cloud server with their XML response parsing,
// helper methods, and the background sync task with its progress messages.
public class f_cloud_sync extends Fragment {

    ProgressDialog pDialog;

    String android_id;

    String URL_login_check, cloud_username="", cloud_password="", report_selected_date="";
    NodeList nodelist_upload;

    SQLiteDatabase posDB, tranDB;

    public void mark_data_to_resync() {

        LayoutInflater li = LayoutInflater.from(getContext());
        final View promptView = li.inflate(R.layout.prompt_mark_date, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView title = (TextView) promptView.findViewById(R.id.textView_title1);
        title.setText("Mark Data for Re-Sync");

        TextView promptview_message = (TextView) promptView.findViewById(R.id.textView_prompt_text);
        promptview_message.setText("Are you sure to mark " + report_selected_date + " for re-sync ?");

        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        final Button button_confirm_mark = (Button) promptView.findViewById(R.id.button_confirm_mark);
        button_confirm_mark.setOnClickListener(new MarkDateCustomListener(alertD,promptView));

        final ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new MarkDateCustomListener(alertD,promptView));
    }

    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    public boolean pSync_upload_data(String data_url, Map<String,String> data_hashmap){

        boolean upload_status = false;

        String upload_link = data_url + "?u=" + Uri.encode(String.valueOf((cloud_username)))
                + "&p=" + Uri.encode(String.valueOf((cloud_password)))
                + "&d=" + Uri.encode(String.valueOf((android_id)));

        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            upload_link += "&" + Uri.encode(String.valueOf((entry.getKey()))) + "=" + Uri.encode(String.valueOf((entry.getValue())));
        }

        InputStream inputStream;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;

        try {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + data_url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");
            inputStream = urlConnection.getInputStream();

            Log.d("ParseXML", String.valueOf(inputStream));

            dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();
            nodelist_upload = doc.getElementsByTagName("upload");
            Element eElement;
            Log.d("PSync", "Getting Upload Result");
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        eElement = (Element) nNode;
                        String cloud_msg;
                        if (getNode("status", eElement).equals("SUCCESS")) {
                            upload_status = true;
                            cloud_msg = getNode("message", eElement);
                        } else {
                            cloud_msg = getNode("message", eElement);
                        }
                        Log.d("PSync", "Success Upload: " + cloud_msg);
                    }
                } catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
            e.printStackTrace();
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
            e.printStackTrace();
        }


        return upload_status;
    }

    public boolean pSync_Login(){

        boolean login_check = false;

        String upload_link = URL_login_check + "?u=" + Uri.encode(String.valueOf((cloud_username))) + "&p=" + Uri.encode(String.valueOf((cloud_password))) + "&d=" + Uri.encode(String.valueOf((android_id)));

        InputStream inputStream;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;

        try {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + URL_login_check);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");
            inputStream = urlConnection.getInputStream();

            dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();
            nodelist_upload = doc.getElementsByTagName("login");
            Element eElement;
            Log.d("PSync", "Getting Login Result");
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {

				try {
                    Node nNode = nodelist_upload.item(temp);
                    String cloud_msg;
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        eElement = (Element) nNode;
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
        } catch (MalformedURLException e) {
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
            e.printStackTrace();
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
            e.printStackTrace();
        }


        return login_check;
    }

    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.item(0) == null){
            return "";
        }
        Node nValue = (Node) nlList.item(0);

        return nValue.getNodeValue();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(posDB.isOpen()){
            posDB.close();
        }

        if(tranDB.isOpen()){
            tranDB.close();
        }
    }

    private class pCloudSync_XXXXX extends AsyncTask<String, Integer, Void> {

        String upload_status_message = "";
        boolean login_status, sync_complete;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Cloud Sync");
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(0);
            pDialog.show();

            Log.d("PSync", "PreExecute Completed");
            login_status = false;
            sync_complete = false;

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0].equals(0)) {
                pDialog.setMessage("Logging In");
            }
            if (values[0].equals(1)) {
                pDialog.setMessage("Uploading Setting");
            }
            if (values[0].equals(2)) {
                pDialog.setMessage("Downloading Setting");
            }
            if (values[0].equals(3)) {
                pDialog.setMessage("Uploading Transaction Header");
            }
            if (values[0].equals(4)) {
                pDialog.setMessage("Uploading Transaction Item");
            }
            if (values[0].equals(5)) {
                pDialog.setMessage("Uploading Addon Data");
            }
            if (values[0].equals(6)) {
                pDialog.setMessage("Uploading Instruction Data");
            }
            if (values[0].equals(7)) {
                pDialog.setMessage("Uploading Payment Mode Data");
            }
            if (values[0].equals(8)) {
                pDialog.setMessage("Uploading Order Data");
            }
            if (values[0].equals(9)) {
                pDialog.setMessage("Uploading Void Item");
            }
            if (values[0].equals(10)) {
                pDialog.setMessage("Uploading Cash Transaction");
            }
            if (values[0].equals(11)) {
                pDialog.setMessage("Uploading Closing Data");
            }
            if (values[0].equals(12)) {
                pDialog.setMessage("Uploading Closing Payment Data");
            }
        }

    }

}
