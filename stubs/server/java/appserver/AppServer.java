// Stand-in for the app's server, which cannot be had here. It serves under /dzkmapi/ what the app
// calls, and index4.html at its root, computing every answer from the data in stubs/server/data
// and from what each request sends; accounts, sessions and orders live in memory. Two services
// behind it are not rebuilt: an SMS is printed on the output instead of sent (lastSms gives it to
// a test, as a person reads it), and the payment gateway's page always says the order is unpaid.
// Start it on port 8080, the app's default ServerIP, with the command in the README.
package appserver;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppServer extends NanoHTTPD {
    private static final String API = "/dzkmapi/";
    private static final long CODE_LIFETIME = 3 * 60 * 1000;
    private static final Response.IStatus PAYMENT_REQUIRED = new Response.IStatus() {
        @Override
        public String getDescription() {
            return "402 Payment Required";
        }

        @Override
        public int getRequestStatus() {
            return 402;
        }
    };

    private static class User {
        int id;
        String phone;
        String password;
        String memberCode;
        boolean confirmed;
        String code;
        long codeTime;
        long credit;
    }

    private static class Order {
        int id;
        User user;
        long total;
        String date;
        boolean paid;
        String saleOrderId;
        final List<JSONObject> products = new ArrayList<>();
    }

    private final File data;
    // The rows of each list stand in the data files oldest first.
    private final JSONArray products;
    private final JSONArray news;
    private final JSONArray branches;
    private final List<String> memberCodes;
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, String> smsByPhone = new HashMap<>();

    public AppServer(int port, File data) throws Exception {
        super("127.0.0.1", port);
        this.data = data;
        products = new JSONArray(read("products.json"));
        news = new JSONArray(read("news.json"));
        branches = new JSONArray(read("branches.json"));
        memberCodes = Files.readAllLines(new File(data, "members.txt").toPath(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/server/data"));
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("App server stand-in at http://127.0.0.1:" + server.getListeningPort() + API);
    }

    /**
     * The last SMS sent to this phone, or null.
     */
    public synchronized String lastSms(String phone) {
        return smsByPhone.get(phone);
    }

    /**
     * Adds to a user's credit; nothing else does.
     */
    public synchronized void giveCredit(String phone, long amount) {
        user(phone).credit += amount;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            if (uri.equals("/index4.html")) {
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", read("index4.html"));
            }
            if (uri.startsWith("/pay/")) {
                return paymentPage(uri.split("/"));
            }
            Map<String, String> in = params(session);
            Map<String, String> headers = session.getHeaders();
            String endpoint = uri.replace(API, "");
            switch (endpoint) {
                case "UserRegistration":
                    return register(in);
                case "ConfirmVerificationCode":
                    return confirm(in.get("SystemUserID"), headers.get("verifycode"));
                case "ResendVerificationCode":
                    return resend(in.get("SystemUserID"));
                case "UserLogin":
                    return login(in, headers.get("versionnumber"));
                case "RecoveryUserPassword":
                    return recover(in.get("SystemUserName"));
            }
            User user = sessions.get(headers.get("token"));
            if (user == null) {
                return message(Response.Status.FORBIDDEN, "نشست شما به پایان رسیده است، دوباره وارد شوید");
            }
            switch (endpoint) {
                case "GetDataLists":
                    return list(user, in);
                case "GetDataImage":
                    return newsPicture(in.get("id"), in.get("InfoTypeID"));
                case "GetFile":
                    return productFile(in.get("id"));
                case "ProductPurchaseRegistration":
                    return order(user, in.get("ProductIDs"), 1, headers.get("host"));
                case "ProductPurchaseRegistration2":
                    return order(user, in.get("ProductIDs"), 2, headers.get("host"));
                case "PayWithCredit":
                    return payWithCredit(user, in.get("ProductIDs"));
            }
            return message(Response.Status.NOT_FOUND, "آدرس پیدا نشد");
        } catch (Exception ex) {
            return message(Response.Status.INTERNAL_ERROR, ex.toString());
        }
    }

    private Response register(Map<String, String> in) {
        String phone = in.get("SystemUserName");
        String memberCode = in.get("SystemUserMemberCode");
        if (empty(in.get("SystemUserTitle")) || empty(phone) || empty(in.get("SystemUserPassword"))) {
            return message(Response.Status.BAD_REQUEST, "همه اطلاعات را وارد کنید");
        }
        if (user(phone) != null) {
            return message(Response.Status.CONFLICT, "این شماره قبلا ثبت شده است");
        }
        if (memberCode != null && !memberCodes.contains(memberCode)) {
            return message(Response.Status.BAD_REQUEST, "کد عضویت معتبر نیست");
        }
        User user = new User();
        user.id = users.size() + 1;
        user.phone = phone;
        user.password = in.get("SystemUserPassword");
        user.memberCode = memberCode;
        users.add(user);
        sendCode(user);
        Response response = message(Response.Status.OK, "کد تایید به شماره " + phone + " پیامک شد");
        response.addHeader("NewUserID", String.valueOf(user.id));
        return response;
    }

    private Response confirm(String userId, String code) {
        User user = userById(userId);
        if (user == null) {
            return message(Response.Status.NOT_FOUND, "کاربر پیدا نشد");
        }
        if (user.code == null || !user.code.equals(code)) {
            return message(Response.Status.BAD_REQUEST, "کد تایید درست نیست");
        }
        if (System.currentTimeMillis() - user.codeTime > CODE_LIFETIME) {
            return message(Response.Status.BAD_REQUEST, "کد تایید منقضی شده است، کد جدید بگیرید");
        }
        user.confirmed = true;
        user.code = null;
        return message(Response.Status.OK, "شماره شما تایید شد");
    }

    private Response resend(String userId) {
        User user = userById(userId);
        if (user == null) {
            return message(Response.Status.NOT_FOUND, "کاربر پیدا نشد");
        }
        sendCode(user);
        return message(Response.Status.OK, "کد جدید پیامک شد");
    }

    private Response login(Map<String, String> in, String version) {
        if (empty(version)) {
            return message(Response.Status.BAD_REQUEST, "نسخه برنامه را به روز کنید");
        }
        User user = user(in.get("SystemUserName"));
        if (user == null || !user.password.equals(in.get("SystemUserPassword"))) {
            return message(Response.Status.UNAUTHORIZED, "نام کاربری یا رمز عبور درست نیست");
        }
        if (!user.confirmed) {
            return message(Response.Status.UNAUTHORIZED, "شماره شما هنوز تایید نشده است");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        Response response = newFixedLengthResponse(Response.Status.OK, "text/plain; charset=UTF-8", user.memberCode != null ? "عضو" : "عادی");
        response.addHeader("Token", token);
        return response;
    }

    private Response recover(String phone) {
        User user = user(phone);
        if (user == null) {
            return message(Response.Status.NOT_FOUND, "این شماره ثبت نشده است");
        }
        sms(phone, "رمز عبور شما: " + user.password);
        return message(Response.Status.OK, "رمز عبور به شماره شما پیامک شد");
    }

    private Response list(User user, Map<String, String> in) throws Exception {
        JSONArray rows;
        String[] searched;
        switch (String.valueOf(in.get("ListTypeID"))) {
            case "2":
                rows = products;
                searched = new String[]{"ProductName", "ProductCode"};
                break;
            case "3":
                rows = news;
                searched = new String[]{"NewsSubject"};
                break;
            case "4":
                rows = branches;
                searched = new String[]{"BranchName", "CityName"};
                break;
            case "7":
                rows = purchasedProducts(user);
                searched = new String[]{"ProductName", "ProductCode"};
                break;
            case "8":
                rows = purchases(user);
                searched = new String[0];
                break;
            default:
                return message(Response.Status.BAD_REQUEST, "نوع فهرست معتبر نیست");
        }
        String filter = in.get("FilterText");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean match = empty(filter);
            for (String field : searched) {
                match |= !empty(filter) && row.optString(field).contains(filter);
            }
            if (match) {
                found.add(row);
            }
        }
        if ("DESC".equals(in.get("SortDirection"))) {
            Collections.reverse(found);
        }
        int offset = number(in.get("Offset"), 0);
        int limit = number(in.get("Limit"), found.size());
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            page.put(found.get(i));
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", page.toString());
    }

    private JSONArray purchases(User user) throws Exception {
        JSONArray rows = new JSONArray();
        for (Order order : orders) {
            if (order.user == user) {
                rows.put(new JSONObject()
                        .put("IsPayed", order.paid)
                        .put("ProductPurchasePrice", order.total)
                        .put("ProductPurchaseDate", order.date)
                        .put("SaleOrderId", order.paid ? order.saleOrderId : JSONObject.NULL));
            }
        }
        return rows;
    }

    /**
     * The products of the user's paid orders, each once where it was last bought, oldest first,
     * with the id that GetFile takes.
     */
    private JSONArray purchasedProducts(User user) throws Exception {
        Map<Object, JSONObject> bought = new LinkedHashMap<>();
        for (Order order : orders) {
            if (order.user == user && order.paid) {
                for (JSONObject product : order.products) {
                    bought.remove(product.get("ProductID"));
                    bought.put(product.get("ProductID"), new JSONObject(product.toString()).put("ProductFileID", product.get("ProductID")));
                }
            }
        }
        return new JSONArray(bought.values());
    }

    private Response newsPicture(String id, String infoType) throws Exception {
        JSONObject item = row(news, "NewsID", id);
        if (item == null || !"3".equals(infoType)) {
            return message(Response.Status.NOT_FOUND, "تصویر پیدا نشد");
        }
        byte[] picture = Files.readAllBytes(new File(data, "news/" + id + ".png").toPath());
        return newFixedLengthResponse(Response.Status.OK, "text/plain", Base64.getEncoder().encodeToString(picture));
    }

    private Response productFile(String id) throws Exception {
        JSONObject product = row(products, "ProductID", id);
        if (product == null) {
            return message(Response.Status.NOT_FOUND, "فایل پیدا نشد");
        }
        boolean audio = product.getInt("ProductFileTypeID") == 1;
        File file = new File(data, "files/" + id + (audio ? ".mp3" : ".pdf"));
        return newFixedLengthResponse(Response.Status.OK, audio ? "audio/mpeg" : "application/pdf", new FileInputStream(file), file.length());
    }

    /**
     * Records an unpaid order and points the app at the gateway's page for it.
     */
    private Response order(User user, String productIds, int gateway, String host) throws Exception {
        Order order = newOrder(user, productIds);
        if (order == null) {
            return message(Response.Status.BAD_REQUEST, "محصولات سفارش معتبر نیستند");
        }
        orders.add(order);
        Response response = message(Response.Status.OK, "سفارش " + order.id + " ثبت شد");
        response.addHeader("PayAdr", "http://" + host + "/pay/" + gateway + "/" + order.id);
        return response;
    }

    private Response payWithCredit(User user, String productIds) throws Exception {
        Order order = newOrder(user, productIds);
        if (order == null) {
            return message(Response.Status.BAD_REQUEST, "محصولات سفارش معتبر نیستند");
        }
        if (user.credit < order.total) {
            return newFixedLengthResponse(PAYMENT_REQUIRED, "text/plain; charset=UTF-8", "اعتبار شما کافی نیست، سفارش پرداخت نشد");
        }
        user.credit -= order.total;
        order.paid = true;
        order.saleOrderId = String.valueOf(700000 + order.id);
        orders.add(order);
        return message(Response.Status.OK, "سفارش " + order.id + " از اعتبار شما پرداخت شد");
    }

    private Order newOrder(User user, String productIds) throws Exception {
        if (empty(productIds)) {
            return null;
        }
        Order order = new Order();
        for (String id : productIds.split(",")) {
            JSONObject product = row(products, "ProductID", id.trim());
            if (product == null) {
                return null;
            }
            order.total += product.getLong("ProductPrice");
            order.products.add(product);
        }
        order.id = orders.size() + 1;
        order.user = user;
        order.date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
        return order;
    }

    /**
     * The gateway's page (/pay/gateway/order). The gateway is not rebuilt: no order is paid here.
     */
    private Response paymentPage(String[] path) {
        Order order = path.length == 4 ? orderById(path[3]) : null;
        if (order == null) {
            return message(Response.Status.NOT_FOUND, "سفارش پیدا نشد");
        }
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
                "<html dir=\"rtl\"><body><p>درگاه " + path[2] + "، سفارش " + order.id + "، مبلغ " + order.total
                        + " ریال: پرداخت نشد.</p></body></html>");
    }

    private void sendCode(User user) {
        user.code = String.format("%05d", random.nextInt(100000));
        user.codeTime = System.currentTimeMillis();
        sms(user.phone, "کد تایید شما: " + user.code);
    }

    private void sms(String phone, String text) {
        // Only the newest text per phone is kept and printed: a later code or password message
        // replaces the earlier one that lastSms returns, where the real server passes each text on
        // to be sent.
        smsByPhone.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    private User user(String phone) {
        for (User user : users) {
            if (user.phone.equals(phone)) {
                return user;
            }
        }
        return null;
    }

    private User userById(String id) {
        int index = number(id, 0) - 1;
        return index >= 0 && index < users.size() ? users.get(index) : null;
    }

    private Order orderById(String id) {
        int index = number(id, 0) - 1;
        return index >= 0 && index < orders.size() ? orders.get(index) : null;
    }

    private static JSONObject row(JSONArray rows, String field, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (String.valueOf(rows.getJSONObject(i).get(field)).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Form fields of a POST (the app sends them as UTF-8 without naming a charset) or the query.
     */
    @SuppressWarnings("deprecation")
    private static Map<String, String> params(IHTTPSession session) throws IOException, ResponseException {
        if (session.getMethod() == Method.POST) {
            String type = session.getHeaders().get("content-type");
            if (type != null && !type.contains("charset")) {
                session.getHeaders().put("content-type", type + "; charset=UTF-8");
            }
            session.parseBody(new HashMap<String, String>());
        }
        return session.getParms();
    }

    private static Response message(Response.IStatus status, String text) {
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", "{\"SystemMessage\":" + JSONObject.quote(text) + "}");
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return otherwise;
        }
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }
}
