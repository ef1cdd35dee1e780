/*
 * Creates or upgrades the point-of-sale transaction database on the device. init_now opens the
 * named SQLite file and creates each table and index only when it is absent. It then calls
 * isFieldExist per column and issues ALTER TABLE ADD for any column an older file lacks. Tables
 * must be created before their columns are checked, because isFieldExist queries the table and
 * would fail if it did not exist. The tranDB field holds the handle only during init_now, which
 * closes it before returning, while isFieldExist takes its database as a parameter and shares no
 * state with the field.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Upgrade steps are chosen by inspecting each table's current columns, so the same init_now call
 * serves both a brand-new file and one built by an earlier schema, and running it again on an
 * up-to-date file changes nothing.
 */
public class transaction_database_init {
    /**
     * Set by init_now and closed at its end; outside that call it is null or a closed database, so
     * nothing else should rely on it.
     */
    SQLiteDatabase tranDB;
    /**
     * Supplied by the constructor and used only to open the database file in init_now.
     */
    Context this_context;

    /**
     * Only stores the context; no file is opened until init_now is called, so constructing this
     * object has no effect on disk.
     */
    public transaction_database_init(Context context){
        this_context = context;
    }

    /**
     * db_name chooses the file, so calling this with different names builds the same schema in
     * separate databases. Any SQL error propagates out as an exception and skips the close at the
     * end, leaving tranDB open.
     */
    public void init_now(String db_name){
        // Creates an empty file when none exists with that name; an existing file keeps its data,
        // so the statements below only fill in what is missing. In the first statement after this,
        // INTEGER PRIMARY KEY ASC makes crt_id an alias of SQLite's rowid, as for every *_id key
        // below, so an insert that leaves the key out is given the next number.
        tranDB = this_context.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);
        //MODE_PRIVATE: default mode, the created file can only be accessed by the calling application (or all applications sharing the same user ID).

        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_void ( " +
                "crt_id INTEGER  PRIMARY KEY ASC, " +
                "crt_void_user_name VARCHAR default '' , " +
                "crt_void_datetime VARCHAR default '' , " +
                "crt_cart_id VARCHAR, " +
                "crt_customer_code VARCHAR, " +
                "crt_customer_name VARCHAR, " +
                "crt_customer_address_billing VARCHAR, " +
                "crt_customer_address_delivery VARCHAR, " +
                "crt_customer_gst_no VARCHAR, " +
                "crt_customer_discount REAL, " +
                "crt_product_id INTEGER, " +
                "crt_product_code VARCHAR, " +
                "crt_product_barcode VARCHAR, " +
                "crt_product_name VARCHAR, " +
                "crt_product_description VARCHAR default '', " +
                "crt_price REAL,  " +
                "crt_cost REAL,  " +
                "crt_quantity REAL,  " +
                "crt_uom VARCHAR,  " +
                "crt_total_addon REAL,  " +
                "crt_total_drink REAL,  " +
                "crt_total_flavor REAL,  " +
                "crt_attribute VARCHAR,  " +
                "crt_size VARCHAR,  " +
                "crt_discount_percentage REAL,  " +
                "crt_discount_value REAL,  " +
                "crt_discount_total REAL,  " +

                "crt_total_before_gst REAL,  " +
                "crt_gst_mode VARCHAR, " +
                "crt_gst_code VARCHAR, " +
                "crt_gst_percentage REAL, " +
                "crt_gst_amount REAL,  " +

                "crt_total_amount REAL,  " +
                "crt_reason VARCHAR default '', " +
                "crt_sync VARCHAR default '', " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );

        // Each isFieldExist check handles a file created before a column joined the CREATE
        // statement, since CREATE TABLE IF NOT EXISTS leaves an existing table untouched and only
        // ALTER can add the column. For example, an old t_cart_void without crt_reason gains it
        // with '' in every existing row, while a freshly created table already has it and skips
        // the ALTER.
        if (!isFieldExist(tranDB,"t_cart_void","crt_reason")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_cart_void  " +
                    " ADD crt_reason varchar default ''; " );
        }

        // orh_date is declared DATE, which SQLite gives NUMERIC affinity, so a value that looks
        // like a number is stored as one while other text stays text. The orh_* columns with
        // default '' read back as empty strings, not NULL, when an insert omits them.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_order_header ( " +
                "orh_id INTEGER  PRIMARY KEY ASC, " +
                "orh_doc_no VARCHAR, " +
                "orh_invoice_no VARCHAR, " +
                "orh_table VARCHAR, " +
                "orh_device_id VARCHAR, " +
                "orh_user_name VARCHAR, " +
                "orh_priority VARCHAR default '' , " +
                "orh_customer_code VARCHAR, " +
                "orh_customer_name VARCHAR, " +
                "orh_customer_address_billing VARCHAR, " +
                "orh_customer_address_delivery VARCHAR, " +
                "orh_customer_gst_no VARCHAR, " +
                "orh_customer_discount REAL, " +
                "orh_date DATE, " +

                "orh_discount_total REAL,  " +
                "orh_service_charge_total REAL,  " +

                "orh_total_before_gst REAL,  " +
                "orh_gst_amount REAL,  " +

                "orh_total_amount REAL,  " +
                "orh_rounding_amount REAL,  " +
                "orh_total_amount_rounded REAL,  " +
                "orh_payment_amount REAL,  " +
                "orh_change_amount REAL,  " +
                "orh_status VARCHAR, " +
                "orh_total_forfeit  real,  " +
                "orh_closing_batch  varchar,  " +
                "orh_reason  varchar default '',  " +
                "orh_partial_paid  varchar default '',  " +
                "orh_sync  varchar default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        // The composite index serves queries filtering on orh_table, on orh_table with orh_status,
        // or on all three; a filter on orh_status or orh_date alone cannot use its leading column.
        // Building it before the ALTER checks cannot fail, because all three columns are in the
        // original CREATE statement.
        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_orh         ON t_order_header " +
                "(orh_table,orh_status, orh_date ) " +
                " ;" );
        // ALTER TABLE ADD appends the column at the end, so an upgraded t_order_header has a
        // different column order from a fresh one; code reading rows with select * must look
        // columns up by name, not by position.
        if (!isFieldExist(tranDB,"t_order_header","orh_partial_paid")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_order_header  " +
                    " ADD orh_partial_paid varchar default ''; " );
        }

        // Each block adds only its own column, so a file missing several columns picks all of them
        // up in a single call.
        if (!isFieldExist(tranDB,"t_order_header","orh_priority")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_order_header  " +
                    " ADD orh_priority varchar default ''; " );
        }

        if (!isFieldExist(tranDB,"t_order_header","orh_reason")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_order_header  " +
                    " ADD orh_reason varchar default ''; " );
        }

        // Added with no default, so rows already in an upgraded table get NULL here, the same as
        // an insert that omits this column in a fresh table.
        if (!isFieldExist(tranDB,"t_order_header","orh_service_charge_total")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_order_header  " +
                    " ADD orh_service_charge_total REAL ; " );
        }

        if (!isFieldExist(tranDB,"t_order_header","orh_device_id")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_order_header  " +
                    " ADD orh_device_id varchar ; " );
        }

        if (!isFieldExist(tranDB,"t_order_header","orh_user_name")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_order_header  " +
                    " ADD orh_user_name varchar ; " );
        }

        if (!isFieldExist(tranDB,"t_order_header","orh_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_order_header  " +
                    " ADD orh_sync varchar default ''; " );
        }

        // REAL columns with default '0' store 0.0 when an insert omits them, because SQLite
        // converts the text '0' under REAL affinity; columns such as ivh_payment_amount have no
        // default and are NULL instead.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_header ( " +
                "ivh_id INTEGER  PRIMARY KEY ASC, " +
                "ivh_doc_no VARCHAR, " +
                "ivh_order_no VARCHAR, " +
                "ivh_user_name VARCHAR default '', " +
                "ivh_table VARCHAR, " +
                "ivh_customer_code VARCHAR, " +
                "ivh_customer_name VARCHAR, " +
                "ivh_customer_address_billing VARCHAR, " +
                "ivh_customer_address_delivery VARCHAR, " +
                "ivh_customer_gst_no VARCHAR, " +
                "ivh_customer_discount REAL, " +
                "ivh_date DATE, " +

                "ivh_discount_total REAL,  " +
                "ivh_service_charge_total REAL,  " +


                "ivh_total_before_gst REAL,  " +
                "ivh_gst_amount REAL,  " +

                "ivh_total_amount REAL,  " +
                "ivh_rounding_amount REAL,  " +
                "ivh_total_amount_rounded REAL,  " +
                "ivh_payment_amount REAL,  " +
                "ivh_change_amount REAL default '0',  " +
                "ivh_status VARCHAR, " +
                "ivh_total_forfeit  real default '0',  " +
                "ivh_closing_batch  varchar,  " +
                "ivh_sync  varchar default '',  " +
                "ivh_header_service_charge_off VARCHAR default '', " +
                "ivh_pax VARCHAR default '', " +
                "ivh_reason VARCHAR default '', " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );

        // The '' defaults on these text columns mean invoices stored before the upgrade read back
        // empty strings in them, not NULL.
        if (!isFieldExist(tranDB,"t_invoice_header","ivh_reason")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_header  " +
                    " ADD ivh_reason VARCHAR default '' ; " );
        }

        if (!isFieldExist(tranDB,"t_invoice_header","ivh_pax")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_header  " +
                    " ADD ivh_pax VARCHAR default '' ; " );
        }

        if (!isFieldExist(tranDB,"t_invoice_header","ivh_header_service_charge_off")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_header  " +
                    " ADD ivh_header_service_charge_off VARCHAR default '' ; " );
        }

        // The upgrade path and the CREATE statement differ here. A fresh table has no default for
        // ivh_service_charge_total, so an omitted value is NULL, while an upgraded table fills 0.0
        // into old rows and into later inserts that omit it. Readers must therefore accept both
        // NULL and 0.
        if (!isFieldExist(tranDB,"t_invoice_header","ivh_service_charge_total")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_header  " +
                    " ADD ivh_service_charge_total REAL default '0' ; " );
        }

        if (!isFieldExist(tranDB,"t_invoice_header","ivh_user_name")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_header  " +
                    " ADD ivh_user_name varchar default '' ; " );
        }

        if (!isFieldExist(tranDB,"t_invoice_header","ivh_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_header  " +
                    " ADD ivh_sync varchar default '' ; " );
        }

        // ivi_total_drink and ivi_total_flavor are not in this column list; they come only from
        // the ALTER checks further down, so every file, new or old, has them at the end of the
        // table.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item ( " +
                "ivi_id INTEGER  PRIMARY KEY ASC, " +
                "ivi_header_id INTEGER, " +
                "ivi_doc_no VARCHAR, " +
                "ivi_order_id INTEGER, " +
                "ivi_order_no VARCHAR, " +
                "ivi_product_id INTEGER, " +
                "ivi_product_code VARCHAR, " +
                "ivi_product_barcode VARCHAR, " +
                "ivi_product_name VARCHAR, " +
                "ivi_product_description VARCHAR default '' , " +
                "ivi_price REAL,  " +
                "ivi_cost REAL,  " +
                "ivi_quantity REAL,  " +
                "ivi_uom VARCHAR,  " +
                "ivi_category_code VARCHAR default '' ,  " +
                "ivi_category_name VARCHAR default '' ,  " +
                "ivi_attribute VARCHAR,  " +
                "ivi_size VARCHAR,  " +
                "ivi_total_addon REAL,  " +
                "ivi_total_service_charge_percentage REAL default '0',  " +
                "ivi_total_service_charge REAL default '0',  " +
                "ivi_discount_percentage REAL,  " +
                "ivi_discount_value REAL,  " +
                "ivi_discount_total REAL,  " +

                "ivi_total_before_gst REAL,  " +
                "ivi_gst_mode VARCHAR, " +
                "ivi_gst_code VARCHAR, " +
                "ivi_gst_percentage REAL, " +
                "ivi_gst_amount REAL,  " +

                "ivi_total_amount REAL,  " +
                "ivi_status VARCHAR, " +
                "ivi_printer1 VARCHAR, " +
                "ivi_printer2 VARCHAR, " +
                "ivi_printer3 VARCHAR, " +
                "ivi_printer4 VARCHAR, " +
                "ivi_printer5 VARCHAR, " +
                "ivi_bt_printer1 VARCHAR, " +
                "ivi_bt_printer2 VARCHAR, " +
                "ivi_bt_printer3 VARCHAR, " +
                "ivi_bt_printer4 VARCHAR, " +
                "ivi_bt_printer5 VARCHAR, " +
                "ivi_pinventory_batch VARCHAR, " +
                "ivi_sync VARCHAR default '', " +
                "ivi_reason VARCHAR default '', " +
                "ivi_order_remark VARCHAR default '', " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        // Leads with ivi_product_id, so it helps lookups by product id, optionally narrowed by
        // code; both columns are in the original CREATE, so building it before the upgrades cannot
        // fail.
        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi         ON t_invoice_item " +
                "(ivi_product_id,ivi_product_code) " +
                " ;" );
        // Leads with ivi_printer1, so it helps queries that filter on that column first. These
        // printer columns are never added by ALTER, so an existing table must already carry them
        // for this statement to succeed.
        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi_printer         ON t_invoice_item " +
                "(ivi_printer1,ivi_printer2,ivi_printer3,ivi_printer4,ivi_printer5) " +
                " ;" );
        // From here to the ivi_sync check, each missing t_invoice_item column is appended in the
        // order these checks run.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_order_remark")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_order_remark varchar default  ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_reason")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_reason varchar default  ''; " );
        }
        // The '0' defaults on these two REAL columns mean old rows read back a 0.0 service charge
        // rather than NULL after the upgrade.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_service_charge_percentage")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_total_service_charge_percentage real default  '0'; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_service_charge")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_total_service_charge real default  '0'; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_category_code")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_category_code varchar default  ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_category_name")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_category_name varchar default  ''; " );
        }
        // The five Bluetooth printer columns are checked one by one, so a table holding only some
        // of them gains just the rest.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer1")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_bt_printer1 varchar default  ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer2")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_bt_printer2 varchar default  ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer3")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_bt_printer3 varchar default  ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer4")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_bt_printer4 varchar default  ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer5")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_bt_printer5 varchar default  ''; " );
        }
        // ivi_doc_no must exist before index_ivi_doc is built just below; running that CREATE
        // INDEX on an old table that still lacked the column would raise an error.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_doc_no")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_doc_no varchar ; " );
        }
        // The leading ivi_header_id lets this index find all items for one header id, optionally
        // narrowed by doc number, order id and order number in that order.
        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi_doc         ON t_invoice_item " +
                "(ivi_header_id,ivi_doc_no, ivi_order_id,ivi_order_no) " +
                " ;" );

        // On a fresh file this ALTER always runs, since the CREATE above omits the column; with no
        // default, existing rows and later inserts that omit it hold NULL.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_drink")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_total_drink real ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_flavor")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_total_flavor real ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_pinventory_batch")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_pinventory_batch varchar ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_product_description")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_product_description varchar default '' ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item  " +
                    " ADD ivi_sync varchar default '' ; " );
        }


        // ivp_ivh_id and ivp_doc_no have no REFERENCES clause, so SQLite does not check that a
        // matching header row exists, and deleting a header leaves its payment rows in place.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_payment ( " +
                "ivp_id INTEGER  PRIMARY KEY ASC, " +
                "ivp_doc_no VARCHAR, " +
                "ivp_ivh_id INTEGER, " +
                "ivp_payment_code VARCHAR, " +
                "ivp_payment_name VARCHAR, " +
                "ivp_amount REAL,  " +
                "ivp_change REAL default '0',  " +
                "ivp_forfeit REAL default '0',  " +
                "ivp_card_no VARCHAR default '', " +
                "ivp_credit_balance REAL default '0', " +
                "ivp_sync VARCHAR default '', " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        // ivp_credit_balance and ivp_forfeit below also default to '0', so payments recorded
        // before the upgrade read back 0.0 in them.
        if (!isFieldExist(tranDB,"t_invoice_payment","ivp_card_no")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_payment  " +
                    " ADD ivp_card_no VARCHAR default '' ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_payment","ivp_credit_balance")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_payment  " +
                    " ADD ivp_credit_balance REAL default '0' ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_payment","ivp_forfeit")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_payment  " +
                    " ADD ivp_forfeit REAL default '0' ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_payment","ivp_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_payment  " +
                    " ADD ivp_sync varchar default '' ; " );
        }



        // Addon rows point at their item and order through ivd_ivi_id, ivd_orh_id and the number
        // columns, but no foreign key is declared, so keeping them consistent is up to the code
        // that writes them.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_addon ( " +
                "ivd_id INTEGER  PRIMARY KEY ASC, " +
                "ivd_header_id INTEGER, " +
                "ivd_doc_no varchar, " +
                "ivd_order_no VARCHAR, " +
                "ivd_orh_id INTEGER, " +
                "ivd_ivi_id INTEGER, " +
                "ivd_addon_id integer, " +
                "ivd_addon_code VARCHAR, " +
                "ivd_addon_name VARCHAR, " +
                "ivd_addon_description VARCHAR default '', " +
                "ivd_price REAL,  " +
                "ivd_cost REAL,  " +
                "ivd_quantity REAL,  " +
                "ivd_uom VARCHAR,  " +
                "ivd_total_amount REAL,  " +
                "ivd_sync VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        // ivd_doc_no further down is added without a default, so existing addon rows hold NULL in
        // it after the upgrade.
        if (!isFieldExist(tranDB,"t_invoice_item_addon","ivd_addon_description")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon  " +
                    " ADD ivd_addon_description varchar default ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item_addon","ivd_doc_no")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon  " +
                    " ADD ivd_doc_no varchar ; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item_addon","ivd_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon  " +
                    " ADD ivd_sync varchar default ''; " );
        }


        // t_invoice_item_drink and t_invoice_item_flavor below have no sync or description column
        // and no upgrade checks, so a file that already has either table keeps exactly its
        // original shape.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_drink ( " +
                "ivk_id INTEGER  PRIMARY KEY ASC, " +
                "ivk_header_id INTEGER, " +
                "ivk_doc_no varchar, " +
                "ivk_order_no VARCHAR, " +
                "ivk_orh_id INTEGER, " +
                "ivk_ivi_id INTEGER, " +
                "ivk_drink_id integer, " +
                "ivk_drink_code VARCHAR, " +
                "ivk_drink_name VARCHAR, " +
                "ivk_price REAL,  " +
                "ivk_cost REAL,  " +
                "ivk_quantity REAL,  " +
                "ivk_uom VARCHAR,  " +
                "ivk_total_amount REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_flavor ( " +
                "ivf_id INTEGER  PRIMARY KEY ASC, " +
                "ivf_header_id INTEGER, " +
                "ivf_doc_no varchar, " +
                "ivf_order_no VARCHAR, " +
                "ivf_orh_id INTEGER, " +
                "ivf_ivi_id INTEGER, " +
                "ivf_flavor_id integer, " +
                "ivf_flavor_code VARCHAR, " +
                "ivf_flavor_name VARCHAR, " +
                "ivf_price REAL,  " +
                "ivf_cost REAL,  " +
                "ivf_quantity REAL,  " +
                "ivf_uom VARCHAR,  " +
                "ivf_total_amount REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        // Instruction rows follow the addon layout, including a description and a sync column, and
        // each of those two has an ALTER check for older files.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_instruction ( " +
                "ivt_id INTEGER  PRIMARY KEY ASC, " +
                "ivt_header_id INTEGER, " +
                "ivt_doc_no varchar, " +
                "ivt_order_no VARCHAR, " +
                "ivt_orh_id INTEGER, " +
                "ivt_ivi_id INTEGER, " +
                "ivt_instruction_id integer, " +
                "ivt_instruction_code VARCHAR, " +
                "ivt_instruction_name VARCHAR, " +
                "ivt_instruction_description VARCHAR default '', " +
                "ivt_price REAL,  " +
                "ivt_cost REAL,  " +
                "ivt_quantity REAL,  " +
                "ivt_uom VARCHAR,  " +
                "ivt_total_amount REAL,  " +
                "ivt_sync VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        if (!isFieldExist(tranDB,"t_invoice_item_instruction","ivt_instruction_description")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item_instruction  " +
                    " ADD ivt_instruction_description varchar default ''; " );
        }
        if (!isFieldExist(tranDB,"t_invoice_item_instruction","ivt_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_invoice_item_instruction  " +
                    " ADD ivt_sync varchar default ''; " );
        }


        // Each cls_money_* column is a separate REAL with no default, so a closing row written
        // without one of them stores NULL there rather than 0.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_closing ( " +
                "cls_id INTEGER  PRIMARY KEY ASC, " +
                "cls_batch VARCHAR, " +
                "cls_user_name VARCHAR default '', " +
                "cls_initial_cash REAL, " +
                "cls_money_cents_1 REAL, " +
                "cls_money_cents_5 REAL, " +
                "cls_money_cents_10 REAL, " +
                "cls_money_cents_20 REAL, " +
                "cls_money_cents_50 REAL, " +
                "cls_money_notes_1 REAL, " +
                "cls_money_notes_2 REAL, " +
                "cls_money_notes_5 REAL, " +
                "cls_money_notes_10 REAL, " +
                "cls_money_notes_20 REAL, " +
                "cls_money_notes_50 REAL, " +
                "cls_money_notes_100 REAL, " +
                "cls_money_notes_500 REAL, " +
                "cls_money_notes_1000 REAL, " +
                "cls_closing_cash REAL, " +
                "cls_total_sales REAL, " +
                "cls_total_different REAL, " +
                "cls_total_sales_cash REAL, " +
                "cls_total_sales_non_cash REAL, " +
                "cls_total_cash_transaction REAL , " +
                "cls_forfeit REAL, " +
                "cls_sync VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        if (!isFieldExist(tranDB,"t_closing","cls_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_closing  " +
                    " ADD cls_sync VARCHAR default '' ; " );
        }
        // Added without a default, so closings recorded before the upgrade hold NULL in
        // cls_total_cash_transaction.
        if (!isFieldExist(tranDB,"t_closing","cls_total_cash_transaction")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_closing  " +
                    " ADD cls_total_cash_transaction REAL ; " );
        }
        if (!isFieldExist(tranDB,"t_closing","cls_user_name")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_closing  " +
                    " ADD cls_user_name varchar default ''; " );
        }

        // cpm_batch and cpm_payment_mode have no UNIQUE constraint, so inserting the same pair
        // twice stores two separate rows.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_closing_payment_mode ( " +
                "cpm_id INTEGER  PRIMARY KEY ASC, " +
                "cpm_batch VARCHAR, " +
                "cpm_payment_mode VARCHAR, " +
                "cpm_amount REAL, " +
                "cpm_sync VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        // Payment-mode rows written before this upgrade get '' in cpm_sync.
        if (!isFieldExist(tranDB,"t_closing_payment_mode","cpm_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_closing_payment_mode  " +
                    " ADD cpm_sync VARCHAR default '' ; " );
        }

        // tra_sync has no default here, so unlike most other *_sync columns it is NULL, not '',
        // when an insert omits it. This table also has no upgrade checks, so an older copy keeps
        // its original columns.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_stock_transaction  ( " +
                "tra_id INTEGER  PRIMARY KEY ASC, " +
                "tra_date DATE, " +
                "tra_description VARCHAR, " +
                "tra_user VARCHAR, " +
                "tra_product_id INTEGER, " +
                "tra_product_code VARCHAR, " +
                "tra_balance_before REAL,  " +
                "tra_quantity_plus REAL,  " +
                "tra_quantity_minus REAL,  " +
                "tra_balance_after REAL,  " +
                "tra_status VARCHAR, " +
                "tra_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );

        // csh_sync is the only column of t_cash_transaction with an upgrade check; the other
        // columns have no defaults and are NULL when omitted.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_cash_transaction ( " +
                "csh_id INTEGER  PRIMARY KEY ASC, " +
                "csh_closing_batch VARCHAR, " +
                "csh_reason VARCHAR, " +
                "csh_type VARCHAR, " +
                "csh_amount REAL, " +
                "csh_user_name VARCHAR, " +
                "csh_sync VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");" );
        if (!isFieldExist(tranDB,"t_cash_transaction","csh_sync")){
            // field not existing
            tranDB.execSQL("ALTER TABLE t_cash_transaction  " +
                    " ADD csh_sync VARCHAR default '' ; " );
        }

        // Closing releases the file once the schema work is done; tranDB then refers to a closed
        // database, and later work must open its own connection.
        if (tranDB.isOpen()){
            tranDB.close();
        }
    }


    /**
     * Answers whether tableName currently has a column named fieldName by reading the column names
     * of a select * cursor, so the table must exist or rawQuery throws. The names come from the
     * statement rather than from any row, so an empty table still reports every column.
     */
    public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        boolean isExist = true;
        // tableName is joined into the SQL text rather than bound, so it must be a bare table
        // name; every caller here passes a literal.
        Cursor res = db.rawQuery( "select * from "+tableName+"; ", null );
        // getColumnIndex returns -1 when no result column has that name; any other value is the
        // column's position, which matters here only as proof that the column exists.
        if (res.getColumnIndex(fieldName)==-1){
            isExist = false;
        }else{
            isExist = true;
        }
        // Closing the cursor releases its query; without this, each of the many checks in init_now
        // would leave an open cursor on tranDB.
        res.close();
        return isExist;
    }


}
