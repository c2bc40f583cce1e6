// Stands in for the red-packet app's own server (every ScGlobal.basePath call), which can't be had: in-memory state seeded from appserver.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * POST form fields in, UTF-8 text out. "Nothing / refused" is an empty body, as the app reads it.
 * GET serves the WebView pages, uploaded files, avatars and the update APK.
 */
public class AppServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long MINUTE = 60 * 1000L;

    // ---- state (field names follow the seed file and, where sent as they are, the app's models)
    static class Config {
        String wxAppId, mchId, payKey, aliAppId, signSalt, smsCode;
        double miPrice, sendBase, sendPerInvite, priceRise;
        int adBagsPerDay, adMinCents, adMaxCents, orderMinutes;
    }
    static class Member {
        String scid, code, openid, unionid, nickname, headimgurl, phone, inviter, scStatus, scCreateDate;
        double miNum, cityMoney;
    }
    static class Province { String scid, fullname; }
    static class City { String scid, sheng, shi, cname, userid; double price; }
    static class Purchase {
        String scid, cityid, cityName, userid, nick, headImg, price, ouserid, onick, oheadImg, oprice, scCreateDate;
    }
    /** A user packet: the fields of the app's Send, plus what is left of it. */
    static class Bag {
        String scid, userid, userNick, headImg, ctx, files, money, snum, area, pwd, lng, lat, sheng, shi, xian, scCreateDate;
        int ageMinutes;
        transient String memberId;
        transient long created, leftCents;
        transient int leftNum;
        transient boolean cancelled;
        transient Order order;   // the WeChat order of a packet sent from the app; live once it is paid
    }
    static class Receipt { String scid, userid, bagid, scCreateDate; long created, cents; boolean clicked; }
    static class Order { String id, kind, target, status = "pending"; long created; }
    static class Content { String title, content; }
    static class Article { String scid, title, content, scCreateDate; }
    static class Version { String scid, vno, ctime, files, vdesc, scCreateDate; }
    static class Seed {
        Config config;
        String redWhite;
        List<Member> members;
        List<Province> provinces;
        List<City> cities;
        List<Purchase> purchases;
        List<Bag> bags;
        Map<String, Content> contents;
        List<Article> articles;
        Version version;
    }

    private final HttpServer http;
    private final String base;
    private final Seed s;
    private final Config cfg;
    private final List<Receipt> receipts = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Object[]> smsCodes = new HashMap<>();   // phone -> {code, time sent}
    private final Map<String, byte[]> files = new HashMap<>();        // served bytes by path
    private final Random rnd = new Random();
    private int seq = 100;

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + http.getAddress().getPort() + "/";
        try (InputStream in = AppServer.class.getResourceAsStream("appserver.json")) {
            s = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        cfg = s.config;
        long now = System.currentTimeMillis();
        for (Member m : s.members) {
            m.headimgurl = abs(m.headimgurl);
        }
        for (Purchase p : s.purchases) {
            Member b = member(p.userid), o = member(p.ouserid);
            p.nick = b == null ? "" : b.nickname;
            p.headImg = b == null ? "" : b.headimgurl;
            p.onick = o == null ? "" : o.nickname;
            p.oheadImg = o == null ? "" : o.headimgurl;
        }
        for (Bag b : s.bags) {
            Member m = byOpenid(b.userid);
            store(b, m, now - b.ageMinutes * MINUTE);
        }
        files.put(s.version.files, apk(s.version.vno));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on localhost; port 0 picks a free port. */
    public static AppServer start(int port) {
        try {
            return new AppServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets the version number that version/latest reports (a test of "no newer version"). */
    public void setVersion(String vno) {
        s.version.vno = vno;
    }

    public static void main(String[] args) {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("App server stand-in at " + server.getBaseUrl());
    }

    // ---- HTTP plumbing

    private static class Html {
        final String text;
        Html(String text) { this.text = text; }
    }

    private void handle(HttpExchange ex) throws IOException {
        Object reply;
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] upload = null;
            if (type != null && type.startsWith("multipart/")) {
                upload = multipart(body, type, p);
            } else {
                form(new String(body, StandardCharsets.ISO_8859_1), p);
            }
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath().substring(1), p, upload);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String ctype = "text/plain; charset=utf-8";
        byte[] out;
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            ctype = mime(ex.getRequestURI().getPath());
        } else if (reply instanceof Html) {
            out = ((Html) reply).text.getBytes(StandardCharsets.UTF_8);
            ctype = "text/html; charset=utf-8";
        } else {
            out = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", ctype);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(200, out.length == 0 || head ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(out);
        }
    }

    private Object route(String path, Map<String, String> p, byte[] upload) {
        switch (path) {
            case "bag/memeber/getinfo": return getinfo(p.get("code"));
            case "bag/memeber/getBags": return getBags(p);
            case "bag/memeber/sendSms": return sendSms(p.get("phone"));
            case "bag/memeber/savePhone": return savePhone(p);
            case "bag/receive/openBag": return openAdBag(p);
            case "bag/receive/advClick": return advClick(p);
            case "bag/send/saveSendData": return saveSendData(p.get("str"));
            case "bag/send/openBag": return openUserBag(p);
            case "bag/cash/saveData": return cash(p);
            case "file/upload": return upload(p.get("fileName"), upload);
            case "city/info/getCityInfo": return getCityInfo(p);
            case "city/info/shengList": return shengList();
            case "city/info/mobileList": return mobileList(p);
            case "city/buyInfo/getList": return buyList(p);
            case "city/buyInfo/wechatPay": return cityPay(p, "wechat");
            case "city/buyInfo/aliPay": return cityPay(p, "ali");
            case "city/buyInfo/sysPay": return cityPay(p, "sys");
            case "city/buyInfo/cancelPay": return cancelPay(p.get("prepayid"));
            case "city/cityCash/saveData": return cityCash(p);
            case "version/latest": return GSON.toJson(s.version);
            case "article/list": return articleList(p);
            case "wechat/bagReceive": return bagReceivePage(p.get("userid"));
            case "wechat/bagSend": return bagSendPage(p.get("userid"));
            case "wechat/bigContent": return contentPage(p.get("scid"));
            case "wechat/invite": return invitePage(p.get("userid"));
            case "wechat/article/show": return articlePage(p.get("id"));
            case "appdownload": return downloadPage(p.get("userid"));
            default:
                if (path.matches("img/head/[A-Za-z0-9_]+\\.png")) {
                    return png(0xff000000 | path.hashCode() & 0x7f7f7f | 0x404040);
                }
                return files.get(path);
        }
    }

    // ---- members

    private String getinfo(String code) {
        if (empty(code)) return "";
        Member m = null;
        for (Member x : s.members) {
            if (code.equals(x.code)) m = x;
        }
        if (m == null) {
            m = new Member();
            m.scid = id("m");
            m.code = code;
            m.openid = "o" + md5("openid" + code).substring(0, 27);
            m.unionid = "u" + md5("unionid" + code).substring(0, 27);
            m.nickname = "微信用户" + m.scid.substring(1);
            m.headimgurl = base + "img/head/" + m.scid + ".png";
            m.scCreateDate = date(System.currentTimeMillis());
            s.members.add(m);
        }
        if ("0".equals(m.scStatus)) return "";
        return GSON.toJson(obj("scid", m.scid, "openid", m.openid, "unionid", m.unionid, "nickname", m.nickname,
                "headimgurl", m.headimgurl, "scCreateDate", m.scCreateDate));
    }

    /** The map screen's flat map: nearby packets, balance, invites, limits, notice (all values strings). */
    private String getBags(Map<String, String> p) {
        Member m = member(p.get("userid"));
        int invites = m == null ? 0 : invites(m.scid);
        List<Map<String, Object>> near = new ArrayList<>();
        for (Bag b : s.bags) {
            if (m == null || !live(b) || b.leftNum <= 0 || receipt(m.scid, b.scid) != null) continue;
            boolean visible;
            switch (b.area == null ? "" : b.area) {
                case "全国": visible = true; break;
                case "全市": visible = same(b.shi, p.get("shi")); break;
                case "全区/县": visible = same(b.shi, p.get("shi")) && same(b.xian, p.get("xian")); break;
                default: visible = distance(b.lat, b.lng, p.get("lat"), p.get("lng")) <= 1000 + 100 * invites;
            }
            if (visible) {
                near.add(obj("scid", b.scid, "userNick", b.userNick, "headImg", b.headImg, "ctx", b.ctx, "files", b.files,
                        "money", b.money, "snum", b.snum, "area", b.area, "scCreateDate", b.scCreateDate,
                        "pwd", empty(b.pwd) ? "" : "1")); // only that it has one: openBag checks the password
            }
        }
        List<Receipt> ads = m == null ? new ArrayList<>() : adReceiptsToday(m.scid);
        Content notice = s.contents.get("notice");
        return GSON.toJson(obj(
                "bagNum", String.valueOf(m == null ? 0 : Math.max(0, cfg.adBagsPerDay - ads.size())),
                "openTime", ads.isEmpty() ? "" : ads.get(ads.size() - 1).scCreateDate,
                "userBags", near.isEmpty() ? "" : GSON.toJson(near),
                "miNum", m == null ? "" : fmt(m.miNum, 4),
                "miPrice", fmt(cfg.miPrice, 4),
                "inviteNum", String.valueOf(invites),
                "sendMoney", fmt(m == null ? 0 : sentToday(m.scid), 2),
                "redWhite", s.redWhite == null ? "" : s.redWhite,
                "noticeTitle", notice == null ? "" : notice.title,
                "cityMoney", m == null ? "" : fmt(m.cityMoney, 2),
                "phone", m == null || m.phone == null ? "" : m.phone));
    }

    /** Keeps the seed's code for the phone (no SMS can be sent); it is good for 5 minutes, once. */
    private String sendSms(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) return "0";
        smsCodes.put(phone, new Object[]{cfg.smsCode, System.currentTimeMillis()});
        System.out.println("SMS code for " + phone + ": " + cfg.smsCode);
        return "1";
    }

    /** "1" = bound; "0" = wrong, stale or unrequested code (the app looks for a "1"). */
    private String savePhone(Map<String, String> p) {
        Member m = member(p.get("userid"));
        String phone = p.get("phone");
        Object[] sent = phone == null ? null : smsCodes.get(phone);
        if (m == null || sent == null || !sent[0].equals(p.get("code"))
                || System.currentTimeMillis() - (Long) sent[1] > 5 * MINUTE) return "0";
        smsCodes.remove(phone);
        m.phone = phone;
        return "1";
    }

    // ---- packets

    /** A system (ad) packet: signed with the member's openid/unionid, a few per day, a small random amount. */
    private String openAdBag(Map<String, String> p) {
        Member m = member(p.get("userid"));
        if (m == null) return "";
        String[] arr = {m.openid, m.unionid, cfg.signSalt, ""};
        Arrays.sort(arr);
        String str = "";
        for (String a : arr) str += a + a.length();
        if (!md5(str + str.length()).equalsIgnoreCase(p.get("code"))) return "";
        if (adReceiptsToday(m.scid).size() >= cfg.adBagsPerDay) return "";
        return receiptJson(receive(m, null, cfg.adMinCents + rnd.nextInt(cfg.adMaxCents - cfg.adMinCents + 1)));
    }

    /** A tap on an ad adds a bonus to the ad packet just opened, once. */
    private String advClick(Map<String, String> p) {
        Member m = member(p.get("userid"));
        String rid = p.get("rid");
        Receipt r = null;
        for (Receipt x : receipts) {
            if (x.scid.equals(rid)) r = x;
        }
        if (m == null || r == null || !r.userid.equals(m.scid) || r.bagid != null || r.clicked
                || !md5(m.scid + rid + cfg.signSalt).equalsIgnoreCase(p.get("sign"))) return "";
        long bonus = cfg.adMinCents + rnd.nextInt(cfg.adMaxCents - cfg.adMinCents + 1);
        r.cents += bonus;
        r.clicked = true;
        m.miNum += bonus / 100.0 / cfg.miPrice;
        return receiptJson(r);
    }

    /** Stores the packet with its WeChat order (live once paid; cancelling the order withdraws it) and answers WeChat pay parameters. */
    private String saveSendData(String str) {
        Bag b;
        try {
            b = GSON.fromJson(str, Bag.class);
        } catch (JsonParseException e) {
            return "";
        }
        Member m = b == null ? null : byOpenid(b.userid);
        if (m == null) return "";
        long cents;
        int num;
        try {
            cents = new BigDecimal(b.money.trim()).movePointRight(2).longValueExact();
            num = Integer.parseInt(b.snum.trim());
        } catch (RuntimeException e) {
            return "";
        }
        if (num < 1 || cents < num) return "";
        boolean white = s.redWhite != null && s.redWhite.contains(m.scid);
        double limit = cfg.sendBase + cfg.sendPerInvite * invites(m.scid);
        if (!white && num < 100 && sentToday(m.scid) + cents / 100.0 > limit) return "";
        b.scid = id("b");
        store(b, m, System.currentTimeMillis());
        s.bags.add(b);
        b.order = order("wx", "bag", b.scid);
        return GSON.toJson(wxPay(b.order));
    }

    private void store(Bag b, Member m, long created) {
        b.memberId = m == null ? null : m.scid;
        if (m != null) {
            b.userNick = m.nickname;
            b.headImg = m.headimgurl;
        }
        b.created = created;
        b.scCreateDate = date(created);
        b.leftCents = new BigDecimal(b.money).movePointRight(2).longValue();
        b.leftNum = Integer.parseInt(b.snum);
        if (b.files == null) b.files = "[]";
    }

    /** Opens a user packet: a random share of what is left (the last one takes the rest); the password counts for 5 minutes. */
    private String openUserBag(Map<String, String> p) {
        Member m = member(p.get("userid"));
        Bag b = null;
        for (Bag x : s.bags) {
            if (x.scid.equals(p.get("bagid"))) b = x;
        }
        if (m == null || b == null || !live(b)) return "";
        Receipt old = receipt(m.scid, b.scid);
        if (old != null) return receiptJson(old);
        if (b.leftNum <= 0) return "";
        if (!empty(b.pwd) && System.currentTimeMillis() - b.created < 5 * MINUTE && !b.pwd.equals(p.get("pwd"))) return "";
        long cents = b.leftCents;
        if (b.leftNum > 1) {
            long max = Math.min(b.leftCents - (b.leftNum - 1), 2 * b.leftCents / b.leftNum);
            cents = 1 + (long) (rnd.nextDouble() * max);
            cents = Math.min(cents, max);
        }
        b.leftCents -= cents;
        b.leftNum--;
        return receiptJson(receive(m, b.scid, cents));
    }

    private Receipt receive(Member m, String bagid, long cents) {
        Receipt r = new Receipt();
        r.scid = id("r");
        r.userid = m.scid;
        r.bagid = bagid;
        r.cents = cents;
        r.created = System.currentTimeMillis();
        r.scCreateDate = date(r.created);
        receipts.add(r);
        m.miNum += cents / 100.0 / cfg.miPrice;
        return r;
    }

    private String receiptJson(Receipt r) {
        return GSON.toJson(obj("scid", r.scid, "money", fmt(r.cents / 100.0, 2),
                "miNum", fmt(r.cents / 100.0 / cfg.miPrice, 4), "scCreateDate", r.scCreateDate));
    }

    /** Withdraws from the 米粒 wallet: a bound phone first, then the amount against the balance. */
    private String cash(Map<String, String> p) {
        Member m = member(p.get("userid"));
        if (m == null) return "提现失败";
        if (empty(m.phone)) return "未绑定手机号";
        double money = number(p.get("cashMoney"));
        if (!(money >= 1) || money > m.miNum * cfg.miPrice + 0.005) return "提现失败：金额有误或余额不足";
        m.miNum = Math.max(0, m.miNum - money / cfg.miPrice);
        return "提现申请成功";
    }

    /** Withdraws partner earnings: WeChat below 1000, Alipay 1000 to 5000 with an account. */
    private String cityCash(Map<String, String> p) {
        Member m = member(p.get("userid"));
        if (m == null) return "提现失败";
        if (empty(m.phone)) return "未绑定手机号";
        double money = number(p.get("cashMoney"));
        boolean wechat = "微信".equals(p.get("payType")) && money < 1000;
        boolean ali = "支付宝".equals(p.get("payType")) && money >= 1000 && money <= 5000 && !empty(p.get("aliAccount"));
        if (!(money >= 1) || !(wechat || ali) || money > m.cityMoney + 0.005) return "提现失败：金额有误或余额不足";
        m.cityMoney = Math.max(0, m.cityMoney - money);
        return "提现申请成功";
    }

    /** Keeps an uploaded file and answers an SCFile whose path is relative to the base URL. */
    private String upload(String fileName, byte[] data) {
        if (data == null) return "";
        String name = "file";
        try {
            name = new String(Base64.getMimeDecoder().decode(fileName == null ? "" : fileName.trim()), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            // not Base64: keep the default name
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String path = "upload/" + id("f") + "." + (ext.matches("[a-z0-9]{1,5}") ? ext : "bin");
        files.put(path, data);
        return GSON.toJson(obj("path", path));
    }

    // ---- cities

    private String getCityInfo(Map<String, String> p) {
        City found = null;
        for (City c : s.cities) {
            if (same(c.cname, p.get("xian")) && (empty(p.get("shi")) || c.shi.equals(p.get("shi")))) found = c;
        }
        for (City c : s.cities) {
            if (found == null && same(c.cname, p.get("shi"))) found = c;
        }
        return found == null ? "" : GSON.toJson(cityJson(found));
    }

    private String shengList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Province pr : s.provinces) list.add(obj("scid", pr.scid, "cname", pr.fullname, "fullname", pr.fullname));
        return GSON.toJson(list);
    }

    /** The market (province filter, order "", "name", "price" = high first, "price1" = low first) or one member's cities. */
    private String mobileList(Map<String, String> p) {
        List<City> list = new ArrayList<>();
        for (City c : s.cities) {
            if ((empty(p.get("userid")) || p.get("userid").equals(c.userid))
                    && (empty(p.get("sheng")) || p.get("sheng").equals(c.sheng))) list.add(c);
        }
        String order = p.get("order") == null ? "" : p.get("order");
        Collator collator = Collator.getInstance(Locale.CHINA);
        if (order.equals("name")) list.sort((a, b) -> collator.compare(a.cname, b.cname));
        if (order.equals("price")) list.sort(Comparator.comparingDouble((City c) -> c.price).reversed());
        if (order.equals("price1")) list.sort(Comparator.comparingDouble((City c) -> c.price));
        List<Map<String, Object>> page = new ArrayList<>();
        for (City c : page(list, p)) page.add(cityJson(c));
        return page.isEmpty() ? "" : GSON.toJson(page);
    }

    private Map<String, Object> cityJson(City c) {
        Member owner = member(c.userid);
        String prov = "";
        for (Province pr : s.provinces) {
            if (pr.scid.equals(c.sheng)) prov = pr.fullname;
        }
        String full = prov + (c.shi.equals(prov) ? "" : c.shi) + (c.cname.equals(c.shi) ? "" : c.cname);
        return obj("scid", c.scid, "cname", c.cname, "fullname", full, "sheng", c.sheng, "shi", c.shi,
                "price", fmt(c.price, 2), "userid", c.userid == null ? "" : c.userid,
                "nick", owner == null ? "" : owner.nickname, "headImg", owner == null ? "" : owner.headimgurl);
    }

    /** Purchase records of a city, or those a member bought or sold; newest first. */
    private String buyList(Map<String, String> p) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase x : s.purchases) {
            if (!empty(p.get("cityid")) ? x.cityid.equals(p.get("cityid"))
                    : !empty(p.get("userid")) && (p.get("userid").equals(x.userid) || p.get("userid").equals(x.ouserid))) list.add(x);
        }
        return list.isEmpty() ? "" : GSON.toJson(list);
    }

    /** Refused (empty) when the city is in a trade, or already the buyer's; "sys" buys at once from the buyer's partner balance. */
    private String cityPay(Map<String, String> p, String how) {
        Member m = member(p.get("userid"));
        City c = null;
        for (City x : s.cities) {
            if (x.scid.equals(p.get("cityid"))) c = x;
        }
        if (m == null || c == null || m.scid.equals(c.userid)) return "";
        for (Order o : orders.values()) {
            if (o.target.equals(c.scid) && o.status.equals("pending")
                    && System.currentTimeMillis() - o.created < cfg.orderMinutes * MINUTE) return "";
        }
        if (how.equals("wechat")) return GSON.toJson(wxPay(order("wx", "city", c.scid)));
        if (how.equals("ali")) {
            Order o = order("ali", "city", c.scid);
            String biz = GSON.toJson(obj("out_trade_no", o.id, "total_amount", fmt(c.price, 2), "subject", c.cname));
            String params = "app_id=" + cfg.aliAppId + "&biz_content=" + enc(biz) + "&charset=utf-8"
                    + "&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + enc(date(o.created).substring(0, 19)) + "&version=1.0";
            // Alipay's app payment with sign_type=RSA2 expects an RSA signature with SHA-256, made
            // with the merchant's private key; this sign is instead an MD5 hex of the encoded
            // parameter string followed by payKey, so it has only the shape of Alipay's order
            // string.
            return GSON.toJson(obj("orderid", o.id, "params", params + "&sign=" + enc(md5(params + cfg.payKey))));
        }
        if (m.cityMoney + 0.005 < c.price) return "";
        m.cityMoney -= c.price;
        Purchase last = null;
        for (Purchase x : s.purchases) {
            if (last == null && x.cityid.equals(c.scid)) last = x;
        }
        Member old = member(c.userid);
        Purchase r = new Purchase();
        r.scid = id("p");
        r.cityid = c.scid;
        r.cityName = c.cname;
        r.userid = m.scid;
        r.nick = m.nickname;
        r.headImg = m.headimgurl;
        r.price = fmt(c.price, 2);
        r.ouserid = old == null ? "" : old.scid;
        r.onick = old == null ? "" : old.nickname;
        r.oheadImg = old == null ? "" : old.headimgurl;
        r.oprice = last == null || old == null ? "" : last.price;
        r.scCreateDate = date(System.currentTimeMillis());
        if (old != null) {
            double paid = empty(r.oprice) ? c.price : number(r.oprice);
            old.cityMoney += paid + (c.price - paid) * 0.2;
        }
        s.purchases.add(0, r);
        c.userid = m.scid;
        c.price = Math.round(c.price * cfg.priceRise * 100) / 100.0;
        return "提交成功";
    }

    /** Cancels a pending WeChat or Alipay order; a packet of a cancelled order is withdrawn. */
    private String cancelPay(String id) {
        Order o = id == null ? null : orders.get(id);
        if (o == null || !o.status.equals("pending")) return "0";
        o.status = "cancelled";
        for (Bag b : s.bags) {
            if (o.kind.equals("bag") && b.scid.equals(o.target)) b.cancelled = true;
        }
        return "1";
    }

    private Order order(String prefix, String kind, String target) {
        Order o = new Order();
        o.id = id(prefix) + Long.toString(System.nanoTime() % 1000000000L, 36);
        o.kind = kind;
        o.target = target;
        o.created = System.currentTimeMillis();
        orders.put(o.id, o);
        return o;
    }

    private Map<String, Object> wxPay(Order o) {
        Map<String, String> sign = new TreeMap<>();
        sign.put("appid", cfg.wxAppId);
        sign.put("partnerid", cfg.mchId);
        // On WeChat Pay, a prepayid is issued by WeChat's unified-order API. Here it is this
        // server's own order id from order(), so only this server knows it, and cancelPay looks it
        // up in the same way.
        sign.put("prepayid", o.id);
        sign.put("package", "Sign=WXPay");
        sign.put("noncestr", md5(o.id + o.created).substring(0, 16));
        sign.put("timestamp", String.valueOf(o.created / 1000));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sign.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        return obj("appId", cfg.wxAppId, "partnerId", cfg.mchId, "prepayId", o.id, "packageValue", "Sign=WXPay",
                "nonceStr", sign.get("noncestr"), "timeStamp", sign.get("timestamp"),
                "sign", md5(sb + "key=" + cfg.payKey).toUpperCase(Locale.ROOT));
    }

    // ---- news and version

    private String articleList(Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Article a : page(s.articles, p)) {
            list.add(obj("scid", a.scid, "title", a.title, "scCreateDate", a.scCreateDate));
        }
        return list.isEmpty() ? "" : GSON.toJson(list);
    }

    /** pageNumber (1-based) and pageSize; without pageSize, everything. */
    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int size = (int) number(p.get("pageSize")), no = (int) number(p.get("pageNumber"));
        if (size <= 0) return list;
        int from = Math.max(0, (no <= 0 ? 1 : no) - 1) * size;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    // ---- pages

    private Object bagReceivePage(String userid) {
        Member m = member(userid);
        if (m == null) return null;
        StringBuilder rows = new StringBuilder();
        for (int i = receipts.size() - 1; i >= 0; i--) {
            Receipt r = receipts.get(i);
            if (!r.userid.equals(m.scid)) continue;
            String from = "系统红包";
            for (Bag b : s.bags) {
                if (b.scid.equals(r.bagid)) from = b.userNick;
            }
            rows.append(row(r.scCreateDate.substring(0, 19), from, fmt(r.cents / 100.0, 2) + "元"));
        }
        return page("我收到的红包", table(rows, "时间", "来自", "金额"));
    }

    private Object bagSendPage(String userid) {
        Member m = member(userid);
        if (m == null) return null;
        StringBuilder rows = new StringBuilder();
        for (int i = s.bags.size() - 1; i >= 0; i--) {
            Bag b = s.bags.get(i);
            if (!m.scid.equals(b.memberId)) continue;
            rows.append(row(b.scCreateDate.substring(0, 19), b.money + "元 / " + b.snum + "个",
                    b.cancelled ? "已撤销" : "剩余" + fmt(b.leftCents / 100.0, 2) + "元 / " + b.leftNum + "个"));
        }
        return page("我发出的红包", table(rows, "时间", "红包", "状态"));
    }

    private Object contentPage(String scid) {
        Content c = scid == null ? null : s.contents.get(scid);
        return c == null ? null : page(c.title, "<p>" + esc(c.content) + "</p>");
    }

    private Object invitePage(String userid) {
        Member m = member(userid);
        if (m == null) return null;
        StringBuilder rows = new StringBuilder();
        for (Member x : s.members) {
            if (m.scid.equals(x.inviter)) rows.append(row(x.nickname, x.scCreateDate.substring(0, 10)));
        }
        return page("邀请记录", "<p>已邀请 " + invites(m.scid) + " 人</p>" + table(rows, "好友", "注册日期"));
    }

    private Object articlePage(String id) {
        for (Article a : s.articles) {
            if (a.scid.equals(id)) {
                return page(a.title, "<p><small>" + esc(a.scCreateDate.substring(0, 10)) + "</small></p><p>" + esc(a.content) + "</p>");
            }
        }
        return null;
    }

    private Object downloadPage(String userid) {
        Member m = member(userid);
        String who = m == null ? "" : "<p>" + esc(m.nickname) + " 邀请你一起抢红包</p>";
        return page("APP下载", who + "<p><a href=\"" + esc(base + s.version.files) + "\">下载 " + esc(s.version.vno) + " 版</a></p>");
    }

    private static Html page(String title, String body) {
        return new Html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    private static String table(StringBuilder rows, String... head) {
        if (rows.length() == 0) return "<p>暂无记录</p>";
        StringBuilder sb = new StringBuilder("<table><tr>");
        for (String h : head) sb.append("<th>").append(esc(h)).append("</th>");
        return sb.append("</tr>").append(rows).append("</table>").toString();
    }

    private static String row(String... cells) {
        StringBuilder sb = new StringBuilder("<tr>");
        for (String c : cells) sb.append("<td>").append(esc(c)).append("</td>");
        return sb.append("</tr>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- lookups

    private Member member(String scid) {
        for (Member m : s.members) {
            if (m.scid.equals(scid)) return m;
        }
        return null;
    }

    private Member byOpenid(String openid) {
        for (Member m : s.members) {
            if (m.openid.equals(openid)) return m;
        }
        return null;
    }

    private int invites(String scid) {
        int n = 0;
        for (Member m : s.members) {
            if (scid.equals(m.inviter)) n++;
        }
        return n;
    }

    private Receipt receipt(String userid, String bagid) {
        for (Receipt r : receipts) {
            if (r.userid.equals(userid) && bagid.equals(r.bagid)) return r;
        }
        return null;
    }

    private List<Receipt> adReceiptsToday(String userid) {
        List<Receipt> list = new ArrayList<>();
        String today = date(System.currentTimeMillis()).substring(0, 10);
        for (Receipt r : receipts) {
            if (r.userid.equals(userid) && r.bagid == null && r.scCreateDate.startsWith(today)) list.add(r);
        }
        return list;
    }

    /** A seeded packet, or one whose order is paid, and not cancelled. */
    private static boolean live(Bag b) {
        return !b.cancelled && (b.order == null || b.order.status.equals("paid"));
    }

    /** Yuan sent today in packets that were not cancelled. */
    private double sentToday(String userid) {
        double sum = 0;
        String today = date(System.currentTimeMillis()).substring(0, 10);
        for (Bag b : s.bags) {
            if (userid.equals(b.memberId) && !b.cancelled && b.scCreateDate.startsWith(today)) sum += number(b.money);
        }
        return sum;
    }

    // ---- helpers

    private String id(String prefix) {
        return prefix + (++seq);
    }

    private String abs(String path) {
        return empty(path) || path.startsWith("http") ? path : base + path;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean same(String a, String b) {
        return !empty(a) && a.equals(b);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Metres between two points given as strings; infinite when one is missing. */
    private static double distance(String lat1, String lng1, String lat2, String lng2) {
        double a1 = Math.toRadians(number(lat1)), a2 = Math.toRadians(number(lat2));
        double dl = Math.toRadians(number(lng2) - number(lng1));
        double h = Math.pow(Math.sin((a2 - a1) / 2), 2) + Math.cos(a1) * Math.cos(a2) * Math.pow(Math.sin(dl / 2), 2);
        double d = 2 * 6371000 * Math.asin(Math.sqrt(h));
        return Double.isNaN(d) ? Double.POSITIVE_INFINITY : d;
    }

    private static String fmt(double v, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date(time));
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, as the app's StrUtil.md5. */
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void form(String raw, Map<String, String> p) {
        if (empty(raw)) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // skip a broken pair
            }
        }
    }

    /** Puts the text parts into p and returns the bytes of the file part (null when there is none). */
    private static byte[] multipart(byte[] body, String type, Map<String, String> p) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!bm.find()) return null;
        String text = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1);
        byte[] file = null;
        int at = text.indexOf(sep);
        while (at >= 0) {
            int start = at + sep.length();
            int next = text.indexOf("\r\n" + sep, start);
            int head = text.indexOf("\r\n\r\n", start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = text.substring(start, head);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            byte[] value = Arrays.copyOfRange(body, head + 4, next);
            if (name.find()) {
                if (headers.contains("filename=")) file = value;
                else p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String mime(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** A 64x64 PNG of one colour (the avatars). */
    private static byte[] png(int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < 64; y++) {
                raw.write(0);
                for (int x = 0; x < 64; x++) raw.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                raw.writeTo(d);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(d, "IDAT", z.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** The update package: a small zip made here (no real build is served). */
    private static byte[] apk(String vno) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<!-- stand-in update package, version " + vno + " -->\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
