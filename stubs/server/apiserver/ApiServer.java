/*
 * Stand-in for the app's API server (PadHttp.APIURL), which can't be had here: a small working
 * replacement on 127.0.0.1 at a free port. Users, tokens, points, orders and purchases live in
 * memory; courses, parents' articles, lesson content and prices come from data.json beside this
 * file, whose "{base}" media URLs point back at this server and get placeholder files. It also
 * stands in for the SMS gateway: a code is printed as "SMS to <mobile>: <code>". Billing stays in
 * force: only a test's own call adds a recharge card or marks an order paid.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ApiServer {
    private static final File DIR = new File(System.getProperty("stubs.dir", "stubs/server"));

    public final String url;
    private final HttpServer http;
    private final JSONObject data;
    private final Random random = new Random();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, String> cards = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final List<JSONObject> buylogs = new ArrayList<>();

    private ApiServer() throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "data.json").toPath()), "UTF-8")
                .replace("{base}", url));
        http.createContext("/", this::serve);
        http.start();
    }

    public static ApiServer start() throws IOException, JSONException {
        return new ApiServer();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code sent to this mobile, as the user would read it off the SMS. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** For tests only: a recharge card that pay/index takes once. */
    public synchronized void addCard(String cardNo, String cardPwd) {
        cards.put(cardNo, cardPwd);
    }

    /** For tests only: the payment provider reports the order paid. */
    public synchronized void markPaid(String outTradeNo) throws JSONException {
        orders.get(outTradeNo).put("paid", true);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("/media/")) {
                body = path.endsWith(".png") ? Files.readAllBytes(new File(DIR, "stroke.png").toPath())
                        : ("placeholder " + path).getBytes("UTF-8");
            } else {
                Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
                params.putAll(params(new String(readAll(exchange.getRequestBody()), "UTF-8")));
                JSONObject answer = handle(path.replaceFirst("^/api/", ""), params,
                        exchange.getRequestHeaders().getFirst("Authorization"));
                if (answer == null) {
                    status = 404;
                    body = new byte[0];
                } else {
                    body = answer.toString().getBytes("UTF-8");
                }
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject handle(String path, Map<String, String> p, String auth) throws JSONException {
        JSONObject user;
        JSONObject chapter;
        switch (path) {
            case "reg/sendcode":
                if (!p.getOrDefault("mobile", "").matches("\\d{11}")) return fail("手机号码格式错误");
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(p.get("mobile"), code);
                System.out.println("SMS to " + p.get("mobile") + ": " + code);
                return ok(null);
            case "reg/index":
                String mobile = p.getOrDefault("mobile", "");
                if (smsCodes.get(mobile) == null || !smsCodes.get(mobile).equals(p.get("randcode"))) return fail("验证码错误");
                if (findUser(mobile) != null) return fail("该手机号已注册");
                if (p.getOrDefault("nickname", "").isEmpty()) return fail("请填写宝宝昵称");
                smsCodes.remove(mobile);
                user = new JSONObject().put("id", users.size() + 1).put("mobile", mobile)
                        .put("password", "").put("nickname", p.get("nickname")).put("jifen", 0);
                users.add(user);
                return ok(newToken(user));
            case "reg/login":
                user = findUser(p.getOrDefault("mobile", ""));
                if (user == null || user.getString("password").isEmpty() || !user.getString("password").equals(p.get("password"))) {
                    return fail("手机号或密码错误");
                }
                return ok(profile(newToken(user)));
            case "pub/course":
                return ok(data.getJSONArray("course"));
            case "pub/xuzi":
                return ok(data.getJSONArray("xuzi"));
            case "pub/view":
                JSONObject view = data.getJSONObject("view").optJSONObject(p.getOrDefault("id", ""));
                return view == null ? fail("课程内容不存在") : ok(view);
        }
        user = authorized(auth);
        if (user == null) return path.matches("(myinfo|pay)/.*|pub/getprice") ? fail("请先登录") : null;
        switch (path) {
            case "myinfo/index":
                return ok(profile(user));
            case "myinfo/editnickname":
                if (p.getOrDefault("nickname", "").length() < 2) return fail("请填写宝宝昵称");
                user.put("nickname", p.get("nickname"));
                return ok(null);
            case "myinfo/editpassword":
                if (p.getOrDefault("password", "").length() < 6) return fail("密码长度最少为6个字符");
                user.put("password", p.get("password"));
                return ok(null);
            case "myinfo/addstar":
                user.put("jifen", user.getInt("jifen") + Integer.parseInt(p.getOrDefault("number", "0")));
                return ok(new JSONObject().put("jifen", user.getInt("jifen")));
            case "pub/getprice":
                chapter = chapter(p.get("ce_id"));
                if (chapter == null) return fail("课程不存在");
                String outTradeNo = System.currentTimeMillis() + "" + (orders.size() + 1);
                orders.put(outTradeNo, new JSONObject().put("user_id", user.getInt("id"))
                        .put("ce_id", chapter.getInt("id")).put("paid", false).put("used", false));
                double price = data.getJSONObject("price").getDouble(chapter.getString("id"));
                return ok(new JSONObject().put("price", price).put("out_trade_no", outTradeNo)
                        .put("alipay_orderinfo", "out_trade_no=" + outTradeNo + "&total_amount=" + price)
                        .put("wxpay_prepay_id", "wx" + outTradeNo));
            case "pay/index":
                chapter = chapter(p.get("ce_id"));
                String cardPwd = cards.get(p.getOrDefault("card_no", ""));
                if (cardPwd == null || !cardPwd.equals(p.get("card_pwd"))) return fail("充值卡无效或已使用");
                if (chapter == null) return fail("课程不存在");
                cards.remove(p.get("card_no"));
                return ok(buy(user, chapter, 1));
            case "pay/success":
                chapter = chapter(p.get("ce_id"));
                for (JSONObject order : orders.values()) {
                    if (chapter != null && order.getInt("user_id") == user.getInt("id") && order.getInt("ce_id") == chapter.getInt("id")
                            && order.getBoolean("paid") && !order.getBoolean("used")) {
                        order.put("used", true);
                        return ok(buy(user, chapter, Integer.parseInt(p.getOrDefault("buy_type", "0"))));
                    }
                }
                return fail("订单未支付");
            case "pay/ckwxpay":
                JSONObject order = orders.get(p.getOrDefault("out_trade_no", ""));
                if (order == null || order.getInt("user_id") != user.getInt("id")) return fail("订单不存在");
                return ok(new JSONObject().put("trade_state", order.getBoolean("paid") ? "SUCCESS" : "NOTPAY"));
        }
        return null;
    }

    private JSONObject findUser(String mobile) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("mobile").equals(mobile)) return user;
        }
        return null;
    }

    private JSONObject authorized(String auth) throws JSONException {
        String[] parts = auth == null ? new String[0] : auth.split(" ");
        for (JSONObject user : users) {
            if (parts.length == 2 && parts[0].equals(user.getString("id")) && parts[1].equals(user.optString("token"))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject newToken(JSONObject user) throws JSONException {
        user.put("token", Long.toHexString(random.nextLong()));
        return user;
    }

    private JSONObject profile(JSONObject user) throws JSONException {
        JSONArray own = new JSONArray();
        for (JSONObject buylog : buylogs) {
            if (buylog.getInt("user_id") == user.getInt("id")) own.put(buylog);
        }
        return new JSONObject().put("id", user.getInt("id")).put("token", user.getString("token"))
                .put("nickname", user.getString("nickname")).put("jifen", user.getInt("jifen")).put("buylogs", own);
    }

    /** A chapter is a yx_course row of category 1 to 3. */
    private JSONObject chapter(String id) throws JSONException {
        JSONArray course = data.getJSONArray("course");
        for (int i = 0; i < course.length(); i++) {
            JSONObject row = course.getJSONObject(i);
            if (row.getString("id").equals(id) && row.getInt("tid") <= 3) return row;
        }
        return null;
    }

    private JSONObject buy(JSONObject user, JSONObject chapter, int buyType) throws JSONException {
        JSONObject buylog = new JSONObject().put("id", buylogs.size() + 1).put("user_id", user.getInt("id"))
                .put("course_id", chapter.getInt("tid")).put("ce_id", chapter.getInt("id"))
                .put("course_name", data.getJSONObject("category").getString(chapter.getString("tid")))
                .put("ce_name", chapter.getString("name")).put("buy_time", "" + System.currentTimeMillis() / 1000)
                .put("buy_type", buyType);
        buylogs.add(buylog);
        return buylog;
    }

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("code", 0).put("msg", "ok").put("result", result == null ? JSONObject.NULL : result);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", 1).put("msg", msg);
    }

    private static Map<String, String> params(String text) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
