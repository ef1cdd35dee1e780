/*
 * Runs an in-memory HTTP server on the loopback. Construction only binds the port and routes every
 * path to handle, and start must be called before anything is served. handle records each request
 * and picks a reply by path under the object's lock. Setting uploads land in the accounts map,
 * keyed by account, table and the table's key fields; sales rows are keyed by device_id/id. Mails
 * and support files go to their own lists. The public getters take the same lock and return
 * copies, so they can be read while the server runs.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's cloud server (the licence server, the sync server, the report mail
 * service and the support upload) on this machine's loopback. JDK only:
 *
 *     java stubs/cloud-server/cloudserver/CloudServer.java [--port 8765] [--user U --password P] [--dir D]
 *
 * - register.php: the licence server. It notes who registered and always answers BLOCKED.
 * - sync/login.php and every sync/*.php upload check the account (u, and p = the md5 of the
 *   password). Uploads of the setting tables are kept per account, table and code, and
 *   sync/everything.php serves them back with every field the app reads; the *_matrix_clear
 *   calls empty an assignment table and deletion.php removes the record it names. Sales uploads
 *   are kept per table, device and id.
 * - sendmail/sendmail.php keeps each mail (t subject, r recipient, c content) instead of sending.
 * - app_support/upload_db.php takes a multipart/form-data post and keeps its fields and file.
 * Every parameter is read from the query string, for GET and POST alike. With --dir, mails and
 * uploaded files are also written there.
 */
public class CloudServer {

    // Each setting table: the path it is uploaded to, its tag in everything.php, the fields of
    // its key, and every field the app reads back (the upload sends the others too; a field
    // never uploaded comes back empty).
    static final String[][] TABLES = {
        {"product", "product", "code", "code,name,barcode,menu_group_code,category_code,description,uom,price,price_2,price_3,price_4,price_5,cost,gst_code,gst_mode,inventory_tracking,balance,supplier,category_1,category_2,category_3,status,button_color,created_date,modified_date"},
        {"addon", "addon", "code", "code,name,uom,price,price_2,price_3,price_4,price_5,cost,gst_code,balance,status,created_date,modified_date"},
        {"addon_matrix", "addon_matrix", "addon_code,product_code", "addon_code,product_code,created_date,modified_date"},
        {"flavor", "flavor", "code", "code,name,uom,price,price_2,price_3,price_4,price_5,cost,gst_code,balance,status,created_date,modified_date"},
        {"flavor_matrix", "flavor_matrix", "flavor_code,product_code", "flavor_code,product_code,created_date,modified_date"},
        {"drink", "drink", "code", "code,name,uom,price,price_2,price_3,price_4,price_5,cost,gst_code,balance,status,created_date,modified_date"},
        {"drink_matrix", "drink_matrix", "drink_code,product_code", "drink_code,product_code,created_date,modified_date"},
        {"instruction", "instruction", "code", "code,name,uom,price,price_2,price_3,price_4,price_5,cost,gst_code,balance,status,created_date,modified_date"},
        {"instruction_matrix", "instruction_matrix", "instruction_code,product_code", "instruction_code,product_code,created_date,modified_date"},
        {"menu_group", "menu_group", "code", "code,name,status,created_date,modified_date"},
        {"category", "category", "code", "code,name,menu_group_code,sorting,item_sorting,status,button_color,created_date,modified_date"},
        {"customer", "customer", "code", "code,name,gst_no,discount_percentage,address_billing,address_delivery,status,created_date,modified_date"},
        {"gst", "gst", "code", "code,name,percentage,created_date,modified_date"},
        {"payment_mode", "payment", "code", "code,name,created_date,modified_date"},
        {"voucher", "voucher", "code", "code,name,amount,info_capture,created_date,modified_date"},
        {"discount", "discount_setting", "code", "code,name,percentage,created_date,modified_date"},
        {"user", "user_setting", "name", "name,full_name,pswd,group,today_sales,daily_sales,monthly_sales,gst_document,product_analysis,order_history,sales_transaction,closing_transaction,stock_balance,stock_count,stock_transaction,order_ordering,order_inventory,created_date,modified_date"},
    };

    // The sales tables: the path and the field that identifies a row of one device.
    static final String[][] SALES = {
        {"invoice_header", "ivh_id"}, {"invoice_item", "ivi_id"}, {"invoice_item_addon", "ivd_id"},
        {"invoice_item_instruction", "ivt_id"}, {"invoice_payment", "ivp_id"}, {"order_header", "orh_id"},
        {"void_item", "crt_id"}, {"cash_transaction", "csh_id"}, {"closing", "cls_id"},
        {"closing_payment_mode", "cpm_id"},
    };

    // deletion.php: the module the app names, and the table it deletes from.
    static final String[][] MODULES = {
        {"PRODUCT", "product"}, {"ADDON", "addon"}, {"FLAVOR", "flavor"}, {"DRINK", "drink"},
        {"INSTRUCTION", "instruction"}, {"MENUGROUP", "menu_group"}, {"CATEGORY", "category"},
        {"CUSTOMER", "customer"}, {"GST", "gst"}, {"PAYMENT_MODE", "payment_mode"},
        {"VOUCHER", "voucher"}, {"DISCOUNT", "discount"},
    };

    /** A file received by upload_db.php, with the form's text fields. */
    public static final class Upload {
        public final Map<String, String> fields;
        public final String file_name;
        public final byte[] bytes;

        Upload(Map<String, String> fields, String file_name, byte[] bytes) {
            this.fields = fields;
            this.file_name = file_name;
            this.bytes = bytes;
        }
    }

    private final HttpServer server;
    private final String user;
    private final String password_md5;
    private final Path dir;
    // main() logs each request on the console; the tests read requests() instead.
    boolean log = false;

    // account -> table -> key -> fields
    private final Map<String, Map<String, Map<String, Map<String, String>>>> accounts = new LinkedHashMap<>();
    private final List<String[]> requests = new ArrayList<>();
    private final List<Map<String, String>> mails = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();

    public CloudServer(int port, String user, String password, Path dir) throws IOException {
        this.user = user;
        this.password_md5 = md5(password);
        this.dir = dir;
        // The report mails come in the query string: let request lines run to several MB
        // (the JDK's default limit is 380 KB).
        if (System.getProperty("sun.net.httpserver.maxReqHeaderSize") == null) {
            System.setProperty("sun.net.httpserver.maxReqHeaderSize", String.valueOf(16 << 20));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The query parameters of each request to a path such as "sync/login.php", in order. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (String[] request : requests) {
            if (request[0].equals(path)) {
                found.add(parse(request[1]));
            }
        }
        return found;
    }

    /** The paths requested, in order. */
    public synchronized List<String> paths() {
        List<String> found = new ArrayList<>();
        for (String[] request : requests) {
            found.add(request[0]);
        }
        return found;
    }

    /** The records of a table (its upload name, e.g. "product" or "invoice_header") of an account. */
    public synchronized List<Map<String, String>> records(String account, String table) {
        return new ArrayList<>(table(account, table).values());
    }

    public synchronized List<Map<String, String>> mails() {
        return new ArrayList<>(mails);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> q = parse(query);
        String reply;
        synchronized (this) {
            requests.add(new String[]{path, query});
            if (log) {
                System.out.println(exchange.getRequestMethod() + " /" + path + " " + q.keySet());
            }
            if (path.equals("register.php")) {
                reply = "<r><register><license>BLOCKED</license><message>Licence blocked</message></register></r>";
            } else if (path.equals("sync/login.php")) {
                reply = result("login", account(q) ? "SUCCESS" : "FAIL", account(q) ? "Welcome " + q.get("u") : "Wrong user name or password");
            } else if (path.equals("sync/everything.php")) {
                reply = account(q) ? everything(q.get("u")) : "<everything></everything>";
            } else if (path.startsWith("sync/") && path.endsWith(".php")) {
                reply = upload(path.substring(5, path.length() - 4), q);
            } else if (path.equals("sendmail/sendmail.php")) {
                reply = mail(q);
            } else if (path.equals("app_support/upload_db.php")) {
                reply = support(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                reply = null;
            }
        }
        byte[] out = reply == null ? "Not found".getBytes(StandardCharsets.UTF_8) : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("upload_db.php") ? "text/plain; charset=utf-8" : "text/xml; charset=utf-8");
        // One request a connection: no client keeps a connection to a server that has stopped.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private boolean account(Map<String, String> q) {
        return user.equals(q.get("u")) && password_md5.equals(q.get("p"));
    }

    private String upload(String name, Map<String, String> q) {
        if (!account(q)) {
            return result("upload", "FAIL", "Wrong user name or password");
        }
        String account = q.get("u");
        if (name.endsWith("_matrix_clear") && "clear".equals(q.get("action"))) {
            table(account, name.replace("_clear", "")).clear();
            return result("upload", "SUCCESS", "Cleared");
        }
        if (name.equals("deletion")) {
            for (String[] module : MODULES) {
                if (module[0].equals(q.get("module"))) {
                    table(account, module[1]).remove(q.get("code1"));
                }
            }
            return result("upload", "SUCCESS", "Deleted");
        }
        for (String[] t : TABLES) {
            if (t[0].equals(name)) {
                Map<String, String> record = new LinkedHashMap<>();
                for (String field : t[3].split(",")) {
                    record.put(field, q.getOrDefault(field, ""));
                }
                if (name.equals("user")) {
                    record.put("stock_balance", q.getOrDefault("inventory_balance", ""));
                }
                table(account, name).put(key(record, t[2]), record);
                return result("upload", "SUCCESS", "Saved");
            }
        }
        for (String[] t : SALES) {
            if (t[0].equals(name)) {
                Map<String, String> record = new LinkedHashMap<>(q);
                record.remove("u");
                record.remove("p");
                record.remove("d");
                table(account, name).put(record.get("device_id") + "/" + record.get(t[1]), record);
                return result("upload", "SUCCESS", "Saved");
            }
        }
        return result("upload", "FAIL", "Unknown table " + name);
    }

    private String everything(String account) {
        StringBuilder xml = new StringBuilder("<everything>");
        for (String[] t : TABLES) {
            for (Map<String, String> record : table(account, t[0]).values()) {
                xml.append('<').append(t[1]).append('>');
                for (Map.Entry<String, String> field : record.entrySet()) {
                    xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue())).append("</").append(field.getKey()).append('>');
                }
                xml.append("</").append(t[1]).append('>');
            }
        }
        return xml.append("</everything>").toString();
    }

    private String mail(Map<String, String> q) throws IOException {
        if (!account(q)) {
            return result("email", "FAIL", "Wrong user name or password");
        }
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("t", q.getOrDefault("t", ""));
        mail.put("r", q.getOrDefault("r", ""));
        mail.put("c", q.getOrDefault("c", ""));
        mails.add(mail);
        if (dir != null) {
            Files.writeString(dir.resolve("mail-" + mails.size() + ".html"),
                    "<p>To: " + mail.get("r") + "<br>Subject: " + mail.get("t") + "</p>\n" + mail.get("c") + "\n");
        }
        return result("email", "SUCCESS", "Email sent to " + mail.get("r"));
    }

    private String support(String content_type, byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String file_name = null;
        byte[] bytes = null;
        int at = content_type == null ? -1 : content_type.indexOf("boundary=");
        if (at < 0) {
            return "No file received";
        }
        byte[] boundary = ("--" + content_type.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int head = start + boundary.length + 2;
            int next = indexOf(body, boundary, head);
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            String headers = new String(body, head, blank - head, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, blank + 4, next - 2);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (filename != null) {
                file_name = filename;
                bytes = value;
            } else if (name != null) {
                fields.put(name, new String(value, StandardCharsets.UTF_8));
            }
            start = next;
        }
        if (bytes == null) {
            return "No file received";
        }
        uploads.add(new Upload(Collections.unmodifiableMap(fields), file_name, bytes));
        if (dir != null) {
            Files.write(dir.resolve(uploads.size() + "-" + Paths.get(file_name).getFileName()), bytes);
        }
        return "Received " + fields.getOrDefault("file_name", file_name) + " (" + bytes.length + " bytes) from " + fields.getOrDefault("device_id", "");
    }

    private Map<String, Map<String, String>> table(String account, String table) {
        return accounts.computeIfAbsent(account, a -> new LinkedHashMap<>()).computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    private static String key(Map<String, String> record, String fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields.split(",")) {
            key.append(key.length() > 0 ? "/" : "").append(record.get(field));
        }
        return key.toString();
    }

    private static String result(String tag, String status, String message) {
        return "<r><" + tag + "><status>" + status + "</status><message>" + escape(message) + "</message></" + tag + "></r>";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        String user = "demo";
        String password = "demo";
        Path dir = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--user": user = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--dir": dir = Files.createDirectories(Paths.get(args[i + 1])); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        CloudServer server = new CloudServer(port, user, password, dir);
        server.log = true;
        server.start();
        System.out.println("cloud server on http://127.0.0.1:" + port + " for user " + user);
    }
}
