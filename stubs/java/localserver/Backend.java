/*
 * Answers the app's service calls from in-memory state. The constructor loads the JSON files and
 * packs each book's zip, its cover and its chapter zips into a path-to-bytes map. service()
 * resolves student_uuid to an account and then dispatches the call by name, while fileServer()
 * handles the verify-then-upload and download of objects. Service names outside SERVICES, other
 * than obtainAppConfigUrl, give null, as do unknown file paths. Some flows need their calls in
 * order: getRegisterSms issues the code that a phone appRegister consumes, and a password reset
 * runs getForgetpwdSendVerify, then getForgetpwdCheckcode (which stores a reset token), then
 * getForgetpwdUpdatePwd.
 */
package localserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import localserver.LocalServer.Reply;
import localserver.LocalServer.Request;

/**
 * Part of the local stand-in for the app's backend (see LocalServer): the services themselves and
 * the in-memory state they work on, seeded from the data files in stubs/data (accounts, books with
 * their chapters, classes, integral rules, messages, coupons, server version) at each start.
 */
public class Backend {

    /** Every service name the app calls; obtainAppConfigUrl maps each to this server. */
    static final List<String> SERVICES = Arrays.asList("login", "appRegister", "getRegisterSms",
            "getForgetpwdSendVerify", "getForgetpwdCheckcode", "getForgetpwdUpdatePwd", "getUserInfo",
            "updateUser", "uploadPhoto", "getJudicialbookOfAll", "getproductprice",
            "getJudicialbookOfChapters", "submitExerciseLogData", "enterMobileLog", "findUnreadMsgList",
            "updateMarkRead", "deleteMsg", "getClassMessageByCode", "studentChangeClass",
            "mobileGetIntegralRule", "mobileGetUserIntegral", "mobileExchangeIntegral",
            "getUserCurrentbalance", "getMyCouponsUrl", "getMyTransactionUrl", "getMobileCreateOrderUrl",
            "getMobilePayOrderUrl", "getClientRechargeUrl", "checkAppVersion", "getCurrentDateStringForMobile");

    private static final String SMS_SENT = "SEND_SMS_VERIFICATION_VODE_SUCCESS";
    private static final String PHONE_REPEAT = "USER_MOBILE_PHONE_NUMBER_REPEAT";
    private static final String NO_USER = "用户不存在";
    private static final String NO_CLASS = "邀请码对应的班级不存在";

    /** A student account as the sign-in stand-in keeps it. */
    public static final class Account {
        public final int id;
        public final String uuid;
        String phone;
        String email;
        String password;
        String realName;
        String token = "";
        String clientId = "";
        int schoolId;
        String schoolName = "";
        int classId;
        String className = "";
        String tel = "";
        String idCard = "";
        String dob = "";
        String sex = "";
        String qq = "";
        String gradeId = "";
        String photoUrl = "";
        int integral;
        /**
         * Balance in yuan. No service of this server ever raises it (no payment is taken), so a
         * purchase is refused; only test code may set it.
         */
        public double balance;
        /** Bought books: book_id to end_time. */
        final Map<String, String> bought = new LinkedHashMap<String, String>();
        final List<JSONObject> messages = new ArrayList<JSONObject>();
        final List<JSONObject> transactions = new ArrayList<JSONObject>();
        /** Coupons in the fields the app's Coupon reads, times in ms, plus the product ids they apply to. */
        final List<JSONObject> coupons = new ArrayList<JSONObject>();

        Account(int id, String phone, String email, String password, String realName) {
            this.id = id;
            this.uuid = UUID.randomUUID().toString();
            this.phone = phone;
            this.email = email;
            this.password = password;
            this.realName = realName;
        }
    }

    private final String baseUrl;
    private final Random random = new Random();
    /** The newest app version code, seeded from server.json; test code may raise it. */
    public int latestVersion;
    private final JSONObject server;
    private final JSONArray books;
    private final JSONArray rules;
    private final JSONArray seedMessages;
    private final Map<String, JSONObject> classes = new HashMap<String, JSONObject>();
    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> resetTokens = new HashMap<String, String>();
    private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, JSONObject> pendingUploads = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> objects = new LinkedHashMap<String, JSONObject>();
    private final List<Map<String, String>> exerciseLogs = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> statistics = new ArrayList<Map<String, String>>();
    private final List<JSONObject> exchangedPoints = new ArrayList<JSONObject>();
    private int nextId = 1001;

    Backend(File dataDir, String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        server = readJson(dataDir, "server.json", JSONObject.class);
        latestVersion = server.getIntValue("latestVersion");
        files.put("upgrade/" + server.getString("file"),
                Files.readAllBytes(new File(dataDir, server.getString("file")).toPath()));
        books = readJson(dataDir, "books.json", JSONArray.class);
        rules = readJson(dataDir, "integral_rules.json", JSONArray.class);
        seedMessages = readJson(dataDir, "messages.json", JSONArray.class);
        for (Object item : readJson(dataDir, "classes.json", JSONArray.class)) {
            JSONObject schoolClass = (JSONObject) item;
            classes.put(schoolClass.getString("invitationCode"), schoolClass);
        }
        for (Object item : readJson(dataDir, "accounts.json", JSONArray.class)) {
            JSONObject seed = (JSONObject) item;
            addAccount(seed.getString("phone"), seed.getString("email"), seed.getString("password"),
                    seed.getString("realname"));
        }
        for (Object item : readJson(dataDir, "coupons.json", JSONArray.class)) {
            JSONObject coupon = new JSONObject(true);
            coupon.putAll((JSONObject) item);
            for (String time : new String[] {"validtime", "invalidtime", "usetime"}) {
                coupon.put(time, parseTime(coupon.getString(time)));
            }
            account((String) coupon.remove("phone")).coupons.add(coupon);
        }
        File content = new File(dataDir, "content");
        for (Object item : books) {
            JSONObject book = (JSONObject) item;
            String bookId = book.getString("book_id");
            files.put("book/" + bookId + ".zip", ContentPacker.bookZip(content, bookId));
            files.put("cover/" + bookId + ".png", ContentPacker.coverPng(bookId));
            for (Object chapter : book.getJSONArray("chapters")) {
                String chapterId = ((JSONObject) chapter).getString("chapter_id");
                files.put("chapter/" + chapterId + ".zip", ContentPacker.chapterZip(content, chapterId));
            }
        }
    }

    private static <T> T readJson(File dataDir, String name, Class<T> type) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return type.cast(JSON.parse(text, Feature.OrderedField));
    }

    String baseUrl() {
        return baseUrl;
    }

    // ---- accessors for tests ----

    /** The account whose phone or e-mail is the given user name, or null. */
    public synchronized Account account(String userName) {
        for (Account account : accounts) {
            if (userName.equals(account.phone) || userName.equals(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** The verification code last issued for a phone (also printed on the console), or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Parameters of every submitExerciseLogData received. */
    public synchronized List<Map<String, String>> exerciseLogs() {
        return new ArrayList<Map<String, String>>(exerciseLogs);
    }

    /** Parameters of every enterMobileLog received. */
    public synchronized List<Map<String, String>> statistics() {
        return new ArrayList<Map<String, String>>(statistics);
    }

    /** Every integral log entry accepted by mobileExchangeIntegral. */
    public synchronized List<JSONObject> exchangedPoints() {
        return new ArrayList<JSONObject>(exchangedPoints);
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    // ---- services ----

    synchronized Reply service(String name, Request r) {
        if ("obtainAppConfigUrl".equals(name)) {
            JSONArray list = new JSONArray();
            for (String service : SERVICES) {
                JSONObject entry = new JSONObject(true);
                entry.put("serviceName", service);
                entry.put("serviceUrl", baseUrl + "/" + service);
                list.add(entry);
            }
            return Reply.json(envelope(0, "").fluentPut("list", list));
        }
        if (!SERVICES.contains(name)) {
            return null;
        }
        Account student = byUuid(r.get("student_uuid"));
        switch (name) {
            case "login": return login(r);
            case "appRegister": return register(r);
            case "getRegisterSms": return registerSms(r);
            case "getForgetpwdSendVerify": return resetSendVerify(r);
            case "getForgetpwdCheckcode": return resetCheckCode(r);
            case "getForgetpwdUpdatePwd": return resetUpdatePassword(r);
            case "getUserInfo": return userInfo(student);
            case "updateUser": return updateUser(student, r);
            case "uploadPhoto": return uploadPhoto(student, r);
            case "getJudicialbookOfAll": return books(student);
            case "getproductprice": return productPrice(r);
            case "getJudicialbookOfChapters": return chapters(r.get("bookId"));
            case "submitExerciseLogData": return exerciseLog(student, r);
            case "enterMobileLog":
                statistics.add(new LinkedHashMap<String, String>(r.params));
                return Reply.json(envelope(0, ""));
            case "findUnreadMsgList": return unreadMessages(student);
            case "updateMarkRead": return markRead(student, r);
            case "deleteMsg": return deleteMessages(student, r);
            case "getClassMessageByCode": return findClass(r);
            case "studentChangeClass": return changeClass(student, r);
            case "mobileGetIntegralRule":
                return Reply.json(envelope(0, "").fluentPut("result",
                        result(0, "").fluentPut("integralRuleList", rules)));
            case "mobileGetUserIntegral":
                return Reply.json(student == null ? envelope(-3, NO_USER) : envelope(0, "").fluentPut("result",
                        result(0, "").fluentPut("integration", String.valueOf(student.integral))));
            case "mobileExchangeIntegral": return exchangeIntegral(student, r);
            case "getUserCurrentbalance":
                return Reply.json(student == null ? envelope(-3, NO_USER) : envelope(0, "").fluentPut("result",
                        result(0, "").fluentPut("currentbalance", String.format("%.2f", student.balance))));
            case "getMyCouponsUrl":
                return Reply.json(student == null ? envelope(-3, NO_USER) : envelope(0, "").fluentPut("list", coupons(student, null)));
            case "getMyTransactionUrl": return transactions(student, r);
            case "getMobileCreateOrderUrl": return createOrder(student, r);
            case "getMobilePayOrderUrl": return payOrder(student, r);
            case "getClientRechargeUrl": return rechargePage(r);
            case "checkAppVersion": return checkVersion(r);
            default: // getCurrentDateStringForMobile
                return Reply.json(JSON.toJSONString(now()));
        }
    }

    private Reply login(Request r) {
        Account account = account(r.get("username"));
        if (account == null || !account.password.equals(r.get("password"))) {
            return Reply.json(envelope(1, "用户名或密码错误"));
        }
        account.token = randomHex();
        account.clientId = r.get("clientid");
        JSONObject student = new JSONObject(true);
        student.put("studentUuid", account.uuid);
        student.put("studentId", account.id);
        student.put("studentName", account.realName);
        student.put("accessToken", account.token);
        student.put("userType", 0);
        student.put("schoolId", account.schoolId);
        student.put("schoolName", account.schoolName);
        student.put("classId", account.classId);
        student.put("className", account.className);
        student.put("gradeId", parseLong(account.gradeId));
        return Reply.json(envelope(0, "").fluentPut("student", student));
    }

    private Reply register(Request r) {
        String name = r.get("email_phone");
        boolean byPhone = "2".equals(r.get("type"));
        if (name.isEmpty() || r.get("password").isEmpty()) {
            return Reply.json(envelope(1, "账号和密码不能为空"));
        }
        if (account(name) != null) {
            return Reply.json(envelope(2, "该账号已注册"));
        }
        if (byPhone) {
            String code = smsCodes.get(name);
            if (code == null || !code.equals(r.get("smsVerificationVode"))) {
                return Reply.json(envelope(3, "验证码错误"));
            }
            smsCodes.remove(name);
        } else if (!name.contains("@")) {
            return Reply.json(envelope(1, "邮箱格式不正确"));
        }
        String realName = r.get("realname");
        try {
            // the app URL-encodes the real name before the form encoding
            realName = URLDecoder.decode(realName, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            LocalServer.log("realname left as sent: " + e.getMessage());
        }
        Account account = addAccount(byPhone ? name : "", byPhone ? "" : name, r.get("password"), realName);
        JSONObject schoolClass = classes.get(r.get("invitationCode"));
        if (schoolClass != null) {
            joinClass(account, schoolClass);
        }
        LocalServer.log("registered " + name + " as student " + account.id);
        return Reply.json(envelope(0, "注册成功"));
    }

    private Reply registerSms(Request r) {
        String phone = r.get("email_phone");
        if (account(phone) != null) {
            return Reply.json(envelope(1, PHONE_REPEAT));
        }
        if (!phone.matches("1\\d{10}")) {
            return Reply.json(envelope(2, "手机号格式不正确"));
        }
        issueCode(phone);
        return Reply.json(envelope(0, SMS_SENT));
    }

    private Reply resetSendVerify(Request r) {
        if ("2".equals(r.get("type"))) {
            String phone = r.get("phone");
            if (phone.isEmpty() || account(phone) == null) {
                return Reply.json(envelope(1, "该手机号未注册"));
            }
            issueCode(phone);
            return Reply.json(envelope(0, "验证码已发送"));
        }
        String email = r.get("email");
        if (email.isEmpty() || account(email) == null) {
            return Reply.json(envelope(1, "该邮箱未注册"));
        }
        LocalServer.log("(no mail can be sent) password reset link for " + email);
        return Reply.json(envelope(0, "重置密码的链接已发送到邮箱"));
    }

    private Reply resetCheckCode(Request r) {
        String phone = r.get("phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(r.get("code"))) {
            return Reply.json(envelope(1, "验证码错误"));
        }
        smsCodes.remove(phone);
        String token = randomHex();
        resetTokens.put(phone, token);
        return Reply.json(envelope(0, "").fluentPut("result", result(0, "").fluentPut("accessToken", token)));
    }

    private Reply resetUpdatePassword(Request r) {
        String phone = r.get("phone");
        Account account = account(phone);
        if (account == null || !resetTokens.containsKey(phone)) {
            return Reply.json(envelope(1, "请先验证手机验证码"));
        }
        String password = r.get("password");
        if (password.isEmpty()) {
            return Reply.json(envelope(2, "密码不能为空"));
        }
        if (!password.equals(r.get("passwordAgent"))) {
            return Reply.json(envelope(3, "两次输入的密码不一致"));
        }
        account.password = password;
        resetTokens.remove(phone);
        return Reply.json(envelope(0, "密码修改成功"));
    }

    private Reply userInfo(Account student) {
        if (student == null) {
            return Reply.json(envelope(-3, NO_USER));
        }
        JSONObject user = new JSONObject(true);
        user.put("student_uuid", student.uuid);
        user.put("photoUrl", student.photoUrl);
        user.put("fullName", student.realName);
        user.put("email", student.email);
        user.put("tel", student.tel);
        user.put("phone", student.phone);
        user.put("idCard", student.idCard);
        user.put("dob", student.dob);
        user.put("sex", student.sex);
        user.put("qq", student.qq);
        user.put("gradeId", student.gradeId);
        return Reply.json(envelope(0, "").fluentPut("user", user));
    }

    private Reply updateUser(Account student, Request r) {
        if (student == null) {
            return Reply.json(plainResult(-3, NO_USER));
        }
        for (String key : new String[] {"phone", "email"}) {
            Account other = r.params.containsKey(key) ? account(r.get(key)) : null;
            if (other != null && other != student) {
                return Reply.json(plainResult(2, "手机号或邮箱已被其他账号使用"));
            }
        }
        Map<String, String> p = r.params;
        if (p.containsKey("fullName")) student.realName = r.get("fullName");
        if (p.containsKey("email")) student.email = r.get("email");
        if (p.containsKey("tel")) student.tel = r.get("tel");
        if (p.containsKey("phone")) student.phone = r.get("phone");
        if (p.containsKey("idCard")) student.idCard = r.get("idCard");
        if (p.containsKey("dob")) student.dob = r.get("dob");
        if (p.containsKey("sex")) student.sex = r.get("sex");
        if (p.containsKey("qq")) student.qq = r.get("qq");
        if (p.containsKey("gradeId")) student.gradeId = r.get("gradeId");
        return Reply.json(plainResult(0, "修改成功"));
    }

    private Reply uploadPhoto(Account student, Request r) {
        if (student == null) {
            return Reply.json(plainResult(-3, NO_USER));
        }
        byte[] photo = r.files.get("uploadfile");
        if (photo == null || photo.length == 0) {
            return Reply.json(plainResult(1, "未收到头像文件"));
        }
        // a new name per upload, so an image cache keyed by URL shows the new photo
        String path = "photo/" + student.id + "-" + (nextId++) + ".jpg";
        files.put(path, photo);
        student.photoUrl = baseUrl + "/files/" + path;
        return Reply.json(plainResult(0, "上传成功"));
    }

    private Reply books(Account student) {
        JSONArray list = new JSONArray();
        for (Object item : books) {
            JSONObject source = (JSONObject) item;
            String bookId = source.getString("book_id");
            // book_id first: the app hashes the purchase flag with the id as it sets it
            JSONObject book = new JSONObject(true);
            book.put("book_id", bookId);
            for (Map.Entry<String, Object> field : source.entrySet()) {
                if (!"chapters".equals(field.getKey())) {
                    book.put(field.getKey(), field.getValue());
                }
            }
            String endTime = student == null ? null : student.bought.get(bookId);
            book.put("flag", endTime == null ? 3 : 1);
            book.put("end_time", endTime == null ? "" : endTime);
            book.put("zipfile_url", baseUrl + "/files/book/" + bookId + ".zip");
            book.put("img_url", baseUrl + "/files/cover/" + bookId + ".png");
            list.add(book);
        }
        return Reply.json(list);
    }

    private Reply productPrice(Request r) {
        JSONArray prices = new JSONArray();
        for (String id : r.get("productId").split(",")) {
            JSONObject book = bookByProduct(id.trim());
            if (book != null) {
                JSONObject price = new JSONObject(true);
                price.put("productId", book.getIntValue("product_id"));
                price.put("price", book.getDoubleValue("price"));
                prices.add(price);
            }
        }
        return Reply.json(envelope(0, "").fluentPut("result", result(0, "").fluentPut("priceList", prices)));
    }

    private Reply chapters(String bookId) {
        JSONArray list = new JSONArray();
        JSONObject book = bookById(bookId);
        if (book != null) {
            for (Object item : book.getJSONArray("chapters")) {
                JSONObject source = (JSONObject) item;
                String chapterId = source.getString("chapter_id");
                // chapter_id first: the app hashes is_free with the id as it sets it
                JSONObject chapter = new JSONObject(true);
                chapter.put("chapter_id", chapterId);
                chapter.put("book_id", bookId);
                chapter.putAll(source);
                chapter.put("file_url", baseUrl + "/files/chapter/" + chapterId + ".zip");
                list.add(chapter);
            }
        }
        return Reply.json(list);
    }

    private Reply exerciseLog(Account student, Request r) {
        if (student == null) {
            return Reply.json(envelope(-3, NO_USER));
        }
        if (r.get("question_id").isEmpty() || r.get("paper_id").isEmpty()) {
            return Reply.json(envelope(-2, "缺少参数"));
        }
        exerciseLogs.add(new LinkedHashMap<String, String>(r.params));
        return Reply.json(envelope(0, ""));
    }

    private Reply unreadMessages(Account student) {
        JSONObject msgList = new JSONObject(true);
        JSONArray unread = new JSONArray();
        if (student != null) {
            for (JSONObject message : student.messages) {
                if (message.getIntValue("readflag") == 0) {
                    unread.add(message);
                }
            }
        }
        msgList.put("result", student == null ? result(-3, NO_USER) : result(0, ""));
        msgList.put("msg", unread);
        return Reply.json(new JSONObject(true).fluentPut("msgList", msgList));
    }

    /** Answers the number of messages marked read. */
    private Reply markRead(Account student, Request r) {
        if (student == null) {
            return Reply.json("-3");
        }
        List<String> ids = Arrays.asList(r.get("msgIds").split(","));
        int count = 0;
        for (JSONObject message : student.messages) {
            if (ids.contains(message.getString("pkid")) && message.getIntValue("readflag") == 0) {
                message.put("readflag", 1);
                message.put("readtime", now());
                count++;
            }
        }
        return Reply.json(String.valueOf(count));
    }

    /** Answers 0 on success, -2 without ids, -3 for an unknown student. */
    private Reply deleteMessages(Account student, Request r) {
        if (student == null) {
            return Reply.json("-3");
        }
        if (r.get("msgIds").isEmpty()) {
            return Reply.json("-2");
        }
        List<String> ids = Arrays.asList(r.get("msgIds").split(","));
        for (Iterator<JSONObject> it = student.messages.iterator(); it.hasNext(); ) {
            if (ids.contains(it.next().getString("pkid"))) {
                it.remove();
            }
        }
        return Reply.json("0");
    }

    private Reply findClass(Request r) {
        JSONObject schoolClass = classes.get(r.get("invitationCode"));
        if (schoolClass == null) {
            return Reply.json(envelope(-1, NO_CLASS));
        }
        return Reply.json(envelope(0, "").fluentPut("result", result(0, "")
                .fluentPut("schoolName", schoolClass.getString("schoolName"))
                .fluentPut("className", schoolClass.getString("className"))));
    }

    private Reply changeClass(Account student, Request r) {
        JSONObject schoolClass = classes.get(r.get("invitationCode"));
        if (student == null) {
            return Reply.json(envelope(-3, NO_USER));
        }
        if (schoolClass == null) {
            return Reply.json(envelope(-1, NO_CLASS));
        }
        joinClass(student, schoolClass);
        return Reply.json(envelope(0, "加入成功"));
    }

    /** Adds the points of each uploaded log's rule (the key "rulecode" carries the rule code). */
    private Reply exchangeIntegral(Account student, Request r) {
        if (student == null) {
            return Reply.json(envelope(-3, NO_USER));
        }
        if (r.get("exchangeJSON").isEmpty()) {
            return Reply.json(envelope(-2, "缺少参数exchangeJSON"));
        }
        JSONArray logs;
        try {
            logs = JSON.parseArray(r.get("exchangeJSON"));
        } catch (JSONException e) {
            return Reply.json(envelope(-2, "exchangeJSON格式错误"));
        }
        for (Object item : logs) {
            JSONObject log = (JSONObject) item;
            JSONObject rule = ruleByCode(log.getString("rulecode"));
            if (rule != null) {
                student.integral += rule.getIntValue("integration");
                exchangedPoints.add(log);
            }
        }
        return Reply.json(envelope(0, ""));
    }

    /** vetorflag 1: transactions before stime (ms); 0: after it. Newest first. */
    private Reply transactions(Account student, Request r) {
        JSONObject reply = new JSONObject(true);
        if (student == null) {
            return Reply.json(reply.fluentPut("code", "-3").fluentPut("info", NO_USER));
        }
        long stime = parseLong(r.get("stime"));
        boolean older = "1".equals(r.get("vetorflag"));
        JSONArray lists = new JSONArray();
        for (int i = student.transactions.size() - 1; i >= 0; i--) {
            JSONObject transaction = student.transactions.get(i);
            long created = parseTime(transaction.getString("create_on"));
            if (older ? created < stime : created > stime) {
                lists.add(transaction);
            }
        }
        return Reply.json(reply.fluentPut("code", "0").fluentPut("info", "").fluentPut("lists", lists));
    }

    /**
     * Code 1: a new (or, by batchId, the existing) unpaid order for the book; 0: already bought.
     */
    private Reply createOrder(Account student, Request r) {
        if (student == null) {
            return Reply.json(envelope(-3, NO_USER));
        }
        JSONObject order = orders.get(r.get("batchId"));
        if (order == null || !student.uuid.equals(order.getString("student"))) {
            JSONObject book = bookByProduct(r.get("productId"));
            if (book == null) {
                return Reply.json(envelope(2, "商品不存在"));
            }
            if (student.bought.containsKey(book.getString("book_id"))
                    && parseTime(student.bought.get(book.getString("book_id"))) > System.currentTimeMillis()) {
                return Reply.json(envelope(0, "已购买"));
            }
            JSONObject product = new JSONObject(true);
            product.put("productName", book.getString("book_name"));
            product.put("product_name", book.getString("book_name"));
            product.put("product_price", book.getDoubleValue("price"));
            product.put("spid", "9");
            product.put("productId", book.getIntValue("product_id"));
            order = new JSONObject(true);
            order.put("batchId", "B" + (nextId++));
            order.put("student", student.uuid);
            order.put("bookId", book.getString("book_id"));
            order.put("totalprice", book.getDoubleValue("price"));
            order.put("products", new JSONArray().fluentAdd(product));
            order.put("paid", false);
            orders.put(order.getString("batchId"), order);
        }
        if (order.getBooleanValue("paid")) {
            return Reply.json(envelope(0, "已购买"));
        }
        JSONObject result = result(1, "");
        result.put("batchId", order.getString("batchId"));
        result.put("totalprice", order.getDoubleValue("totalprice"));
        result.put("balance", student.balance);
        result.put("products", order.getJSONArray("products"));
        result.put("coupons", coupons(student, order.getJSONArray("products").getJSONObject(0).getString("productId")));
        return Reply.json(envelope(1, "").fluentPut("result", result));
    }

    /** Pays an order from the student's balance; refuses when the balance is short. */
    private Reply payOrder(Account student, Request r) {
        if (student == null) {
            return Reply.json(envelope(-3, NO_USER));
        }
        JSONObject order = orders.get(r.get("batchId"));
        if (order == null || !student.uuid.equals(order.getString("student")) || order.getBooleanValue("paid")) {
            return Reply.json(envelope(2, "订单不存在或已支付"));
        }
        JSONObject product = order.getJSONArray("products").getJSONObject(0);
        JSONObject coupon = null;
        for (JSONObject usable : student.coupons) {
            if (usable.getString("couponid").equals(r.get("coupons")) && usable(usable, product.getString("productId"))) {
                coupon = usable;
            }
        }
        if (coupon == null && !r.get("coupons").isEmpty()) {
            return Reply.json(envelope(3, "代金券不可用"));
        }
        double price = order.getDoubleValue("totalprice") - (coupon == null ? 0 : coupon.getDoubleValue("money"));
        if (student.balance < price) {
            return Reply.json(envelope(2, "余额不足，请先充值"));
        }
        student.balance -= price;
        order.put("paid", true);
        if (coupon != null) {
            coupon.put("usestatus", 1);
            coupon.put("usetime", System.currentTimeMillis());
            coupon.put("useordernum", order.getString("batchId"));
            coupon.put("useprice", order.getDoubleValue("totalprice"));
            coupon.put("useproductname", product.getString("product_name"));
        }
        student.bought.put(order.getString("bookId"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
        JSONObject transaction = new JSONObject(true);
        transaction.put("pkid", nextId++);
        transaction.put("create_on", now());
        transaction.put("money_amount", price);
        transaction.put("balance", student.balance);
        transaction.put("money_type", "");
        transaction.put("types", 20);
        transaction.put("order_batch", order.getString("batchId"));
        transaction.put("products", new JSONArray().fluentAdd(new JSONObject(true)
                .fluentPut("product_name", product.getString("product_name"))
                .fluentPut("product_price", price)
                .fluentPut("appid", 3)));
        student.transactions.add(transaction);
        return Reply.json(envelope(0, "购买成功"));
    }

    /** The cashier page: no payment can be taken here, so it reports failure to the app's bridge. */
    private Reply rechargePage(Request r) {
        int money = (int) parseLong(r.get("money"));
        return Reply.html("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>充值</title></head>\n"
                + "<body><p>本地服务器不提供在线充值，" + money + " 元未到账。</p>\n"
                + "<script>window.jobj.phoneRechargeFail('本地服务器不提供在线充值，" + money + " 元未到账');</script>\n"
                + "</body></html>\n");
    }

    /** Code 0 means a newer version exists: then its file's address, name and description. */
    private Reply checkVersion(Request r) {
        boolean newer = parseLong(r.get("local_version")) < latestVersion;
        JSONObject service = new JSONObject(true);
        service.put("url", newer ? baseUrl + "/files/upgrade/" + server.getString("file") : "");
        service.put("name", newer ? String.valueOf(latestVersion) : "");
        service.put("desc", newer ? server.getString("description") : "");
        return Reply.json(envelope(newer ? 0 : 1, "").fluentPut("service", service));
    }

    // ---- file server of the common FileUplaodMgr ----

    synchronized Reply fileServer(String path, Request r) {
        if ("upload/verify".equals(path)) {
            String md5 = r.get("objectMD5");
            String name = r.get("objectName");
            if (r.get("bucket").isEmpty() || md5.isEmpty() || name.isEmpty()) {
                return Reply.json(status("1", "缺少参数"));
            }
            for (JSONObject object : objects.values()) {
                if (md5.equalsIgnoreCase(object.getString("objectMD5")) && name.equals(object.getString("objectName"))) {
                    return Reply.json(status("0", "").fluentPut("objectInfo", object));
                }
            }
            String uploadId = "U" + (nextId++);
            pendingUploads.put(uploadId, new JSONObject(true).fluentPut("objectMD5", md5).fluentPut("objectName", name));
            return Reply.json(status("0", "").fluentPut("uploadId", uploadId));
        }
        if ("upload".equals(path)) {
            JSONObject pending = pendingUploads.get(r.get("uploadId"));
            byte[] data = r.files.get("file");
            if (pending == null) {
                return Reply.json(status("2", "uploadId无效"));
            }
            if (data == null) {
                return Reply.json(status("1", "未收到文件"));
            }
            pendingUploads.remove(r.get("uploadId"));
            long objectId = nextId++;
            JSONObject object = new JSONObject(true);
            object.put("objectId", objectId);
            object.put("objectMD5", pending.getString("objectMD5"));
            object.put("objectName", pending.getString("objectName"));
            object.put("objectSize", data.length);
            object.put("uploadTime", System.currentTimeMillis());
            objects.put(String.valueOf(objectId), object);
            files.put("object/" + objectId, data);
            return Reply.json(status("0", "").fluentPut("objectInfo", object));
        }
        if (path.startsWith("download/") || path.startsWith("view/")) {
            byte[] data = files.get("object/" + path.substring(path.indexOf('/') + 1));
            return data == null ? null : Reply.file(data);
        }
        return null;
    }

    // ---- helpers ----

    private Account addAccount(String phone, String email, String password, String realName) {
        Account account = new Account(nextId++, phone, email, password, realName);
        for (Object item : seedMessages) {
            JSONObject message = new JSONObject(true);
            message.putAll((JSONObject) item);
            message.put("pkid", message.getString("pkid") + "-" + account.id);
            message.put("readflag", 0);
            message.put("readtime", "");
            account.messages.add(message);
        }
        accounts.add(account);
        return account;
    }

    /**
     * The student's coupons as the app reads them: all when productId is null, else those unused,
     * valid now and applying to that product. An unused one past its invalidtime answers 2 (expired).
     */
    private static JSONArray coupons(Account student, String productId) {
        JSONArray list = new JSONArray();
        for (JSONObject coupon : student.coupons) {
            if (productId == null || usable(coupon, productId)) {
                JSONObject answer = new JSONObject(true);
                answer.putAll(coupon);
                answer.remove("products");
                if (coupon.getIntValue("usestatus") == 0 && coupon.getLongValue("invalidtime") < System.currentTimeMillis()) {
                    answer.put("usestatus", 2);
                }
                list.add(answer);
            }
        }
        return list;
    }

    private static boolean usable(JSONObject coupon, String productId) {
        long now = System.currentTimeMillis();
        return coupon.getIntValue("usestatus") == 0 && coupon.getLongValue("validtime") <= now
                && coupon.getLongValue("invalidtime") > now && coupon.getJSONArray("products").contains(Integer.valueOf(productId));
    }

    private static void joinClass(Account account, JSONObject schoolClass) {
        account.schoolId = schoolClass.getIntValue("schoolId");
        account.schoolName = schoolClass.getString("schoolName");
        account.classId = schoolClass.getIntValue("classId");
        account.className = schoolClass.getString("className");
    }

    private Account byUuid(String uuid) {
        for (Account account : accounts) {
            if (account.uuid.equals(uuid)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject bookById(String bookId) {
        for (Object item : books) {
            if (((JSONObject) item).getString("book_id").equals(bookId)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private JSONObject bookByProduct(String productId) {
        for (Object item : books) {
            if (((JSONObject) item).getString("product_id").equals(productId)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private JSONObject ruleByCode(String code) {
        for (Object item : rules) {
            if (((JSONObject) item).getString("rulecode").equals(code)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private void issueCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        LocalServer.log("(no SMS can be sent) verification code for " + phone + ": " + code);
    }

    private String randomHex() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** Top-level code and info plus the same in "result": the app reads either, per service. */
    private static JSONObject envelope(int code, String info) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("info", info).fluentPut("result", result(code, info));
    }

    private static JSONObject result(int code, String info) {
        return new JSONObject(true).fluentPut("code", code).fluentPut("info", info);
    }

    /** The shape with an integer "result" (updateUser, uploadPhoto). */
    private static JSONObject plainResult(int code, String info) {
        return new JSONObject(true).fluentPut("result", code).fluentPut("info", info);
    }

    private static JSONObject status(String status, String msg) {
        return new JSONObject(true).fluentPut("status", status).fluentPut("msg", msg);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long parseTime(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
