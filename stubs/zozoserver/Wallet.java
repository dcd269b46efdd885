/*
 * Stand-in for the app's backend (part of the replacement server in this package): the wallet
 * area. pay.php (getmoney, pay, getpayinfo, modipwd, cashout, getpaylist, yuetuoguan) and
 * fapiao.php (getfapiaolist, addfapiao, updatefapiao, delfapiao, setdefault). Per account: a
 * balance (usable, frozen, taskfrozen; kept in fen), its transactions, its pay password (the
 * account's "paypwd", as the app sends it: H(H(password)+salt); rspwd.php type 3 in Accounts
 * resets it) and its invoice profiles with a default one.
 *
 * Alipay's part: a top-up (pay.php type=pay) is an Alipay order that stays pending until Alipay
 * tells the server that it was paid, by a server-side notify to the notify_url named in the order
 * string. There is no Alipay here: jxapi/alipaynotify.php stands for that notify, and only Alipay's
 * stand-in role calls it (in tests: the test that plays Alipay). Alipay signs its notifies; there
 * is no Alipay key here, so the notify is only checked to name a pending top-up with its exact
 * amount. Its reply is this server's JSON status, not Alipay's "success" text.
 *
 * Escrow (yuetuoguan): an order's deposit moves from usable to frozen and is kept per order (table
 * "escrows", by tid) for the order area to settle.
 */
package zozoserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Wallet implements Area {

    /** Salt of the check value e that F8_1_ChargeActivity verifies (paystep2). */
    static final String PAY_VERIFY_SALT = "YOUR_PAY_VERIFY_SALT";
    /** Invoice profiles an account may keep. */
    static final int MAX_FAPIAO = 10;
    /** Rows of one getpaylist page (F8_2 asks for more after a full page). */
    static final int PAGE = 20;

    // status codes (WebConst)
    static final int OK = 1;
    static final int BAD_REQUEST = 0;
    static final int PASSWORD_ERROR = 200;
    static final int SESSION_ERROR = 201;
    static final int NO_TRADEID = 512;
    static final int PAY_PWD_NOT_SET = 513;
    static final int FAPIAO_EXCEED_MAX = 514;
    static final int CASHOUT_SHORT = 515;
    static final int ORDER_NOT_ESCROWABLE = 517;
    static final int PAY_SHORT = 518;
    static final int WRONG_MONEY = 523;

    // transaction kinds (tdtype, as F8_2_MoneyHistoryActivity names them) and states
    static final int TD_CHARGE = 1;
    static final int TD_CASHOUT = 11;
    static final int TD_FREEZE = 12;
    static final int ST_PENDING = 0;
    static final int ST_DONE = 2;
    static final int ST_FAILED = 3;

    private static final String T_WALLETS = "wallets";
    private static final String T_TRADES = "trades";
    static final String T_ESCROWS = "escrows";
    private static final String T_FAPIAO = "fapiao";
    private static final String[] FAPIAO_KEYS = {"comname", "swdjhao", "bankcardno", "bankname", "office", "addr",
            "contact", "telphone", "phone", "memo"};

    private final ZozoServer server;
    private final Store store;

    Wallet(ZozoServer server) {
        this.server = server;
        this.store = server.store();
    }

    @Override
    public void mount(ZozoServer s) {
        s.route("jxapi/pay.php", false, this);
        s.route("jxapi/fapiao.php", false, this);
        s.route("jxapi/alipaynotify.php", false, this);
    }

    @Override
    public JSONObject handle(String endpoint, Req req) throws JSONException {
        String type = req.str("type");
        if (endpoint.equals("jxapi/alipaynotify.php")) {
            return alipayNotify(req);
        }
        JSONObject a = server.accounts().auth(req);
        if (a == null) {
            return ZozoServer.status(SESSION_ERROR);
        }
        long gk = a.optLong("globalkey");
        if (endpoint.equals("jxapi/pay.php")) {
            if (type.equals("getmoney")) {
                return reply(balances(gk).put("password", a.optString("paypwd").length() > 0 ? 1 : 0));
            }
            if (type.equals("pay")) {
                return charge(req, gk);
            }
            if (type.equals("getpayinfo")) {
                return payInfo(req, gk);
            }
            if (type.equals("modipwd")) {
                return setPayPassword(req, a);
            }
            if (type.equals("cashout")) {
                return cashout(req, a);
            }
            if (type.equals("getpaylist")) {
                return payList(req, gk);
            }
            if (type.equals("yuetuoguan")) {
                return escrow(req, a);
            }
        } else if (endpoint.equals("jxapi/fapiao.php")) {
            if (type.equals("getfapiaolist")) {
                return fapiaoList(gk);
            }
            if (type.equals("addfapiao") || type.equals("updatefapiao")) {
                return saveFapiao(req, gk, type.equals("addfapiao"));
            }
            if (type.equals("delfapiao")) {
                return removeFapiao(req, gk);
            }
            if (type.equals("setdefault")) {
                JSONObject fp = fapiao(req.lng("fid"), gk);
                if (fp == null) {
                    return ZozoServer.status(BAD_REQUEST);
                }
                wallet(gk).put("defaultfid", fp.optLong("fid"));
                store.changed();
                return ZozoServer.status(OK);
            }
        }
        throw new ZozoServer.NotFound(endpoint + " type=" + type);
    }

    // ---------------------------------------------------------------- balances

    /** The account's wallet row (fen), made empty on first use. */
    private JSONObject wallet(long gk) throws JSONException {
        JSONObject w = store.row(T_WALLETS, gk);
        if (w == null) {
            w = new JSONObject();
            w.put("usable", 0L);
            w.put("frozen", 0L);
            w.put("taskfrozen", 0L);
            w.put("defaultfid", 0L);
            store.put(T_WALLETS, gk, w);
        }
        return w;
    }

    /** usablemoney, frozenmoney, taskfrozen in yuan, as the app reads them. */
    private JSONObject balances(long gk) throws JSONException {
        JSONObject w = wallet(gk);
        JSONObject d = new JSONObject();
        d.put("usablemoney", yuan(w.optLong("usable")));
        d.put("frozenmoney", yuan(w.optLong("frozen")));
        d.put("taskfrozen", yuan(w.optLong("taskfrozen")));
        return d;
    }

    private void add(long gk, String field, long fen) throws JSONException {
        JSONObject w = wallet(gk);
        w.put(field, w.optLong(field) + fen);
        store.changed();
    }

    static double yuan(long fen) {
        return fen / 100.0;
    }

    /** An amount in yuan as the app sends it ("12.50", 12.5) in fen; 0 for anything else. */
    static long fen(String money) {
        try {
            return Math.round(Double.parseDouble(money.trim()) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject reply(JSONObject data) throws JSONException {
        return ZozoServer.status(OK).put("data", data);
    }

    // ---------------------------------------------------------------- transactions

    private JSONObject newTrade(long gk, int tdtype, long fen, int channel, String subject, String body, int status)
            throws JSONException {
        long tdid = store.nextId("tdid", 1);
        JSONObject t = new JSONObject();
        t.put("tdid", tdid);
        t.put("globalkey", gk);
        t.put("tradeid", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", tdid));
        t.put("subject", subject);
        t.put("body", body);
        t.put("money", fen);
        t.put("channel", channel);
        t.put("tdtype", tdtype);
        t.put("time", Store.now());
        t.put("status", status);
        store.put(T_TRADES, tdid, t);
        return t;
    }

    private JSONObject tradeById(String tradeid) {
        if (tradeid.length() == 0) {
            return null;
        }
        for (JSONObject t : store.rows(T_TRADES)) {
            if (tradeid.equals(t.optString("tradeid"))) {
                return t;
            }
        }
        return null;
    }

    /** A transaction as TradeModel reads it (money in yuan). */
    private static JSONObject tradeJson(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("tdid", t.optLong("tdid"));
        o.put("tradeid", t.optString("tradeid"));
        o.put("subject", t.optString("subject"));
        o.put("body", t.optString("body"));
        o.put("money", yuan(t.optLong("money")));
        o.put("channel", t.optInt("channel"));
        o.put("tdtype", t.optInt("tdtype"));
        o.put("time", t.optLong("time"));
        o.put("status", t.optInt("status"));
        return o;
    }

    /**
     * type=getpaylist, tdid (0 = newest page, else the last tdid shown): the account's completed
     * transactions, newest first, PAGE at a time.
     */
    private JSONObject payList(Req req, long gk) throws JSONException {
        long before = req.lng("tdid");
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject t : store.rows(T_TRADES)) {
            if (t.optLong("globalkey") == gk && t.optInt("status") == ST_DONE
                    && (before <= 0 || t.optLong("tdid") < before)) {
                mine.add(t);
            }
        }
        Collections.sort(mine, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(y.optLong("tdid"), x.optLong("tdid"));
            }
        });
        JSONArray data = new JSONArray();
        for (int i = 0; i < mine.size() && i < PAGE; i++) {
            data.put(tradeJson(mine.get(i)));
        }
        return ZozoServer.status(OK).put("data", data);
    }

    // ---------------------------------------------------------------- top-up with Alipay

    /**
     * type=pay, a, money ("%.2f"), subject, body, tdtype (1 top-up), channel (1 Alipay): a pending
     * top-up. data: b, e = H(H(a + "." + b) + PAY_VERIFY_SALT)[8,24), payinfo (the Alipay order
     * string, with this server's notify_url), tradeid.
     */
    private JSONObject charge(Req req, long gk) throws JSONException {
        long fen = fen(req.str("money"));
        String a = req.str("a");
        if (fen <= 0 || a.length() == 0 || req.num("tdtype") != TD_CHARGE || req.num("channel") != 1) {
            return ZozoServer.status(BAD_REQUEST);
        }
        String subject = req.str("subject");
        String body = req.str("body");
        JSONObject t = newTrade(gk, TD_CHARGE, fen, 1, subject, body, ST_PENDING);
        String b = store.token(8);
        String e = Store.md5(Store.md5(a + "." + b) + PAY_VERIFY_SALT).substring(8, 24);
        String total = String.format("%.2f", yuan(fen));
        String payinfo = "service=\"mobile.securitypay.pay\"&_input_charset=\"utf-8\"&payment_type=\"1\""
                + "&out_trade_no=\"" + t.optString("tradeid") + "\"&subject=\"" + subject + "\"&body=\"" + body
                + "\"&total_fee=\"" + total + "\"&notify_url=\"" + server.baseUrl() + "jxapi/alipaynotify.php\"";
        JSONObject d = new JSONObject();
        d.put("b", b);
        d.put("e", e);
        d.put("payinfo", payinfo);
        d.put("tradeid", t.optString("tradeid"));
        return reply(d);
    }

    /**
     * type=getpayinfo, tradeid: data = status (0 pending, 2 paid, 3 failed) and the balances.
     * 512 when the account has no such trade.
     */
    private JSONObject payInfo(Req req, long gk) throws JSONException {
        JSONObject t = tradeById(req.str("tradeid"));
        if (t == null || t.optLong("globalkey") != gk) {
            return ZozoServer.status(NO_TRADEID);
        }
        return reply(balances(gk).put("status", t.optInt("status")));
    }

    /**
     * Alipay's server-side notify (stand-in, see the top): out_trade_no, trade_no, trade_status
     * (TRADE_SUCCESS / TRADE_FINISHED paid, TRADE_CLOSED not paid), total_fee. A paid top-up goes
     * to the usable balance once; a repeated notify changes nothing. 512 no pending top-up of that
     * number, 523 another amount.
     */
    private JSONObject alipayNotify(Req req) throws JSONException {
        JSONObject t = tradeById(req.str("out_trade_no"));
        if (t == null || t.optInt("tdtype") != TD_CHARGE) {
            return ZozoServer.status(NO_TRADEID);
        }
        if (fen(req.str("total_fee")) != t.optLong("money")) {
            return ZozoServer.status(WRONG_MONEY);
        }
        if (t.optInt("status") != ST_PENDING) {
            return ZozoServer.status(OK);
        }
        String st = req.str("trade_status");
        if (st.equals("TRADE_SUCCESS") || st.equals("TRADE_FINISHED")) {
            t.put("status", ST_DONE);
            t.put("alipaytradeno", req.str("trade_no"));
            add(t.optLong("globalkey"), "usable", t.optLong("money"));
            server.log("top-up " + t.optString("tradeid") + " paid: " + yuan(t.optLong("money")));
        } else if (st.equals("TRADE_CLOSED")) {
            t.put("status", ST_FAILED);
        }
        store.changed();
        return ZozoServer.status(OK);
    }

    // ---------------------------------------------------------------- pay password, withdrawal, escrow

    /**
     * type=modipwd, password (hash): sets the pay password. Refused (0) once one is set: changing it
     * goes through the SMS reset (rspwd.php type 3).
     */
    private JSONObject setPayPassword(Req req, JSONObject a) throws JSONException {
        String password = req.str("password");
        if (password.length() == 0 || a.optString("paypwd").length() > 0) {
            return ZozoServer.status(BAD_REQUEST);
        }
        a.put("paypwd", password);
        store.changed();
        return ZozoServer.status(OK);
    }

    /** 513 when the account has no pay password, 200 when password is not it, else 0 (fine). */
    private static int checkPayPassword(Req req, JSONObject a) {
        String paypwd = a.optString("paypwd");
        if (paypwd.length() == 0) {
            return PAY_PWD_NOT_SET;
        }
        return paypwd.equals(req.str("password")) ? 0 : PASSWORD_ERROR;
    }

    /**
     * type=cashout, money, channel (1 Alipay), accountno, password (hash): the amount leaves the
     * usable balance to that Alipay account. data = the balances. 513, 200, 515 short.
     */
    private JSONObject cashout(Req req, JSONObject a) throws JSONException {
        long gk = a.optLong("globalkey");
        int pw = checkPayPassword(req, a);
        if (pw != 0) {
            return ZozoServer.status(pw);
        }
        long fen = fen(req.str("money"));
        String account = req.str("accountno");
        if (fen <= 0 || account.length() == 0 || req.num("channel") != 1) {
            return ZozoServer.status(BAD_REQUEST);
        }
        if (fen > wallet(gk).optLong("usable")) {
            return ZozoServer.status(CASHOUT_SHORT);
        }
        add(gk, "usable", -fen);
        newTrade(gk, TD_CASHOUT, fen, 1, "提现", "提现到支付宝账号 " + account, ST_DONE).put("accountno", account);
        return reply(balances(gk));
    }

    /**
     * type=yuetuoguan, tid, money, password (hash): the order's deposit moves from usable to
     * frozen and is kept for the order. data = the balances. 513, 200, 517 already paid, 518 short.
     */
    private JSONObject escrow(Req req, JSONObject a) throws JSONException {
        long gk = a.optLong("globalkey");
        long tid = req.lng("tid");
        long fen = fen(req.str("money"));
        if (tid <= 0 || fen <= 0) {
            return ZozoServer.status(BAD_REQUEST);
        }
        int pw = checkPayPassword(req, a);
        if (pw != 0) {
            return ZozoServer.status(pw);
        }
        if (store.row(T_ESCROWS, tid) != null) {
            return ZozoServer.status(ORDER_NOT_ESCROWABLE);
        }
        if (fen > wallet(gk).optLong("usable")) {
            return ZozoServer.status(PAY_SHORT);
        }
        add(gk, "usable", -fen);
        add(gk, "frozen", fen);
        JSONObject t = newTrade(gk, TD_FREEZE, fen, 0, "订单押金", "订单 " + tid + " 押金托管", ST_DONE);
        t.put("tid", tid);
        JSONObject e = new JSONObject();
        e.put("tid", tid);
        e.put("globalkey", gk);
        e.put("money", fen);
        e.put("tdid", t.optLong("tdid"));
        e.put("time", Store.now());
        store.put(T_ESCROWS, tid, e);
        return reply(balances(gk));
    }

    // ---------------------------------------------------------------- fapiao.php

    private JSONObject fapiao(long fid, long gk) {
        JSONObject fp = store.row(T_FAPIAO, fid);
        return fp != null && fp.optLong("globalkey") == gk ? fp : null;
    }

    /** The account's profiles, newest first. */
    private List<JSONObject> fapiaos(long gk) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject fp : store.rows(T_FAPIAO)) {
            if (fp.optLong("globalkey") == gk) {
                list.add(fp);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(y.optLong("fid"), x.optLong("fid"));
            }
        });
        return list;
    }

    /** A profile as Fapiao reads it. */
    private static JSONObject fapiaoJson(JSONObject fp) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("fid", fp.optLong("fid"));
        for (String k : FAPIAO_KEYS) {
            o.put(k, fp.optString(k));
        }
        return o;
    }

    /** type=getfapiaolist: data = the profiles, fid = the default one (0 none). */
    private JSONObject fapiaoList(long gk) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject fp : fapiaos(gk)) {
            data.put(fapiaoJson(fp));
        }
        return ZozoServer.status(OK).put("data", data).put("fid", wallet(gk).optLong("defaultfid"));
    }

    /**
     * type=addfapiao / updatefapiao (+fid), the profile's fields (all but memo required): data =
     * the stored profile. 514 at MAX_FAPIAO. None is the default until the user sets one.
     */
    private JSONObject saveFapiao(Req req, long gk, boolean add) throws JSONException {
        for (String k : FAPIAO_KEYS) {
            if (!k.equals("memo") && req.str(k).length() == 0) {
                return ZozoServer.status(BAD_REQUEST);
            }
        }
        JSONObject fp;
        if (add) {
            if (fapiaos(gk).size() >= MAX_FAPIAO) {
                return ZozoServer.status(FAPIAO_EXCEED_MAX);
            }
            long fid = store.nextId("fid", 1);
            fp = new JSONObject();
            fp.put("fid", fid);
            fp.put("globalkey", gk);
            fp.put("time", Store.now());
        } else {
            fp = fapiao(req.lng("fid"), gk);
            if (fp == null) {
                return ZozoServer.status(BAD_REQUEST);
            }
        }
        for (String k : FAPIAO_KEYS) {
            fp.put(k, req.str(k));
        }
        store.put(T_FAPIAO, fp.optLong("fid"), fp);
        return reply(fapiaoJson(fp));
    }

    /** type=delfapiao, fid: data = the default fid after it (the newest left when it was the default). */
    private JSONObject removeFapiao(Req req, long gk) throws JSONException {
        JSONObject fp = fapiao(req.lng("fid"), gk);
        if (fp == null) {
            return ZozoServer.status(BAD_REQUEST);
        }
        long fid = fp.optLong("fid");
        store.remove(T_FAPIAO, fid);
        JSONObject w = wallet(gk);
        if (w.optLong("defaultfid") == fid) {
            List<JSONObject> left = fapiaos(gk);
            w.put("defaultfid", left.isEmpty() ? 0L : left.get(0).optLong("fid"));
        }
        return ZozoServer.status(OK).put("data", w.optLong("defaultfid"));
    }
}
