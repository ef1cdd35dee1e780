/*
 * Shows and edits the point-of-sale settings. On creation it reads the single `t_setting` row from
 * the `pkopitiam_db` database into text fields and spinners, and it fills the network printer list
 * from `t_printer` and the Bluetooth list from paired devices. The save button validates the next
 * invoice and order numbers against the highest ids in the transaction database, then writes every
 * field back with one INSERT or UPDATE. Changing the cloud switch from its saved state first
 * requires a key derived from an MD5 of the device's Android id. The nested `FileDialog` and
 * `ListenerList` types provide a directory picker that reports the chosen folder to listeners,
 * which copy the path into a text view. Both databases are opened in `onCreateView` and closed in
 * `onDestroy`.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings fragment whose view fields are bound once in onCreateView and read again by
 * save_setting, so every widget referenced in the SQL below must have been found in the layout
 * before the save button can be pressed.
 */
public class f_setting extends Fragment {

    /**
     * posDB holds t_setting and t_printer, and tranDB holds t_invoice_header and t_order_header;
     * both are opened in onCreateView and closed in onDestroy.
     */
    SQLiteDatabase posDB, tranDB;
    /**
     * Free-text settings; save_setting strips single quotes from each of these before placing it
     * inside a quoted SQL literal.
     */
    EditText fcompany_name, fcompany_address, femail, fcloud_server, fcloud_name, fcloud_password, fdocument_title, fnext_no, fnext_order_no , fspecial_password
            ,fpinventory_server_ip, fpdisplay_address, fset_sunmi_t2_vice_screen_static_qr_code, gst_percentage, tax_name, service_charge_percentage;
    /**
     * Folder paths chosen through the vice-screen file dialogs; they are plain TextViews because
     * the user fills them only by picking a directory.
     */
    TextView fsunmi_t2_vice_screen_image_path, fsunmi_t2_vice_screen_video_path;
    EditText proforma_document_title;
    EditText ffooter_note;
    EditText set_footer_note_job_order;
    /**
     * Holds the report cut-off time as "HH:mm", written by the time picker and saved as typed
     * text.
     */
    TextView fcut_off_time;
    TextView ffolder_path;
    ImageButton btn_time_picker;
    Switch switch_user_cloud_setting;
    Spinner bluetooth_printer_spinner, printer_size_spinner, pinventory_spinner, group_similar_item_spinner, service_charge_default_to_all_item_spinner,
            show_discount_spinner, show_service_charge_spinner, service_charge_computation_spinner, header_service_charge_allow_off_spinner;
    Spinner set_use_big_total_spinner;
    Spinner show_job_order_product_code_spinner, show_job_order_product_name_spinner, show_job_order_unit_price_spinner, show_job_order_amount_spinner, show_job_order_total_amount_spinner;

    Spinner operation_mode_spinner, force_job_order_for_direct_checkout_spinner, set_restrict_voucher_if_discount_spinner, order_category_mode_spinner
            ,set_void_item_without_password_reason_spinner, checkout_invoice_printing_spinner, paper_cutting_spinner,  open_drawer_spinner,
            show_product_code_spinner, show_product_name_spinner, show_unit_price_spinner,
            quick_mode_spinner,
            gst_spinner, gst_computation_spinner, print_quantity_spinner ;

    Spinner show_customer_gst_spinner, show_customer_billing_address_spinner, show_customer_delivery_address_spinner, show_gst_summary_spinner, use_big_product_code_spinner;

    Spinner line_feed_before_cut, printer_mode_selection_spinner, auto_archive_day_spinner;
    Spinner sunmi_vice_screen_spinner;
    Spinner sunmi_feature_spinner;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Position to select in the Bluetooth printer spinner; it stays 0 (the placeholder entry)
     * unless a paired device's name equals the saved printer name.
     */
    int selected_printer_name_i;
    Spinner print_job_order_spinner;
    /**
     * Directory picker for ffolder_path, built in onCreateView and reused on every press of the
     * choose-folder button.
     */
    FileDialog fileDialog;
    ImageView system_logo_imageView;
    /**
     * Uri of the picture returned by the gallery picker (request code 1).
     */
    Uri selectedImage;
    Spinner sunmi_t2_vice_screen_spinner, sunmi_t2_vice_screen_display_style_spinner;
    Spinner show_order_no_in_proforma_spinner, fgrid_column_count,  set_auto_reprint_amended_order, service_charge_subjected_to_tax_spinner;
    /**
     * Separate pickers for the vice-screen video folder and image folder, each with its own
     * listener writing to its own TextView.
     */
    FileDialog fileDialog_sunmi, fileDialog_sunmi_image;
    Spinner set_send_change_table_notice;
    Spinner sunmi_t2_vice_screen_media_mode_spinner;
    /**
     * Takes a context but does not use it; it returns a plain new instance.
     */
    public static Fragment newInstance(Context context) {
        return new f_setting();
    }
    /**
     * Saved Bluetooth printer name read from set_printer_name; it is compared against paired
     * device names to choose the initial spinner position.
     */
    String selected_printer_name = "";
    String selected_checkout_printing_status = "";
    /**
     * Mirror of the saved cloud switch state, either "YES" or the empty string; the save button
     * compares it with the live switch to decide whether the key prompt is needed, and
     * save_setting updates it after each successful save.
     */
    String switch_current_value = "";
    /**
     * Value of set_client_key from t_setting; "TRIAL" locks the company name and address fields.
     */
    String set_client_key ="";
    /**
     * Device Android id, used as input to the key check in prompt_license_key_for_switch.
     */
    String android_id = "";

    /**
     * Maps prt_code to prt_name in insertion order, beginning with the entry "" mapped to "-" so
     * the spinner can show and save "no network printer".
     */
    LinkedHashMap mapPrinter;
    Spinner network_printer_spinner;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Opens or creates both private databases; the same handles are used by save_setting and
        // are closed in onDestroy.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_setting, null);

        // The Android id is read once here, so the expected key stays the same for as long as the
        // fragment lives.
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        system_logo_imageView = (ImageView) view.findViewById(R.id.system_logo);
        ImageButton button_add_logo = (ImageButton) view.findViewById(R.id.add_logo);
        ImageButton button_remove_logo = (ImageButton) view.findViewById(R.id.remove_logo);
        ImageButton button_choose_folder = (ImageButton) view.findViewById(R.id.btn_choose_folder);

        ImageButton button_choose_t2_video_folder = (ImageButton) view.findViewById(R.id.btn_choose_t2_video_folder);

        ImageButton button_choose_t2_image_folder = (ImageButton) view.findViewById(R.id.btn_choose_t2_image_folder);

        fcompany_name = (EditText) view.findViewById(R.id.set_company_name);
        fcompany_address = (EditText) view.findViewById(R.id.set_company_address);
        operation_mode_spinner = (Spinner) view.findViewById(R.id.set_operation_mode);
        force_job_order_for_direct_checkout_spinner = (Spinner) view.findViewById(R.id.set_force_job_order_for_direct_checkout);
        set_restrict_voucher_if_discount_spinner = (Spinner) view.findViewById(R.id.set_restrict_voucher_if_discount);
        set_void_item_without_password_reason_spinner = (Spinner) view.findViewById(R.id.set_void_item_without_password_reason);
        femail = (EditText) view.findViewById(R.id.set_email);
        bluetooth_printer_spinner = (Spinner) view.findViewById(R.id.set_printer);
        network_printer_spinner = (Spinner) view.findViewById(R.id.set_network_printer_code);
        printer_mode_selection_spinner= (Spinner) view.findViewById(R.id.set_printer_mode_selection);
        sunmi_vice_screen_spinner= (Spinner) view.findViewById(R.id.set_sunmi_vice_screen);
        sunmi_feature_spinner= (Spinner) view.findViewById(R.id.set_sunmi_feature);
        checkout_invoice_printing_spinner = (Spinner) view.findViewById(R.id.set_checkout_invoice_printing);
        paper_cutting_spinner = (Spinner) view.findViewById(R.id.set_paper_cutting);
        open_drawer_spinner = (Spinner) view.findViewById(R.id.set_open_drawer);

        print_job_order_spinner = (Spinner) view.findViewById(R.id.set_print_job_order);

        ffooter_note = (EditText) view.findViewById(R.id.set_footer_note);
        fcut_off_time = (TextView) view.findViewById(R.id.set_cut_off_time);
        btn_time_picker = (ImageButton) view.findViewById(R.id.btn_pick_time);

        line_feed_before_cut = (Spinner) view.findViewById(R.id.set_line_feed_before_cut);
        print_quantity_spinner = (Spinner) view.findViewById(R.id.set_print_quantity);
        printer_size_spinner = (Spinner) view.findViewById(R.id.set_printer_size);


        fgrid_column_count = (Spinner) view.findViewById(R.id.set_grid_column_count);
        gst_spinner = (Spinner) view.findViewById(R.id.set_gst);
        gst_computation_spinner = (Spinner) view.findViewById(R.id.set_gst_computation);

        gst_percentage = (EditText) view.findViewById(R.id.set_gst_percentage);
        tax_name = (EditText) view.findViewById(R.id.set_tax_name);
        service_charge_percentage = (EditText) view.findViewById(R.id.set_service_charge_percentage);

        service_charge_subjected_to_tax_spinner = (Spinner) view.findViewById(R.id.set_service_charge_subjected_to_tax);
        service_charge_default_to_all_item_spinner = (Spinner) view.findViewById(R.id.set_service_charge_default_to_all_item);
        service_charge_computation_spinner = (Spinner) view.findViewById(R.id.set_service_charge_computation);
        header_service_charge_allow_off_spinner = (Spinner) view.findViewById(R.id.set_header_service_charge_allow_off);
        show_customer_gst_spinner = (Spinner) view.findViewById(R.id.set_show_customer_gst);
        show_customer_billing_address_spinner = (Spinner) view.findViewById(R.id.set_show_customer_billing_address);
        show_customer_delivery_address_spinner = (Spinner) view.findViewById(R.id.set_show_customer_delivery_address);
        show_gst_summary_spinner = (Spinner) view.findViewById(R.id.set_show_gst_summary);
        show_product_code_spinner = (Spinner) view.findViewById(R.id.set_show_product_code);
        show_product_name_spinner = (Spinner) view.findViewById(R.id.set_show_product_name);
        show_unit_price_spinner = (Spinner) view.findViewById(R.id.set_show_unit_price);
        show_discount_spinner = (Spinner) view.findViewById(R.id.set_show_discount);
        show_service_charge_spinner = (Spinner) view.findViewById(R.id.set_show_service_charge);
        set_use_big_total_spinner = (Spinner) view.findViewById(R.id.set_use_big_total);
        group_similar_item_spinner = (Spinner) view.findViewById(R.id.set_group_similar_item);
        show_job_order_product_code_spinner = (Spinner) view.findViewById(R.id.set_job_order_show_product_code);
        show_job_order_product_name_spinner = (Spinner) view.findViewById(R.id.set_job_order_show_product_name);
        show_job_order_unit_price_spinner = (Spinner) view.findViewById(R.id.set_job_order_show_unit_price);
        show_job_order_amount_spinner = (Spinner) view.findViewById(R.id.set_job_order_show_amount);
        show_job_order_total_amount_spinner = (Spinner) view.findViewById(R.id.set_job_order_show_total_amount);

        auto_archive_day_spinner = (Spinner) view.findViewById(R.id.set_auto_archive_day);
        fcloud_server = (EditText) view.findViewById(R.id.set_cloud_server);
        fcloud_name = (EditText) view.findViewById(R.id.set_cloud_username);
        fcloud_password = (EditText) view.findViewById(R.id.set_cloud_password);
        switch_user_cloud_setting = (Switch) view.findViewById(R.id.switch_use_cloud_setting);
        fdocument_title = (EditText) view.findViewById(R.id.set_document_title);
        fnext_no = (EditText) view.findViewById(R.id.set_next_no);
        fnext_order_no = (EditText) view.findViewById(R.id.set_next_order_no);

        fspecial_password = (EditText) view.findViewById(R.id.set_special_password);
        ffolder_path = (TextView) view.findViewById(R.id.set_folder_path);

        fpinventory_server_ip = (EditText) view.findViewById(R.id.set_pinventory_server_ip);
        pinventory_spinner = (Spinner) view.findViewById(R.id.set_pinventory);
        use_big_product_code_spinner = (Spinner) view.findViewById(R.id.set_use_big_product_code);

        quick_mode_spinner = (Spinner) view.findViewById(R.id.set_quick_mode);
        order_category_mode_spinner = (Spinner) view.findViewById(R.id.set_order_category_mode);
        fpdisplay_address = (EditText) view.findViewById(R.id.set_pdisplay_address);

        proforma_document_title = (EditText) view.findViewById(R.id.set_proforma_document_title);
        show_order_no_in_proforma_spinner = (Spinner) view.findViewById(R.id.set_show_order_no_in_proforma);


        set_footer_note_job_order = (EditText) view.findViewById(R.id.set_footer_note_job_order);
        set_send_change_table_notice= (Spinner) view.findViewById(R.id.set_send_change_table_notice);

        set_auto_reprint_amended_order= (Spinner) view.findViewById(R.id.set_auto_reprint_amended_order);

        sunmi_t2_vice_screen_spinner= (Spinner) view.findViewById(R.id.set_sunmi_t2_vice_screen);
        sunmi_t2_vice_screen_display_style_spinner= (Spinner) view.findViewById(R.id.set_sunmi_t2_vice_screen_display_style);
        sunmi_t2_vice_screen_media_mode_spinner= (Spinner) view.findViewById(R.id.set_sunmi_t2_vice_screen_media_mode);

        fsunmi_t2_vice_screen_image_path = (TextView) view.findViewById(R.id.set_sunmi_t2_vice_screen_image_path);
        fsunmi_t2_vice_screen_video_path = (TextView) view.findViewById(R.id.set_sunmi_t2_vice_screen_video_path);
        fset_sunmi_t2_vice_screen_static_qr_code= (EditText) view.findViewById(R.id.set_sunmi_t2_vice_screen_static_qr_code);

        // The option strings are stored verbatim in t_setting, so a saved value must equal one of
        // these entries exactly for the spinner to show it on reload.
        ArrayList<String> operation_list = new ArrayList<String>();
        operation_list.add("ORDER_PROCESSING");
        operation_list.add("TABLE_SERVICE");
        ArrayAdapter operation_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, operation_list);
        operation_mode_spinner.setAdapter(operation_list_Adapter);

        // Shared YES/NO option list behind every yes/no spinner; each spinner still gets its own
        // adapter, and the list is never changed after this point.
        ArrayList<String> status_list = new ArrayList<String>();
        status_list.add("YES");
        status_list.add("NO");

        ArrayAdapter force_job_order_for_direct_checkout_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        force_job_order_for_direct_checkout_spinner.setAdapter(force_job_order_for_direct_checkout_list_Adapter);

        ArrayAdapter restrict_voucher_if_discount_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        set_restrict_voucher_if_discount_spinner.setAdapter(restrict_voucher_if_discount_list_Adapter);

        ArrayAdapter void_item_withou_password_reason_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        set_void_item_without_password_reason_spinner.setAdapter(void_item_withou_password_reason_Adapter);
        
        ArrayAdapter checkout_printing_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        checkout_invoice_printing_spinner.setAdapter(checkout_printing_list_Adapter);
        
        ArrayAdapter paper_cutting_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        paper_cutting_spinner.setAdapter(paper_cutting_list_Adapter);
        
        ArrayAdapter open_drawer_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        open_drawer_spinner.setAdapter(open_drawer_list_Adapter);
        
        ArrayAdapter gst_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        gst_spinner.setAdapter(gst_list_Adapter);

        ArrayAdapter show_customer_gst_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_customer_gst_spinner.setAdapter(show_customer_gst_list_Adapter);

        ArrayAdapter show_customer_billing_address_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_customer_billing_address_spinner.setAdapter(show_customer_billing_address_list_Adapter);

        ArrayAdapter show_customer_delivery_address_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_customer_delivery_address_spinner.setAdapter(show_customer_delivery_address_list_Adapter);

        ArrayAdapter show_gst_summary_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_gst_summary_spinner.setAdapter(show_gst_summary_list_Adapter);

        ArrayAdapter set_send_change_table_notice_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        set_send_change_table_notice.setAdapter(set_send_change_table_notice_Adapter);


        ArrayAdapter set_auto_reprint_amended_order_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        set_auto_reprint_amended_order.setAdapter(set_auto_reprint_amended_order_Adapter);


        ArrayAdapter use_big_product_code_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        use_big_product_code_spinner.setAdapter(use_big_product_code_Adapter);
        
        ArrayAdapter show_product_code_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_product_code_spinner.setAdapter(show_product_code_list_Adapter);
        
        ArrayAdapter show_product_name_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_product_name_spinner.setAdapter(show_product_name_list_Adapter);
        
        ArrayAdapter show_unit_price_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_unit_price_spinner.setAdapter(show_unit_price_list_Adapter);
        
        ArrayAdapter show_discount_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_discount_spinner.setAdapter(show_discount_list_Adapter);
        
        ArrayAdapter show_service_charge_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_service_charge_spinner.setAdapter(show_service_charge_list_Adapter);
        
        ArrayAdapter use_big_total_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        set_use_big_total_spinner.setAdapter(use_big_total_list_Adapter);
        
        ArrayAdapter group_similar_item_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        group_similar_item_spinner.setAdapter(group_similar_item_list_Adapter);
        
        ArrayAdapter show_job_order_product_code_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_job_order_product_code_spinner.setAdapter(show_job_order_product_code_list_Adapter);

        ArrayAdapter show_job_order_product_name_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_job_order_product_name_spinner.setAdapter(show_job_order_product_name_list_Adapter);

        ArrayAdapter show_job_order_unit_price_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_job_order_unit_price_spinner.setAdapter(show_job_order_unit_price_list_Adapter);

        ArrayAdapter show_job_order_amount_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_job_order_amount_spinner.setAdapter(show_job_order_amount_list_Adapter);

        ArrayAdapter show_job_order_total_amount_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_job_order_total_amount_spinner.setAdapter(show_job_order_total_amount_list_Adapter);

        ArrayAdapter pinventory_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        pinventory_spinner.setAdapter(pinventory_list_Adapter);

        ArrayAdapter print_job_order_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        print_job_order_spinner.setAdapter(print_job_order_list_Adapter);

        ArrayAdapter quick_mode_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        quick_mode_spinner.setAdapter(quick_mode_list_Adapter);

        ArrayAdapter sunmi_vice_screen_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        sunmi_vice_screen_spinner.setAdapter(sunmi_vice_screen_list_Adapter);

        ArrayAdapter sunmi_feature_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        sunmi_feature_spinner.setAdapter(sunmi_feature_list_Adapter);

        ArrayAdapter sunmi_t2_vice_screen_list_Adapter= new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        sunmi_t2_vice_screen_spinner.setAdapter(sunmi_t2_vice_screen_list_Adapter);

        ArrayAdapter show_order_no_in_proforma_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        show_order_no_in_proforma_spinner.setAdapter(show_order_no_in_proforma_Adapter);

        ArrayAdapter service_charge_subjected_to_tax_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        service_charge_subjected_to_tax_spinner.setAdapter(service_charge_subjected_to_tax_Adapter);

        ArrayAdapter service_charge_default_to_all_item_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        service_charge_default_to_all_item_spinner.setAdapter(service_charge_default_to_all_item_Adapter);

        ArrayAdapter header_service_charge_allow_off_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, status_list);
        header_service_charge_allow_off_spinner.setAdapter(header_service_charge_allow_off_Adapter);

        // Options for the vice-screen layout; the chosen string itself is saved to
        // set_sunmi_t2_vice_screen_display_style.
        ArrayList<String> display_style_list = new ArrayList<String>();
        display_style_list.add("FULL_SCREEN_MEDIA");
        display_style_list.add("SPLIT_SCREEN_MEDIA");

        ArrayAdapter t2_display_style_list_Adapter= new ArrayAdapter(getActivity(), R.layout.spinner_default, display_style_list);
        sunmi_t2_vice_screen_display_style_spinner.setAdapter(t2_display_style_list_Adapter);

        // Media choices for the vice screen; the stored value is the literal "VIDEO" or "IMAGE".
        ArrayList<String> media_mode_list = new ArrayList<String>();
        media_mode_list.add("VIDEO");
        media_mode_list.add("IMAGE");

        ArrayAdapter t2_media_mode_list_Adapter= new ArrayAdapter(getActivity(), R.layout.spinner_default, media_mode_list);
        sunmi_t2_vice_screen_media_mode_spinner.setAdapter(t2_media_mode_list_Adapter);


        // Grid column choices run from 2 to 10 as strings, so a saved value outside this range
        // leaves the spinner at its first entry, "2".
        ArrayList<String> column_count_list = new ArrayList<String>();
        column_count_list.add("2");
        column_count_list.add("3");
        column_count_list.add("4");
        column_count_list.add("5");
        column_count_list.add("6");
        column_count_list.add("7");
        column_count_list.add("8");
        column_count_list.add("9");
        column_count_list.add("10");
        ArrayAdapter column_count_list_Adapter= new ArrayAdapter(getActivity(), R.layout.spinner_default, column_count_list);
        fgrid_column_count.setAdapter(column_count_list_Adapter);


        // Line-feed counts 0 to 20 offered before the paper cut; the selected text is saved as is.
        ArrayList<String> line_feed_list = new ArrayList<String>();
        line_feed_list.add("0");
        line_feed_list.add("1");
        line_feed_list.add("2");
        line_feed_list.add("3");
        line_feed_list.add("4");
        line_feed_list.add("5");
        line_feed_list.add("6");
        line_feed_list.add("7");
        line_feed_list.add("8");
        line_feed_list.add("9");
        line_feed_list.add("10");
        line_feed_list.add("11");
        line_feed_list.add("12");
        line_feed_list.add("13");
        line_feed_list.add("14");
        line_feed_list.add("15");
        line_feed_list.add("16");
        line_feed_list.add("17");
        line_feed_list.add("18");
        line_feed_list.add("19");
        line_feed_list.add("20");
        ArrayAdapter line_feed_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, line_feed_list);
        line_feed_before_cut.setAdapter(line_feed_list_Adapter);

        // Number of printed copies, limited to 1 to 3 by this list.
        ArrayList<String> no_of_copy_list = new ArrayList<String>();
        no_of_copy_list.add("1");
        no_of_copy_list.add("2");
        no_of_copy_list.add("3");
        ArrayAdapter print_quantity_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, no_of_copy_list);
        print_quantity_spinner.setAdapter(print_quantity_list_Adapter);



        // Auto-archive periods in days; "999" is simply the largest offered value and is saved
        // like the others.
        ArrayList<String> auto_archive_day_list = new ArrayList<String>();
        auto_archive_day_list.add("7");
        auto_archive_day_list.add("15");
        auto_archive_day_list.add("30");
        auto_archive_day_list.add("60");
        auto_archive_day_list.add("90");
        auto_archive_day_list.add("999");
        ArrayAdapter auto_archive_day_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, auto_archive_day_list);
        auto_archive_day_spinner.setAdapter(auto_archive_day_list_Adapter);


        // Paper widths offered for the receipt printer; saved as the strings "58MM" or "80MM".
        ArrayList<String> size_list = new ArrayList<String>();
        size_list.add("58MM");
        size_list.add("80MM");
        ArrayAdapter printer_size_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, size_list);
        printer_size_spinner.setAdapter(printer_size_list_Adapter);

        ArrayList<String> category_mode_list = new ArrayList<String>();
        category_mode_list.add("SWIPE");
        category_mode_list.add("TOUCH");
        ArrayAdapter order_category_mode_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, category_mode_list);
        order_category_mode_spinner.setAdapter(order_category_mode_list_Adapter);


        ArrayList<String> gst_computation_list = new ArrayList<String>();
        gst_computation_list.add("HEADER");
        gst_computation_list.add("ITEM");
        ArrayAdapter gst_computation_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, gst_computation_list);
        gst_computation_spinner.setAdapter(gst_computation_list_Adapter);

        ArrayList<String> service_charge_computation_list = new ArrayList<String>();
        service_charge_computation_list.add("HEADER");
        service_charge_computation_list.add("ITEM");
        ArrayAdapter service_charge_computation_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, service_charge_computation_list);
        service_charge_computation_spinner.setAdapter(service_charge_computation_list_Adapter);

        // Chooses between the network printer spinner and the Bluetooth printer spinner; both
        // selections are saved regardless of which mode is picked.
        ArrayList<String> printer_mode_selection_list = new ArrayList<String>();
        printer_mode_selection_list.add("NETWORK");
        printer_mode_selection_list.add("BLUETOOTH");
        ArrayAdapter printer_mode_selection_list_Adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, printer_mode_selection_list);
        printer_mode_selection_spinner.setAdapter(printer_mode_selection_list_Adapter);


        // The "-" placeholder is added first so it sits at position 0, which is where
        // SelectSpinnerItemByKey leaves the spinner when the saved code matches no printer.
        mapPrinter = new LinkedHashMap();
        mapPrinter.put("","-");
        // Each t_printer row adds one entry; a duplicate prt_code replaces the earlier name but
        // keeps its original position in the map.
        Cursor c3 = posDB.rawQuery("SELECT * FROM t_printer   ", null);
        if (c3 != null && c3.getCount() > 0) {
            c3.moveToFirst();
            if(c3!=null){
                do{
                    mapPrinter.put( c3.getString(c3.getColumnIndex("prt_code")),  c3.getString(c3.getColumnIndex("prt_name"))  );
                }while(c3.moveToNext());
            }
        }
        c3.close();
        // Adapter over the map's entries; getSelectedItem returns a Map.Entry, which save_setting
        // reads for the key.
        LinkedHashMapAdapter Printer_adapter = new LinkedHashMapAdapter(getContext(), R.layout.simple_spinner_item_my, mapPrinter);
        Printer_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        network_printer_spinner.setAdapter(Printer_adapter);

        // Opens a 24-hour time picker preset to the current time; the picked time only updates the
        // text view and is stored when the settings are saved.
        btn_time_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getContext(), R.style.timepicker, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Pads both parts to two digits, so 9 hours and 5 minutes become "09:05".
                        String selected_time = String.format("%02d" , selectedHour) + ":" + String.format("%02d", selectedMinute);
                        fcut_off_time.setText( selected_time );
                    }
                }, hour, minute, true);//Yes 24 hour time
                mTimePicker.setTitle("Select Report Cut Off Time");
                mTimePicker.show();
            }
        });

        // Only the first t_setting row is read; if the table is empty every widget keeps its
        // default (first option or empty text) and switch_current_value stays "".
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            set_client_key = cursor.getString(cursor.getColumnIndex("set_client_key"));
            // For a TRIAL key the company fields show fixed text and are disabled; save_setting
            // still reads them, so saving writes that fixed text into set_company_name and
            // set_company_address.
            if(set_client_key.equals("TRIAL")) {
                fcompany_name.setText("TRIAL VERSION");
                fcompany_address.setText("www.posvendor.example");
                fcompany_name.setEnabled(false);
                fcompany_address.setEnabled(false);
            }else {
                fcompany_name.setText(cursor.getString(cursor.getColumnIndex("set_company_name")));
                fcompany_address.setText(cursor.getString(cursor.getColumnIndex("set_company_address")));
            }
            femail.setText(cursor.getString(cursor.getColumnIndex("set_email")));
            fdocument_title.setText(cursor.getString(cursor.getColumnIndex("set_document_title")));
            fnext_no.setText(cursor.getString(cursor.getColumnIndex("set_next_no")));
            fnext_order_no.setText(cursor.getString(cursor.getColumnIndex("set_next_order_no")));
            // Kept for the Bluetooth loop below, which runs after this cursor is closed and needs
            // the name to find the matching paired device.
            selected_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
            // Each SelectSpinnerItemByValue call selects the first adapter entry equal to the
            // stored string; a value not in the list, or null, leaves the spinner on its first
            // entry.
            SelectSpinnerItemByValue(printer_mode_selection_spinner, cursor.getString(cursor.getColumnIndex("set_printer_mode_selection")));
            // Matches by printer code rather than display name, because the network printer
            // spinner holds code-to-name entries.
            SelectSpinnerItemByKey(network_printer_spinner, cursor.getString(cursor.getColumnIndex("set_network_printer_code")));

            SelectSpinnerItemByValue(operation_mode_spinner, cursor.getString(cursor.getColumnIndex("set_operation_mode")));
            SelectSpinnerItemByValue(force_job_order_for_direct_checkout_spinner, cursor.getString(cursor.getColumnIndex("set_force_job_order_for_direct_checkout")));
            SelectSpinnerItemByValue(set_restrict_voucher_if_discount_spinner, cursor.getString(cursor.getColumnIndex("set_restrict_voucher_if_discount")));
            SelectSpinnerItemByValue(set_void_item_without_password_reason_spinner, cursor.getString(cursor.getColumnIndex("set_void_item_without_password_reason")));

            // The checkout printing spinner is stored under set_auto_print_invoice, so the column
            // name and the widget name differ here and in both save statements.
            SelectSpinnerItemByValue(checkout_invoice_printing_spinner, cursor.getString(cursor.getColumnIndex("set_auto_print_invoice")));

            SelectSpinnerItemByValue(paper_cutting_spinner, cursor.getString(cursor.getColumnIndex("set_paper_cutting")));
            SelectSpinnerItemByValue(open_drawer_spinner, cursor.getString(cursor.getColumnIndex("set_open_drawer")));

            SelectSpinnerItemByValue(print_quantity_spinner, cursor.getString(cursor.getColumnIndex("set_print_quantity")));
            SelectSpinnerItemByValue(printer_size_spinner, cursor.getString(cursor.getColumnIndex("set_printer_size")));
            SelectSpinnerItemByValue(auto_archive_day_spinner, cursor.getString(cursor.getColumnIndex("set_auto_archive_day")));

            SelectSpinnerItemByValue(gst_spinner, cursor.getString(cursor.getColumnIndex("set_gst")));
            SelectSpinnerItemByValue(gst_computation_spinner, cursor.getString(cursor.getColumnIndex("set_gst_computation")));

            SelectSpinnerItemByValue(print_job_order_spinner, cursor.getString(cursor.getColumnIndex("set_print_job_order")));
            ffooter_note.setText(cursor.getString(cursor.getColumnIndex("set_footer_note")));
            fcut_off_time.setText(cursor.getString(cursor.getColumnIndex("set_cut_off_time")));
            SelectSpinnerItemByValue(line_feed_before_cut, cursor.getString(cursor.getColumnIndex("set_line_feed_before_cut")));

            SelectSpinnerItemByValue(sunmi_vice_screen_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_vice_screen")));
            SelectSpinnerItemByValue(sunmi_t2_vice_screen_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen")));
            SelectSpinnerItemByValue(sunmi_t2_vice_screen_display_style_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_display_style")));
            SelectSpinnerItemByValue(sunmi_t2_vice_screen_media_mode_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_media_mode")));

            fsunmi_t2_vice_screen_image_path.setText(cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_image_path")));
            fsunmi_t2_vice_screen_video_path.setText(cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_video_path")));
            fset_sunmi_t2_vice_screen_static_qr_code.setText(cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_static_qr_code")));

            set_footer_note_job_order.setText(cursor.getString(cursor.getColumnIndex("set_footer_note_job_order")));

            SelectSpinnerItemByValue(set_send_change_table_notice, cursor.getString(cursor.getColumnIndex("set_send_change_table_notice")));
            SelectSpinnerItemByValue(set_auto_reprint_amended_order, cursor.getString(cursor.getColumnIndex("set_auto_reprint_amended_order")));

            SelectSpinnerItemByValue(sunmi_feature_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_feature")));
            gst_percentage.setText(cursor.getString(cursor.getColumnIndex("set_gst_percentage")));
            tax_name.setText(cursor.getString(cursor.getColumnIndex("set_tax_name")));
            service_charge_percentage.setText(cursor.getString(cursor.getColumnIndex("set_service_charge_percentage")));

            SelectSpinnerItemByValue(service_charge_subjected_to_tax_spinner, cursor.getString(cursor.getColumnIndex("set_service_charge_subjected_to_tax")));
            SelectSpinnerItemByValue(service_charge_default_to_all_item_spinner, cursor.getString(cursor.getColumnIndex("set_service_charge_default_to_all_item")));

            SelectSpinnerItemByValue(service_charge_computation_spinner, cursor.getString(cursor.getColumnIndex("set_service_charge_computation")));
            SelectSpinnerItemByValue(header_service_charge_allow_off_spinner, cursor.getString(cursor.getColumnIndex("set_header_service_charge_allow_off")));
            SelectSpinnerItemByValue(show_customer_gst_spinner, cursor.getString(cursor.getColumnIndex("set_show_customer_gst")));
            SelectSpinnerItemByValue(show_customer_billing_address_spinner, cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address")));
            SelectSpinnerItemByValue(show_customer_delivery_address_spinner, cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address")));
            SelectSpinnerItemByValue(show_gst_summary_spinner, cursor.getString(cursor.getColumnIndex("set_show_gst_summary")));
            SelectSpinnerItemByValue(show_product_code_spinner, cursor.getString(cursor.getColumnIndex("set_show_product_code")));
            SelectSpinnerItemByValue(show_product_name_spinner, cursor.getString(cursor.getColumnIndex("set_show_product_name")));
            SelectSpinnerItemByValue(show_unit_price_spinner, cursor.getString(cursor.getColumnIndex("set_show_unit_price")));
            SelectSpinnerItemByValue(show_discount_spinner, cursor.getString(cursor.getColumnIndex("set_show_discount")));
            SelectSpinnerItemByValue(show_service_charge_spinner, cursor.getString(cursor.getColumnIndex("set_show_service_charge")));
            SelectSpinnerItemByValue(set_use_big_total_spinner, cursor.getString(cursor.getColumnIndex("set_use_big_total")));
            SelectSpinnerItemByValue(group_similar_item_spinner, cursor.getString(cursor.getColumnIndex("set_group_similar_item")));
            SelectSpinnerItemByValue(show_job_order_product_code_spinner, cursor.getString(cursor.getColumnIndex("set_job_order_show_product_code")));
            SelectSpinnerItemByValue(show_job_order_product_name_spinner, cursor.getString(cursor.getColumnIndex("set_job_order_show_product_name")));
            SelectSpinnerItemByValue(show_job_order_unit_price_spinner, cursor.getString(cursor.getColumnIndex("set_job_order_show_unit_price")));
            SelectSpinnerItemByValue(show_job_order_amount_spinner, cursor.getString(cursor.getColumnIndex("set_job_order_show_amount")));
            SelectSpinnerItemByValue(show_job_order_total_amount_spinner, cursor.getString(cursor.getColumnIndex("set_job_order_show_total_amount")));


            fcloud_server.setText(cursor.getString(cursor.getColumnIndex("set_cloud_server")));
            fcloud_name.setText(cursor.getString(cursor.getColumnIndex("set_cloud_username")));
            fcloud_password.setText(cursor.getString(cursor.getColumnIndex("set_cloud_password")));
            fspecial_password.setText(cursor.getString(cursor.getColumnIndex("set_special_password")));
            ffolder_path.setText(cursor.getString(cursor.getColumnIndex("set_folder_path")));

            fpinventory_server_ip.setText(cursor.getString(cursor.getColumnIndex("set_pinventory_server_ip")));
            SelectSpinnerItemByValue(pinventory_spinner, cursor.getString(cursor.getColumnIndex("set_pinventory")));

            SelectSpinnerItemByValue(quick_mode_spinner, cursor.getString(cursor.getColumnIndex("set_quick_mode")));

            SelectSpinnerItemByValue(order_category_mode_spinner, cursor.getString(cursor.getColumnIndex("set_order_category_mode")));

            SelectSpinnerItemByValue(use_big_product_code_spinner, cursor.getString(cursor.getColumnIndex("set_use_big_product_code")));

            fpdisplay_address.setText(cursor.getString(cursor.getColumnIndex("set_pdisplay_address")));

            SelectSpinnerItemByValue(show_order_no_in_proforma_spinner, cursor.getString(cursor.getColumnIndex("set_show_order_no_in_proforma")));
            proforma_document_title.setText(cursor.getString(cursor.getColumnIndex("set_proforma_document_title")));

            SelectSpinnerItemByValue(fgrid_column_count, cursor.getString(cursor.getColumnIndex("set_grid_column_count")));

            // The switch and switch_current_value are set together so that, right after loading,
            // the save button sees no change and saves without asking for a key.
            if(cursor.getString(cursor.getColumnIndex("set_use_big_data_server")).equals("YES")){
                switch_user_cloud_setting.setChecked(true);
                switch_current_value = "YES";
            }else{
                switch_user_cloud_setting.setChecked(false);
                switch_current_value = "";
            }

        }
        // Closing here is safe for later code because every value needed afterwards has been
        // copied into widgets or fields.
        cursor.close();

        // The placeholder takes index 0, so the n-th paired device lands at index n, which is why
        // the counter below starts at 1.
        ArrayList<String> bluetooth_printer_list = new ArrayList<String>();
        bluetooth_printer_list.add("-- Select Printer --");
        // Any failure while listing devices is caught so the spinner is still built, holding at
        // least the placeholder.
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("BT","No Adapter");
            }
            // Asks the user to turn Bluetooth on with request code 0, which onActivityResult
            // ignores; the device list below is read right away and is not refreshed when the user
            // answers.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetooth, 0);
                Log.d("BT","Bluetooth Not Enabled");

            }

            // Only already-paired devices are listed; no discovery is started.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            //If there are paired devices
            if (pairedDevices.size() > 0) {
                //Loop through paired devices
                int i = 1;
                // Example: saved name "Printer B" with paired devices "Printer A" then "Printer B"
                // gives list positions 1 and 2, so selected_printer_name_i becomes 2.
                for (BluetoothDevice device : pairedDevices) {
                    bluetooth_printer_list.add(device.getName());
                    // getName can return null for a paired device, so the null check comes before
                    // the comparison; a null name is still added to the list.
                    if(device.getName() != null && device.getName().equals(selected_printer_name)){
                        selected_printer_name_i = i;
                    }
                    i++;
                }
            }
            Log.d("BT","Device Found");
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }catch(final Exception throwE){
            throwE.printStackTrace();
        }

        ArrayAdapter bluetooth_printer_spinner_adapter = new ArrayAdapter(getActivity(), R.layout.spinner_default, bluetooth_printer_list);
        bluetooth_printer_spinner.setAdapter(bluetooth_printer_spinner_adapter);
        // Applies the index found above, or 0 when nothing matched, so the placeholder is shown.
        bluetooth_printer_spinner.setSelection(selected_printer_name_i);

        ImageButton btn_save_setting = (ImageButton) view.findViewById(R.id.btn_save_setting);
        btn_save_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Saves directly when the switch still matches its saved state; any change (for
                // example saved "" and the switch now checked) goes through the key prompt, which
                // calls save_setting only when the key matches.
                if(switch_user_cloud_setting.isChecked() == true && switch_current_value.equals("YES")){
                    save_setting();
                }else if(switch_user_cloud_setting.isChecked() == false && switch_current_value.equals("")) {
                    save_setting();
                }else{
                    prompt_license_key_for_switch();
                }

            }
        });

        // Starts the folder picker at the saved folder, with single quotes removed to match how
        // the path is stored; an empty path starts it at the root.
        File mPath;
        if (ffolder_path.getText().toString().equals("")) {
            mPath = new File("/");
        } else {
            mPath = new File(ffolder_path.getText().toString().replaceAll("'", ""));
        }
        // The "/" suffix filter matches no plain file name, so listings show directories only,
        // including the first one loaded in the constructor before the directory option below is
        // switched on.
        fileDialog = new FileDialog(getActivity(), mPath, "/");
        fileDialog.setSelectDirectoryOption(true);
        // The chosen directory only fills the text view; it reaches t_setting when the user
        // presses save.
        fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
            public void directorySelected(File directory) {
                ffolder_path.setText(directory.toString());
            }
        });

        button_choose_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDialog.showDialog();
            }
        });

        // Same start-folder rule as above, based on the saved vice-screen video folder.
        File mPath_sunmi;
        if (fsunmi_t2_vice_screen_video_path.getText().toString().equals("")) {
            mPath_sunmi = new File("/");
        } else {
            mPath_sunmi = new File(fsunmi_t2_vice_screen_video_path.getText().toString().replaceAll("'", ""));
        }
        fileDialog_sunmi = new FileDialog(getActivity(), mPath_sunmi, "/");
        fileDialog_sunmi.setSelectDirectoryOption(true);
        fileDialog_sunmi.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
            public void directorySelected(File directory) {
                fsunmi_t2_vice_screen_video_path.setText(directory.toString());
            }
        });

        button_choose_t2_video_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDialog_sunmi.showDialog();
            }
        });

        fileDialog_sunmi_image = new FileDialog(getActivity(), mPath, "/");
        fileDialog_sunmi_image.setSelectDirectoryOption(true);
        fileDialog_sunmi_image.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
            public void directorySelected(File directory) {
                fsunmi_t2_vice_screen_image_path.setText(directory.toString());
            }
        });

        button_choose_t2_image_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDialog_sunmi_image.showDialog();
            }
        });

        // Opens the gallery with request code 1; the result is handled in onActivityResult, which
        // shows and stores the picture.
        button_add_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, 1);
            }
        });

        // Removal takes effect on disk at once and does not wait for the save button.
        button_remove_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeImageFromStorage();
            }
        });

        // Shows any logo already stored on external storage when the screen opens.
        loadImageFromStorage();

        return view;
    }

    /**
     * Request code 0 is the Bluetooth-enable request and is ignored; code 1 is the gallery pick. A
     * cancelled pick leaves the current logo unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch(requestCode) {
            case 0:
                break;
            case 1:
                if(resultCode == Activity.RESULT_OK){
                    selectedImage = imageReturnedIntent.getData();
                    // The picture must be set on the ImageView first, because SaveLogoImage reads
                    // its bitmap back from the view's drawable.
                    system_logo_imageView.setImageURI(selectedImage);
                    try {
                        SaveLogoImage();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Reads the bitmap shown in the ImageView, scales it to exactly 360 by 180 pixels without
     * keeping the aspect ratio (a 1000 by 1000 picture is squeezed to 360 by 180), encodes it as
     * JPEG at quality 100, shows the scaled copy, and overwrites pkopitiam_photo/logo/logo.jpg.
     * Write errors are only logged.
     */
    public void SaveLogoImage() throws FileNotFoundException {
        Bitmap bitmap = ((BitmapDrawable) system_logo_imageView.getDrawable()).getBitmap();
        int width = 360;
        int height = 180;
        // The last argument turns off bilinear filtering, so the scaling uses nearest-neighbour
        // sampling.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        String fileName = "logo.jpg";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Replaces the full-size preview with the scaled copy so the view matches what is stored.
        system_logo_imageView.setImageBitmap(resizedBitmap);
        // The parent folder is created before its child folder; mkdir only creates one level and
        // returns false without error when the folder already exists.
        new File("/sdcard/pkopitiam_photo").mkdir();
        new File("/sdcard/pkopitiam_photo/logo").mkdir();
        File file = new File("/sdcard/pkopitiam_photo" + File.separator + "logo" + File.separator +  fileName);

        FileOutputStream fileOutputStream = null;

        try {
            // Deletes any earlier logo first, so a shorter new file never leaves old bytes behind.
            file.delete();
            file.createNewFile();
            //write the bytes in file
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // The stream is closed in finally so the file handle is released even when the write
            // fails.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the stored logo and clears the preview; deleting a missing file returns false and is
     * not treated as an error.
     */
    private void removeImageFromStorage(){
        String path = "/sdcard/pkopitiam_photo/logo/";
        File f=new File(path, "logo.jpg");
        f.delete();
        system_logo_imageView.setImageBitmap(null);
    }

    /**
     * Shows the stored logo if present; a missing file is logged and leaves the view empty. A file
     * that cannot be decoded yields a null bitmap, which also clears the view.
     */
    private void loadImageFromStorage() {
        try {
            String path = "/sdcard/pkopitiam_photo/logo/";
            File f = new File(path, "logo.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
            system_logo_imageView.setImageBitmap(bitmap);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Validates the two running numbers, then writes every widget's current value into t_setting.
     * Nothing is written when either check fails, and a toast reports the outcome.
     */
    public void save_setting(){

        boolean error_found = false;
        String error_message="";

        // An aggregate max query returns exactly one row even on an empty table, so moveToFirst
        // succeeds and the default of 0 is only a fallback.
        int max_id = 0;
        Cursor cursor_max = tranDB.rawQuery("select max(ivh_id) as max_id  from t_invoice_header ", null);
        if (cursor_max != null && cursor_max.moveToFirst()) {
            max_id = cursor_max.getInt(cursor_max.getColumnIndex("max_id"));
        }
        cursor_max.close();

        int max2_id = 0;
        if(max2_id> max_id){
            max_id = max2_id;
        }
        // An empty or non-numeric entry counts as 0, which the check below refuses.
        int user_next_id = 0;
        try {
            user_next_id = Integer.valueOf(fnext_no.getText().toString());
        } catch (NumberFormatException e) {
        }
        if(user_next_id <= max_id){
            error_found = true;
            error_message = "Your next Running No. (Invoice Document) must be greater than " + String.valueOf(max_id);
        }

        int max_order_id = 0;
        Cursor cursor_max_order = tranDB.rawQuery("select max(orh_id) as max_id  from t_order_header ", null);
        if (cursor_max_order != null && cursor_max_order.moveToFirst()) {
            max_order_id = cursor_max_order.getInt(cursor_max_order.getColumnIndex("max_id"));
        }
        cursor_max_order.close();

        int max2_order_id = 0;
        if(max2_order_id> max_order_id){
            max_order_id = max2_order_id;
        }

        int user_next_order_id = 0;
        try {
            user_next_order_id = Integer.valueOf(fnext_order_no.getText().toString());
        } catch (NumberFormatException e) {
        }
        // Same rule for orders, checked against max(orh_id) in t_order_header.
        if(user_next_order_id <= max_order_id){
            // If both checks fail this message replaces the invoice message, so only the order
            // error is shown.
            error_found = true;
            error_message = "Your next Running No. (Order Document) must be greater than " + String.valueOf(max_order_id);
        }

        if(error_found == true){
            Toast toast = Toast.makeText(getActivity(), error_message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }else{
            // The switch is stored as "YES" or the empty string, never "NO", matching how
            // onCreateView reads it back. switch_current_value is updated here, before the write,
            // so a later save in the same state goes through without a key.
            String this_switch_value = "";
            if(switch_user_cloud_setting.isChecked()== true){
                this_switch_value = "YES";
                switch_current_value = "YES";
            }else{
                this_switch_value = "";
                switch_current_value = "";
            }

            // The network spinner's items are map entries, so the stored value is the printer code
            // (the key); the placeholder stores the empty string.
            Map.Entry<String, String> item = (Map.Entry<String, String>) network_printer_spinner.getSelectedItem();
            String network_printer_code_value = item.getKey();

            // The row count decides between creating the first settings row and rewriting the
            // existing ones.
            String Query = "Select * from t_setting ; ";
            Cursor cursor = posDB.rawQuery(Query, null);
            if (cursor.getCount() <= 0) {
                // Column list and VALUES list must stay in the same order. Spinner values go in
                // unchanged because they come from the fixed option lists above, while every typed
                // value has its single quotes removed. The Bluetooth spinner stores the device
                // name, or the placeholder text when nothing is chosen. set_client_key is not
                // written here.
                posDB.execSQL("INSERT INTO t_setting ( set_company_name,  set_company_address,  set_email,  set_operation_mode,  set_force_job_order_for_direct_checkout,  set_restrict_voucher_if_discount,  set_void_item_without_password_reason,  set_printer_name,  set_printer_mode_selection,  set_network_printer_code,  set_auto_print_invoice,    set_paper_cutting,    set_open_drawer,    set_print_quantity,    set_printer_size,    set_print_job_order,    set_footer_note,    set_cut_off_time,    set_line_feed_before_cut,    set_gst,    set_gst_computation,    set_gst_percentage,    set_tax_name,    set_service_charge_percentage,    set_service_charge_subjected_to_tax,    set_service_charge_default_to_all_item,    set_service_charge_computation,    set_header_service_charge_allow_off,    set_special_password,    set_document_title,  set_next_no,  set_next_order_no,  set_folder_path,  set_pinventory,  set_pinventory_server_ip,  set_show_customer_gst,  set_show_customer_billing_address,  set_show_customer_delivery_address,  set_show_gst_summary,  set_show_product_code,  set_show_product_name,  set_show_unit_price,  set_show_discount,  set_show_service_charge,  set_use_big_total,  set_group_similar_item,  set_job_order_show_product_code,  set_job_order_show_product_name,  set_job_order_show_unit_price,  set_job_order_show_amount,  set_job_order_show_total_amount,  set_pdisplay_address,    set_auto_archive_day,    set_sunmi_vice_screen,    set_sunmi_feature,  set_sunmi_t2_vice_screen,  set_sunmi_t2_vice_screen_display_style,  set_sunmi_t2_vice_screen_media_mode,  set_sunmi_t2_vice_screen_image_path,  set_sunmi_t2_vice_screen_video_path,  set_sunmi_t2_vice_screen_static_qr_code, set_footer_note_job_order,  set_send_change_table_notice,  set_auto_reprint_amended_order,   set_use_big_product_code,    set_quick_mode,    set_order_category_mode,    set_proforma_document_title,    set_show_order_no_in_proforma,    set_grid_column_count,  set_use_big_data_server,    set_cloud_server,    set_cloud_username,    set_cloud_password   )  VALUES  ('" + fcompany_name.getText().toString().replaceAll("'", "") + "', '" + fcompany_address.getText().toString().replaceAll("'", "") + "', '" + femail.getText().toString().replaceAll("'", "") + "', '" + operation_mode_spinner.getSelectedItem().toString() + "' , '" + force_job_order_for_direct_checkout_spinner.getSelectedItem().toString() + "' , '" + set_restrict_voucher_if_discount_spinner.getSelectedItem().toString() + "' , '" + set_void_item_without_password_reason_spinner.getSelectedItem().toString() + "' , '" + bluetooth_printer_spinner.getSelectedItem().toString() + "' , '" + printer_mode_selection_spinner.getSelectedItem().toString() + "' , '" + network_printer_code_value + "' , '" + checkout_invoice_printing_spinner.getSelectedItem().toString() + "',   '" + paper_cutting_spinner.getSelectedItem().toString() + "',   '" + open_drawer_spinner.getSelectedItem().toString() + "',   '" + print_quantity_spinner.getSelectedItem().toString() + "',   '" + printer_size_spinner.getSelectedItem().toString() + "',   '" + print_job_order_spinner.getSelectedItem().toString() + "',   '" + ffooter_note.getText().toString().replaceAll("'", "") + "', '" + fcut_off_time.getText().toString().replaceAll("'", "") + "', '" + line_feed_before_cut.getSelectedItem().toString() + "',   '" + gst_spinner.getSelectedItem().toString() + "',   '" + gst_computation_spinner.getSelectedItem().toString() + "',   '" + gst_percentage.getText().toString().replaceAll("'", "") + "', '" + tax_name.getText().toString().replaceAll("'", "") + "', '" + service_charge_percentage.getText().toString().replaceAll("'", "") + "', '" + service_charge_subjected_to_tax_spinner.getSelectedItem().toString() + "',   '" + service_charge_default_to_all_item_spinner.getSelectedItem().toString() + "',   '" + service_charge_computation_spinner.getSelectedItem().toString() + "',   '" + header_service_charge_allow_off_spinner.getSelectedItem().toString() + "',   '" + fspecial_password.getText().toString().replaceAll("'", "") + "', '" + fdocument_title.getText().toString().replaceAll("'", "") + "', '" + fnext_no.getText().toString().replaceAll("'", "") + "', '" + fnext_order_no.getText().toString().replaceAll("'", "") + "', '" + ffolder_path.getText().toString().replaceAll("'", "") + "', '" + pinventory_spinner.getSelectedItem().toString() + "',   '" + fpinventory_server_ip.getText().toString().replaceAll("'", "") + "', '" + show_customer_gst_spinner.getSelectedItem().toString() + "',   '" + show_customer_billing_address_spinner.getSelectedItem().toString() + "',   '" + show_customer_delivery_address_spinner.getSelectedItem().toString() + "',   '" + show_gst_summary_spinner.getSelectedItem().toString() + "',   '" + show_product_code_spinner.getSelectedItem().toString() + "',   '" + show_product_name_spinner.getSelectedItem().toString() + "',   '" + show_unit_price_spinner.getSelectedItem().toString() + "',   '" + show_discount_spinner.getSelectedItem().toString() + "',   '" + show_service_charge_spinner.getSelectedItem().toString() + "',   '" + set_use_big_total_spinner.getSelectedItem().toString() + "',   '" + group_similar_item_spinner.getSelectedItem().toString() + "',   '" + show_job_order_product_code_spinner.getSelectedItem().toString() + "',   '" + show_job_order_product_name_spinner.getSelectedItem().toString() + "',   '" + show_job_order_unit_price_spinner.getSelectedItem().toString() + "',   '" + show_job_order_amount_spinner.getSelectedItem().toString() + "',   '" + show_job_order_total_amount_spinner.getSelectedItem().toString() + "',   '" + fpdisplay_address.getText().toString().replaceAll("'", "") + "', '" + auto_archive_day_spinner.getSelectedItem().toString() + "',   '" + sunmi_vice_screen_spinner.getSelectedItem().toString() + "',   '" + sunmi_feature_spinner.getSelectedItem().toString() + "',   '" + sunmi_t2_vice_screen_spinner.getSelectedItem().toString() + "',   '" + sunmi_t2_vice_screen_display_style_spinner.getSelectedItem().toString() + "',   '" + sunmi_t2_vice_screen_media_mode_spinner.getSelectedItem().toString() + "',   '" + fsunmi_t2_vice_screen_image_path.getText().toString().replaceAll("'", "") + "', '" + fsunmi_t2_vice_screen_video_path.getText().toString().replaceAll("'", "") + "', '" + fset_sunmi_t2_vice_screen_static_qr_code.getText().toString().replaceAll("'", "") + "', '" + set_footer_note_job_order.getText().toString().replaceAll("'", "") + "' ,  '" + set_send_change_table_notice.getSelectedItem().toString() + "' ,  '" + set_auto_reprint_amended_order.getSelectedItem().toString() + "' ,  '" + use_big_product_code_spinner.getSelectedItem().toString() + "',   '" + quick_mode_spinner.getSelectedItem().toString() + "',   '" + order_category_mode_spinner.getSelectedItem().toString() + "',   '" + proforma_document_title.getText().toString().replaceAll("'", "") + "', '" + show_order_no_in_proforma_spinner.getSelectedItem().toString() + "',   '" + fgrid_column_count.getSelectedItem().toString() + "',   '" + this_switch_value + "', '" + fcloud_server.getText().toString().replaceAll("'", "") + "', '" + fcloud_name.getText().toString().replaceAll("'", "") + "', '" + fcloud_password.getText().toString().replaceAll("'", "") + "' );");
            } else {
                // The UPDATE has no WHERE clause, so every row in t_setting receives the same
                // values. It sets the same columns as the INSERT and leaves set_client_key
                // untouched. Adding a setting means adding it to both statements and to the
                // loading code in onCreateView.
                posDB.execSQL("update  t_setting set set_company_name = '" + fcompany_name.getText().toString().replaceAll("'", "") + "' ,  set_company_address = '" + fcompany_address.getText().toString().replaceAll("'", "") + "' ,  set_email = '" + femail.getText().toString().replaceAll("'", "") + "' ,  set_operation_mode = '" + operation_mode_spinner.getSelectedItem().toString() + "' ,  set_force_job_order_for_direct_checkout = '" + force_job_order_for_direct_checkout_spinner.getSelectedItem().toString() + "' ,  set_restrict_voucher_if_discount = '" + set_restrict_voucher_if_discount_spinner.getSelectedItem().toString() + "' ,  set_void_item_without_password_reason = '" + set_void_item_without_password_reason_spinner.getSelectedItem().toString() + "' ,  set_printer_name = '" + bluetooth_printer_spinner.getSelectedItem().toString() + "' ,  set_printer_mode_selection = '" + printer_mode_selection_spinner.getSelectedItem().toString() + "' ,  set_network_printer_code = '" + network_printer_code_value + "' ,  set_auto_print_invoice = '" + checkout_invoice_printing_spinner.getSelectedItem().toString() + "' ,  set_paper_cutting = '" + paper_cutting_spinner.getSelectedItem().toString() + "' ,  set_open_drawer = '" + open_drawer_spinner.getSelectedItem().toString() + "' ,  set_gst = '" + gst_spinner.getSelectedItem().toString() + "' ,  set_gst_computation = '" + gst_computation_spinner.getSelectedItem().toString() + "' ,  set_gst_percentage = '" + gst_percentage.getText().toString().replaceAll("'", "") + "'  , set_tax_name = '" + tax_name.getText().toString().replaceAll("'", "") + "'  , set_service_charge_percentage = '" + service_charge_percentage.getText().toString().replaceAll("'", "") + "'  , set_service_charge_subjected_to_tax = '" + service_charge_subjected_to_tax_spinner.getSelectedItem().toString() + "' ,  set_service_charge_default_to_all_item = '" + service_charge_default_to_all_item_spinner.getSelectedItem().toString() + "' ,  set_service_charge_computation = '" + service_charge_computation_spinner.getSelectedItem().toString() + "' ,  set_header_service_charge_allow_off = '" + header_service_charge_allow_off_spinner.getSelectedItem().toString() + "' ,  set_footer_note_job_order = '" + set_footer_note_job_order.getText().toString().replaceAll("'", "") + "' ,  set_send_change_table_notice = '" + set_send_change_table_notice.getSelectedItem().toString() + "' ,  set_auto_reprint_amended_order = '" + set_auto_reprint_amended_order.getSelectedItem().toString() + "' ,  set_special_password = '" + fspecial_password.getText().toString().replaceAll("'", "") + "'  , set_print_quantity = '" + print_quantity_spinner.getSelectedItem().toString() + "' ,  set_printer_size = '" + printer_size_spinner.getSelectedItem().toString() + "' ,  set_print_job_order = '" + print_job_order_spinner.getSelectedItem().toString() + "' ,  set_footer_note = '" + ffooter_note.getText().toString().replaceAll("'", "") + "' ,  set_cut_off_time = '" + fcut_off_time.getText().toString().replaceAll("'", "") + "' ,  set_line_feed_before_cut = '" + line_feed_before_cut.getSelectedItem().toString() + "' ,  set_document_title = '" + fdocument_title.getText().toString().replaceAll("'", "") + "'  , set_next_no = '" + fnext_no.getText().toString().replaceAll("'", "") + "'  , set_next_order_no = '" + fnext_order_no.getText().toString().replaceAll("'", "") + "'  , set_folder_path = '" + ffolder_path.getText().toString().replaceAll("'", "") + "'  , set_pinventory  = '" + pinventory_spinner.getSelectedItem().toString() + "'  , set_pinventory_server_ip = '" + fpinventory_server_ip.getText().toString().replaceAll("'", "") + "'  , set_show_customer_gst = '" + show_customer_gst_spinner.getSelectedItem().toString() + "' ,  set_show_customer_billing_address = '" + show_customer_billing_address_spinner.getSelectedItem().toString() + "' ,  set_show_customer_delivery_address = '" + show_customer_delivery_address_spinner.getSelectedItem().toString() + "' ,  set_show_gst_summary = '" + show_gst_summary_spinner.getSelectedItem().toString() + "' ,  set_show_product_code = '" + show_product_code_spinner.getSelectedItem().toString() + "' ,  set_show_product_name = '" + show_product_name_spinner.getSelectedItem().toString() + "' ,  set_show_unit_price = '" + show_unit_price_spinner.getSelectedItem().toString() + "' ,  set_show_discount = '" + show_discount_spinner.getSelectedItem().toString() + "' ,  set_show_service_charge = '" + show_service_charge_spinner.getSelectedItem().toString() + "' ,  set_use_big_total = '" + set_use_big_total_spinner.getSelectedItem().toString() + "' ,  set_group_similar_item = '" + group_similar_item_spinner.getSelectedItem().toString() + "' ,  set_job_order_show_product_code = '" + show_job_order_product_code_spinner.getSelectedItem().toString() + "' ,  set_job_order_show_product_name = '" + show_job_order_product_name_spinner.getSelectedItem().toString() + "' ,  set_job_order_show_unit_price = '" + show_job_order_unit_price_spinner.getSelectedItem().toString() + "' ,  set_job_order_show_amount = '" + show_job_order_amount_spinner.getSelectedItem().toString() + "' ,  set_job_order_show_total_amount = '" + show_job_order_total_amount_spinner.getSelectedItem().toString() + "' ,  set_pdisplay_address = '" + fpdisplay_address.getText().toString().replaceAll("'", "") + "'  , set_auto_archive_day = '" + auto_archive_day_spinner.getSelectedItem().toString() + "'  , set_sunmi_vice_screen = '" + sunmi_vice_screen_spinner.getSelectedItem().toString() + "'  , set_sunmi_feature = '" + sunmi_feature_spinner.getSelectedItem().toString() + "'  , set_sunmi_t2_vice_screen = '" + sunmi_t2_vice_screen_spinner.getSelectedItem().toString() + "'  , set_sunmi_t2_vice_screen_display_style = '" + sunmi_t2_vice_screen_display_style_spinner.getSelectedItem().toString() + "'  , set_sunmi_t2_vice_screen_media_mode = '" + sunmi_t2_vice_screen_media_mode_spinner.getSelectedItem().toString() + "'  , set_sunmi_t2_vice_screen_image_path = '" + fsunmi_t2_vice_screen_image_path.getText().toString().replaceAll("'", "") + "'  , set_sunmi_t2_vice_screen_video_path = '" + fsunmi_t2_vice_screen_video_path.getText().toString().replaceAll("'", "") + "'  , set_sunmi_t2_vice_screen_static_qr_code = '" + fset_sunmi_t2_vice_screen_static_qr_code.getText().toString().replaceAll("'", "") + "'  , set_use_big_product_code  = '" + use_big_product_code_spinner.getSelectedItem().toString() + "'  , set_quick_mode  = '" + quick_mode_spinner.getSelectedItem().toString() + "'  , set_order_category_mode  = '" + order_category_mode_spinner.getSelectedItem().toString() + "'  , set_proforma_document_title = '" + proforma_document_title.getText().toString().replaceAll("'", "") + "'  , set_show_order_no_in_proforma  = '" + show_order_no_in_proforma_spinner.getSelectedItem().toString() + "'  , set_grid_column_count  = '" + fgrid_column_count.getSelectedItem().toString() + "'  , set_use_big_data_server = '" + this_switch_value + "'  , set_cloud_server = '" + fcloud_server.getText().toString().replaceAll("'", "") + "'  , set_cloud_username = '" + fcloud_name.getText().toString().replaceAll("'", "") + "'  , set_cloud_password = '" + fcloud_password.getText().toString().replaceAll("'", "") + "'    ;");
            }
            cursor.close();

            Toast toast = Toast.makeText(getActivity(), "Setting Saved", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    /**
     * Shows a key dialog whose confirm button saves only when the entry equals the first eight hex
     * characters of md5(android_id plus a fixed suffix). An empty entry or a wrong key saves
     * nothing. As with any AlertDialog button, the dialog closes anyway, and the switch is left in
     * its changed position.
     */
    public void prompt_license_key_for_switch(){
        LayoutInflater li2 = LayoutInflater.from(getContext());
        // The key is typed into the special_password field of prompt_license_key; the same id is
        // looked up through the dialog in the click handler.
        final View promptPassword = li2.inflate(R.layout.prompt_license_key, null);
        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getActivity()).setTitle("PKopitiam Big Data Server Setting Changed").setMessage("For this particular change, please enter License Key to proceed").setView(promptPassword).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Dialog dlg = (Dialog) arg0;
                EditText etxtPassword = (EditText) dlg.findViewById(R.id.special_password);
                final String input_pwd = etxtPassword.getText().toString();

                // An empty entry is ignored before any hashing is done.
                if(etxtPassword.getText().toString().length()>0){
                    // the license key is the first 8 hex chars of md5(android_id + salt)
                    if(input_pwd.equals(md5(android_id + "LICENSE_SALT_PLACEHOLDER").substring(0,8))){
                        // save_setting still runs both running-number checks, so a correct key can
                        // end in an error toast with nothing saved.
                        save_setting();
                        dlg.dismiss();
                    }
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which){
                dialog.dismiss();
            }
        }).create();
        // show must come before getButton, because the dialog's buttons only exist once it has
        // been shown.
        myAdminDialogBox.show();

        myAdminDialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        myAdminDialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(getActivity(), R.color.colorPrimary));

    }

    /**
     * Linear search over an ArrayAdapter of strings that selects the first exact, case-sensitive
     * match and stops. With no match, or a null value, the current selection is kept, which right
     * after setAdapter is position 0.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr,String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
    /**
     * Like SelectSpinnerItemByValue, but compares the keys of map entries. Example: value "P02"
     * selects the entry whose key is "P02"; a null or unknown value leaves the "-" entry at
     * position 0 selected.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter ) spnr.getAdapter();
        Map.Entry<String, String> item;
        for (int position = 0; position < adapter.getCount(); position++) {
            item = (Map.Entry) adapter.getItem(position);
            String key = item.getKey();
            if(key.equals(value)){
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Generic listener holder used by FileDialog; listeners are called in the order they were
     * added.
     */
    static class ListenerList<L> {

        private List<L> listenerList = new ArrayList<L>();

        public void add(L listener) {
            listenerList.add(listener);
        }

        public void fireEvent(
                FireHandler<L> fireHandler) {
            // Iterates over a copy, so a listener that adds or removes listeners while being
            // called does not disturb the loop or cause a ConcurrentModificationException.
            List<L> copy = new ArrayList<L>(listenerList);
            for (L l : copy) {
                fireHandler.fireEvent(l);
            }
        }

        public void remove(L listener) {
            listenerList.remove(listener);
        }

        /**
         * Returns the live list, so changes made through it affect later events.
         */
        public List<L> getListenerList() {
            return listenerList;
        }


        /**
         * Callback that FileDialog implements to call one listener method with the event's
         * argument.
         */
        public static interface FireHandler<L> {
            public void fireEvent(L l);
        }
    }

    /**
     * Simple folder and file browser built on AlertDialog. loadFileList fills fileList and
     * currentPath, createFileDialog shows them, and picking a folder reloads and reopens the
     * dialog. The choice reaches callers through the file or directory listener lists.
     */
    public static class FileDialog {

        /**
         * Marker entry shown first in every listing that has a parent; getChosenFile turns it into
         * the parent folder.
         */
        private static final String PARENT_DIR = "..";
        private final String TAG = this.getClass().getName();
        /**
         * Names shown in the dialog, rebuilt by each loadFileList call; the click handler indexes
         * it by the tapped position.
         */
        private String[] fileList;
        private File currentPath;
        private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
        private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
        private final Activity activity;
        /**
         * When true, listings contain only readable directories and the dialog offers a "Select
         * directory" button.
         */
        private boolean selectDirectoryOption;
        /**
         * Lower-cased suffix filter for files; null means every readable file is listed.
         */
        private String fileEndsWith;

        public interface FileSelectedListener {
            void fileSelected(File file);
        }

        public interface DirectorySelectedListener {
            void directorySelected(File directory);
        }

        /**
         * Variant without a suffix filter.
         */
        public FileDialog(Activity activity, File initialPath) {
            this(activity, initialPath, null);
        }

        /**
         * The filter is set before loadFileList because the listing's filter reads fileEndsWith. A
         * start path that does not exist is replaced by the external storage directory.
         */
        public FileDialog(Activity activity, File initialPath, String fileEndsWith) {
            this.activity = activity;
            setFileEndsWith(fileEndsWith);
            if (!initialPath.exists()) initialPath = Environment.getExternalStorageDirectory();
            loadFileList(initialPath);
        }

        /**
         * Builds and shows a dialog for the current listing and returns it; each navigation step
         * creates a fresh dialog through showDialog rather than updating this one.
         */
        public Dialog createFileDialog() {
            AlertDialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(currentPath.getPath());
            if (selectDirectoryOption) {
                // The directory button reports currentPath, meaning the folder whose contents are
                // on screen, not a tapped entry.
                builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, currentPath.getPath());
                        fireDirectorySelectedEvent(currentPath);
                    }
                });
            }


            builder.setItems(fileList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    String fileChosen = fileList[which];


                    // Tapping ".." or a folder moves into it; tapping a file notifies the file
                    // listeners and keeps the dialog unchanged.
                    File chosenFile = getChosenFile(fileChosen);
                    if (chosenFile.isDirectory()) {
                        loadFileList(chosenFile);

                        // The old dialog is closed before a new one is shown for the newly loaded
                        // folder, so only one browser dialog is open at a time.
                        dialog.cancel();
                        dialog.dismiss();
                        showDialog();
                    } else fireFileSelectedEvent(chosenFile);
                }
            });
            dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(activity, R.color.colorPrimary));
            return dialog;
        }

        public void addFileListener(FileSelectedListener listener) {
            fileListenerList.add(listener);
        }

        public void removeFileListener(FileSelectedListener listener) {
            fileListenerList.remove(listener);
        }

        public void setSelectDirectoryOption(boolean selectDirectoryOption) {
            this.selectDirectoryOption = selectDirectoryOption;
        }

        public void addDirectoryListener(DirectorySelectedListener listener) {
            dirListenerList.add(listener);
        }

        public void removeDirectoryListener(DirectorySelectedListener listener) {
            dirListenerList.remove(listener);
        }

        /**
         * Builds a new dialog from the current listing each time, so it always reflects the last
         * folder loaded.
         */
        public void showDialog() {
            createFileDialog().show();
        }

        /**
         * Notifies every file listener with the chosen file through ListenerList.fireEvent.
         */
        private void fireFileSelectedEvent(final File file) {
            fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
                public void fireEvent(FileSelectedListener listener) {
                    listener.fileSelected(file);
                }
            });
        }

        /**
         * Notifies every directory listener with the folder; in this fragment those listeners copy
         * the path into a TextView.
         */
        private void fireDirectorySelectedEvent(final File directory) {
            dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
                public void fireEvent(DirectorySelectedListener listener) {
                    listener.directorySelected(directory);
                }
            });
        }

        /**
         * Sets currentPath, then lists readable entries filtered by mode: directories only in
         * directory mode, otherwise matching files plus folders. If anything throws, such as
         * File.list returning null for an unreadable folder so the loop fails, the catch lists
         * /sdcard instead, then the root folder, and otherwise shows an empty list.
         */
        private void loadFileList(File path) {
            try {
                this.currentPath = path;
                List<String> r = new ArrayList<String>();
                if (path.exists()) {
                    // ".." is added only when a parent exists, so the root listing has no way up
                    // and getChosenFile never receives a null parent.
                    if (path.getParentFile() != null) r.add(PARENT_DIR);
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String filename) {
                            File sel = new File(dir, filename);
                            if (!sel.canRead()) return false;
                            if (selectDirectoryOption) return sel.isDirectory();
                            else {
                                // Example with suffix ".txt": "Notes.TXT" passes because the name
                                // is lower-cased first; with a null suffix every readable file
                                // passes.
                                boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                                return endsWith || sel.isDirectory();
                            }
                        }
                    };
                    String[] fileList1 = path.list(filter);
                    for (String file : fileList1) {
                        r.add(file);
                    }
                }
                // Listing order is whatever File.list returns, after the ".." entry; no sorting is
                // done.
                fileList = r.toArray(new String[]{});
            }catch (final Exception e) {
                // fall back to /sdcard, then to the root directory
                Log.d("FileBrowser", "Error Here :", e);
                // Fallback listings repeat the main filter exactly but set currentPath to the
                // fixed folder, so the dialog title and "Select directory" then refer to that
                // folder, not the one requested.
                File sdcard_dir;
                File root_dir;
                sdcard_dir = new File("/sdcard");
                root_dir = new File("/");

                // /sdcard is tried first; the root folder is used only when /sdcard does not
                // exist.
                if (sdcard_dir.exists()) {
                    Log.d("FileBrowser", "Alternative 1");
                    String route = "/sdcard/";
                    this.currentPath = new File(route);
                    File altPath = new File(route);
                    List<String> r = new ArrayList<String>();
                    if (altPath.exists()) {
                        if (altPath.getParentFile() != null) r.add(PARENT_DIR);
                        FilenameFilter filter = new FilenameFilter() {
                            public boolean accept(File dir, String filename) {
                                File sel = new File(dir, filename);
                                if (!sel.canRead()) return false;
                                if (selectDirectoryOption) return sel.isDirectory();
                                else {
                                    boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                                    return endsWith || sel.isDirectory();
                                }
                            }
                        };
                        String[] fileList1 = altPath.list(filter);
                        for (String file : fileList1) {
                            r.add(file);
                        }
                    }
                    fileList = r.toArray(new String[]{});
                }else if (root_dir.exists()) {
                    Log.d("FileBrowser", "Alternative 2");
                    String route = "/";
                    this.currentPath = new File(route);
                    File altPath = new File(route);
                    List<String> r = new ArrayList<String>();
                    if (altPath.exists()) {
                        if (altPath.getParentFile() != null) r.add(PARENT_DIR);
                        FilenameFilter filter = new FilenameFilter() {
                            public boolean accept(File dir, String filename) {
                                File sel = new File(dir, filename);
                                if (!sel.canRead()) return false;
                                if (selectDirectoryOption) return sel.isDirectory();
                                else {
                                    boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                                    return endsWith || sel.isDirectory();
                                }
                            }
                        };
                        String[] fileList1 = altPath.list(filter);
                        for (String file : fileList1) {
                            r.add(file);
                        }
                    }
                    fileList = r.toArray(new String[]{});
                }else{
                    List<String> r = new ArrayList<String>();
                    fileList = r.toArray(new String[]{});
                }
            }
        }

        /**
         * ".." maps to the parent of the current folder; any other name is resolved inside the
         * current folder.
         */
        private File getChosenFile(String fileChosen) {
            if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
            else return new File(currentPath, fileChosen);
        }

        /**
         * Stores the suffix in lower case so it can be compared with lower-cased file names; null
         * stays null.
         */
        private void setFileEndsWith(String fileEndsWith) {
            this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
        }
    }

    /**
     * Closes both databases opened in onCreateView; the isOpen checks avoid closing a handle that
     * is already closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) posDB.close();
        if (tranDB.isOpen()) tranDB.close();
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as 32 lower-case hex
     * characters, or "" if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF makes each byte unsigned before conversion, so byte -1 becomes
                // "ff" rather than "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values so each byte is exactly two characters; 0x0a becomes
                // "0a".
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
}
