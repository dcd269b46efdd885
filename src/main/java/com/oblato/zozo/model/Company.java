/*
 * Holds one company's profile as public fields, converts it to and from JSON and HTTP request
 * parameters, and keeps it in a per-company greenDAO SQLite file that is opened or switched by
 * initDbHelp. The profile is stored as a single JSON row in TBasic, while the org structure is
 * stored as rows in TDepart and TStaff. departsList() and staffMap() load those rows lazily into
 * an in-memory tree and a lookup map, and rebuildOrg discards both so the next access reloads
 * them. The WithVerUp methods each put one org write, a bump of the upper 16 bits of ver and a
 * re-save of the profile row into a single transaction. Saving and loading the profile row depend
 * on the logged-in user's company id, not only on this object's comid.
 */
package com.oblato.zozo.model;

import android.content.Context;
import android.util.Log;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.comdb.dao.DaoMaster;
import com.oblato.zozo.comdb.dao.DaoSession;
import com.oblato.zozo.comdb.dao.TDepartDao;
import com.oblato.zozo.comdb.dao.TStaffDao;
import com.oblato.zozo.comdb.entity.TBasic;
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.common.pinyin.PinYin;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance owns its open database helper while one is open; fini or closedb releases it.
 */
public class Company  {
    /////公司认证的状态定义
    public static final int CS_NOT_VERIFIED = 0;//未认证 0
    /**
     * status is read as bit flags by isCertificated and getCertStauts, so a status of 3 has both
     * the CS_VERIFYING and CS_VERIFIED bits and reads as verified.
     */
    public static final int CS_VERIFYING = 1;//认证中 1
    public static final int CS_VERIFIED = 2;//已认证 2

    //公司类型定义
    public static final int CT_COM = 1;//1:公司 2:政府单位 3:其他组织
    public static final int CT_GOV = 2;//1:公司 2:政府单位 3:其他组织
    public static final int CT_ORG = 3;//1:公司 2:政府单位 3:其他组织
    //公司规模的定义
    public static final int CS_50 = 1;//50人以下
    /**
     * These scale codes are a separate code set from the certification codes above, even though
     * they share the CS_ prefix; CS_150 and CS_VERIFIED are both 2.
     */
    public static final int CS_150 = 2;//51-150人
    public static final int CS_500 = 3; //151-500人
    public static final int CS_1000 = 4;//501-1000人
    public static final int CS_5000 = 5; //1001-5000人
    public static final int CS_10000 = 6;//5001-10000人
    public static final int CS_OTHER = 7;//10000人以上
    //公司人员的一些做操纵功能
    public static final int OSAS_NOTSTAFF = 0;//不是公司人员
    public static final int OSAS_STAFF = 1;//是公司人员
    public static final int OSAS_ISAPPLYING = 2;//正在申请中
    public static final int OSAS_APPLYDENIED = 3;//申请被拒绝
    public static final int OSAS_INVITING = 4;//正在邀请中
    public static final int OSAS_INVITEDENIED = 5;//被邀请拒绝

    /**
     * saveOrgCleanInstall compares these against each org entry's "type": 0 makes a TStaff row, 1
     * makes a TDepart row, and any other value, including OUT_COMPANY, is skipped.
     */
    public static final int OUT_STAFF = 0;//打印和显示员工
    public static final int OUT_DEPART = 1;//打印和显示部门
    public static final int OUT_COMPANY = 2;//打印和显示公司顶级

    public static final int NS_CHECK_PENDING = 1;//未审核
    public static final int NS_CHECKED = 2;//已经审核了

    //数据库名
    private static final String DBNAME = "jxcomdb_";

    //DB相关 db为空 companyid=0为未知 不能进行db操作
    private DaoMaster.DevOpenHelper openHelper;
    /**
     * daoMaster and daoSession are created together in openWritableDb and cleared together in
     * closedb.
     */
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    /**
     * initDbHelp compares this to the requested id to choose between reusing the open file and
     * reopening. closedb does not reset it, so it only means something while openHelper is
     * non-null.
     */
    private long DBComid = 0;//当前db对象对应的公司id

    public String contact;//文本
    /**
     * null means stale. When rebuilt, the first element is a synthetic root named after the
     * company, followed by flat copies of every TDepart row; each copy also links to its children.
     */
    private List<TDepart> departsList = null;//这个作统一cache管理
    /**
     * Keyed by each staff's globalkey. When two rows share a globalkey, the first one in pinyin
     * order is kept.
     */
    private Map<Long, TStaff> staffMap = null;//作为用户查询数据的内存实现

    public long comid;//公司id
    public String comname;//公司名称
    public String passwd;//公司密码
    public String office;//公司办公地点
    public String faren;//公司法人
    public int area;//地级名
    public int hangye;//行业
    public int money;//注册资金 万元的整数整数
    public int scale;//公司规模
    public String needs;//公司的需求
    public String supplys;//公司需要的帮助信息
    public String telephone;//电话
    public String email;//邮箱
    public String website;//公司网址
    public String desc;//公司简介
    public int type;//公司类型 1:商家 2:政府单位 3:其他组织

    public double longitude;//经度
    public double latitude;//纬度
    public long establish;//成立时间 手机的毫秒
    /**
     * The WithVerUp methods increment only the upper 16 bits and leave the lower 16 bits as they
     * were; checkBasicIsChanged compares the whole value.
     */
    public int ver;//版本计数 高16位随组织结构修改递增
    public String urlYYZZ;//营业证上传网址
    public String urlZZJG;//组织机构机代码证上传网址
    /**
     * Tested bitwise against CS_VERIFYING and CS_VERIFIED rather than compared for equality.
     */
    public int status;//0/1/2 0未审核状态，1认证处理中状态，2已经认证完毕状态

    public long mgrgk;//管理员的变量
    public long noticegk;//公告管理
    public long businessgk;//业务员管理

    /**
     * Sent and stored under the key "comaccount".
     */
    public String sComID;
    public String logo;//公司的LOGO

    /**
     * The defaults leave every string field non-null, which the equals calls in
     * checkBasicIsChanged rely on for this side of the comparison.
     */
    public Company() {
        initDefault();
    }

    /**
     * loadComBasic also calls this when no profile row exists, which resets comid to 0. It leaves
     * the database handles and the org caches alone.
     */
    private void initDefault() {
        comname = "";
        passwd = "";
        office = "";
        faren = "";
        urlYYZZ = "";
        urlZZJG = "";
        comid = 0;
        area = 0;
        hangye = 0;
        money = 0;
        scale = 0;
        type = 0;
        longitude = 0;
        latitude = 0;
        establish = 0;
        ver = 0;
        status = 0;
        needs = "";
        supplys = "";
        contact = "";
        telephone = "";
        email = "";
        website = "";
        desc = "";
        mgrgk = 0;
        noticegk = 0;
        businessgk = 0;
        sComID = "";
        logo = "";
    }

    //这个只是filter用的
    public static class CompanySearchResult {
        public String comname;
        public long comid;
        public long globalkey;
        public String logo;

        /**
         * Missing keys become "" or 0 through the opt getters. A null object leaves all four
         * fields unchanged.
         */
        public void fromBasicJson(JSONObject jo) {
            if (jo != null) {
                comname = jo.optString("comname");
                comid = jo.optLong("comid");
                globalkey = jo.optLong("globalkey");
                logo = jo.optString("logo");
            }
        }
    }

    /**
     * Copies every profile field one by one, but not the database handles, DBComid or the cached
     * org tree, so the target keeps its own database state. A null argument throws.
     */
    public void companyFromCompany(Company company) {
        comname = company.comname;
        passwd = company.passwd;
        office = company.office;
        faren = company.faren;
        urlYYZZ = company.urlYYZZ;
        urlZZJG = company.urlZZJG;
        comid = company.comid;
        area = company.area;
        hangye = company.hangye;
        money = company.money;
        scale = company.scale;
        type = company.type;
        longitude = company.longitude;
        latitude = company.latitude;
        establish = company.establish;
        ver = company.ver;
        status = company.status;
        needs = company.needs;
        supplys = company.supplys;
        contact = company.contact;
        telephone = company.telephone;
        email = company.email;
        website = company.website;
        desc = company.desc;
        mgrgk = company.mgrgk;
        noticegk = company.noticegk;
        businessgk = company.businessgk;
        sComID = company.sComID;
        logo = company.logo;
    }

    /* return true if basic changed*/
    public boolean checkBasicIsChanged(Company companyNew) {//检查基本信息是否变化
        // passwd, the two certificate URLs, comid, status, the three gk fields, sComID and logo
        // are not compared, so changing only those reports no change. A null string on companyNew
        // fails equals and counts as changed.
        return !(comname.equals(companyNew.comname)
                && office.equals(companyNew.office)
                && faren.equals(companyNew.faren)
                && area == companyNew.area
                && hangye == companyNew.hangye
                && money == companyNew.money
                && scale == companyNew.scale
                && type == companyNew.type
                && longitude == companyNew.longitude
                && latitude == companyNew.latitude
                && establish == companyNew.establish
                && needs.equals(companyNew.needs)
                && supplys.equals(companyNew.supplys)
                && contact.equals(companyNew.contact)
                && telephone.equals(companyNew.telephone)
                && email.equals(companyNew.email)
                && website.equals(companyNew.website)
                && desc.equals(companyNew.desc)
                && ver == companyNew.ver);
    }

    //公司注册参数
    public RequestParams toRegisterParams() {
        // Registers a new company, so comid is not sent; the password goes as "mgrpwd" and sComID
        // as "comaccount", along with the logged-in user's globalkey and web session.
        RequestParams requestParams = new RequestParams();
        requestParams.put("type", "create");
        requestParams.put("globalkey", Login.instance().globalkey);
        requestParams.put("session", Login.instance().websession);
        requestParams.put("comname", comname);
        requestParams.put("mgrpwd", passwd);
        requestParams.put("comaccount", sComID);
        requestParams.put("comtype", type);
        requestParams.put("area", area) ;
        return requestParams;
    }
    //修改基本信息
    public RequestParams toWebBasicParams() {
        // Wire names differ from field names: type is "comtype", telephone is "telphone" and desc
        // is "descr". fromBasicJson and toBasicJson use the same spellings, so a server echo maps
        // back onto the same fields.
        RequestParams requestParams = new RequestParams();
        requestParams.put("type", "modify");
        requestParams.put("globalkey", Login.instance().globalkey);
        requestParams.put("session", Login.instance().websession);
        requestParams.put("mgrpwd", passwd);
        requestParams.put("comid", comid);
        requestParams.put("comname", comname);
        requestParams.put("comtype", type);
        requestParams.put("hangye", hangye);
        requestParams.put("scale", scale);   //公司的规模
        requestParams.put("office", office);
        requestParams.put("latitude", latitude);
        requestParams.put("longitude", longitude);
        requestParams.put("faren", faren);
        requestParams.put("money", money);
        requestParams.put("establish", establish);
        requestParams.put("contact", contact);   //联系人
        requestParams.put("telphone", telephone);
        requestParams.put("email", email);
        requestParams.put("website", website);
        requestParams.put("descr", desc);
        requestParams.put("supplys", supplys);
        requestParams.put("needs", needs);
        requestParams.put("area", area);
        Log.d("[ZOZO]", "param: comid=" + comid);
        return requestParams;
    }

    /**
     * Every listed field is overwritten, so a key missing from jo resets its field to "" or 0. A
     * missing longitude or latitude becomes NaN through optDouble, and because NaN never equals
     * itself, checkBasicIsChanged then reports a change. passwd is not read.
     */
    public void fromBasicJson(JSONObject jo) {
        if (jo != null) {
            comname = jo.optString("comname");
            office = jo.optString("office");
            faren = jo.optString("faren");
            urlYYZZ = jo.optString("urlYYZZ");
            urlZZJG = jo.optString("urlZZJG");
            comid = jo.optLong("comid");
            area = jo.optInt("area");
            hangye =  jo.optInt("hangye");
            money = jo.optInt("money");
            scale = jo.optInt("scale");
            type = jo.optInt("comtype");
            longitude = jo.optDouble("longitude");
            latitude = jo.optDouble("latitude");
            establish = jo.optLong("establish");
            needs = jo.optString("needs");
            supplys = jo.optString("supplys");
            contact = jo.optString("contact");
            telephone = jo.optString("telphone");
            email = jo.optString("email");
            website = jo.optString("website");
            desc = jo.optString("descr");
            ver = jo.optInt("ver");
            status = jo.optInt("status");

            mgrgk = jo.optLong("mgrgk");
            noticegk = jo.optLong("noticegk");
            businessgk = jo.optLong("businessgk");

            sComID = jo.optString("comaccount");
            logo = jo.optString("logo");
        }
    }

    /**
     * Uses exactly the keys fromBasicJson reads, so a stored row reloads the same fields. passwd
     * is left out and therefore never reaches TBasic. put throws JSONException for a NaN or
     * infinite longitude or latitude.
     */
    public JSONObject toBasicJson() throws JSONException {
        JSONObject basic = new JSONObject();
        basic.put("comname", comname);
        basic.put("office", office);
        basic.put("faren", faren);
        basic.put("urlYYZZ", urlYYZZ);
        basic.put("urlZZJG", urlZZJG);
        basic.put("comid", comid);
        basic.put("area", area);
        basic.put("hangye", hangye);
        basic.put("money", money);
        basic.put("scale", scale);
        basic.put("comtype", type);
        basic.put("longitude", longitude);
        basic.put("latitude", latitude);
        basic.put("establish", establish);
        basic.put("needs", needs);
        basic.put("supplys", supplys);
        basic.put("contact", contact);
        basic.put("telphone", telephone);
        basic.put("email", email);
        basic.put("website", website);
        basic.put("descr", desc);
        basic.put("ver", ver);
        basic.put("status", status);

        basic.put("mgrgk", mgrgk);
        basic.put("noticegk", noticegk);
        basic.put("businessgk", businessgk);

        basic.put("comaccount", sComID);
        basic.put("logo", logo);
        return basic;
    }


    public void fini() {
        //释放一些db对象关系等等
        closedb();
    }

    /**
     * Nulls all three handles so the next initDbHelp opens afresh. It does nothing when no helper
     * is open.
     */
    public void closedb() {
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
            daoMaster = null;
            daoSession = null;
        }
    }

    /**
     * An id of 0 returns without opening anything, so daoSession stays as it was. Otherwise the
     * file name is built from the id; for example, id 42 gives "jxcomdb_42.db". Asking for the id
     * that is already open returns at once, and a different id closes the current file first.
     */
    public void initDbHelp(long companyid) {
        if (companyid == 0) {
            return;
        }
        if (openHelper != null) {
            if (DBComid == companyid) {
                Log.i("[ZOZO]", "COM db already opened");
                return;//db is already started
            }
            //close the db first
            closedb();
        }

        Context ctx = ZozoApp.getInstance().getApplicationContext();
        String DBName = DBNAME + companyid + ".db";
        ctx.getDatabasePath(DBName).getPath();
        DaoMaster.DevOpenHelper openHelpertmp = new DaoMaster.DevOpenHelper(
                ctx, DBName, null);
        openHelper = openHelpertmp;
        // DBComid is recorded only after the session opened, so a throw here leaves the previous
        // id in place.
        openWritableDb();
        DBComid = companyid;
        return;
    }

    /**
     * Keeps an existing session rather than creating a second one. It throws instead of returning
     * silently, because every caller goes on to use daoSession.
     */
    private void openWritableDb() {
        if (openHelper == null) {
            Log.e("[ZOZO]", "Company db#isInit not success or start,cause by openHelper is null");
            throw new RuntimeException("Company db#isInit not success or start,cause by openHelper is null");
        }
        if (daoSession == null) {
            daoMaster = new DaoMaster(openHelper.getWritableDatabase());
            daoSession = daoMaster.newSession();
        }
        if (daoSession == null) {
            Log.e("[ZOZO]", "Company db#isInit not success or start,cause by daoSession is null");
            throw new RuntimeException("Company db#isInit not success or start,cause by daoSession is null");
        }
    }

    public void saveToDisk(JSONObject root) {
    }

    /**
     * Writes only when a user is logged in, that user has a company, and this object's comid
     * equals that company. A Company loaded for some other company therefore never writes its
     * profile into the user's database.
     */
    public void saveToDiskBasic() {
        if (Login.instance().curLoginUser == null)
            return;
        long companyid = Login.instance().curLoginUser.comid;
        if (companyid == 0) {
            return;
        }
        if (comid != companyid) {//不对应
            return;
        }
        initDbHelp(companyid);
        // If toBasicJson throws, nothing is stored and the saved json stays as it was.
        String jsonstring = "";
        try {
            JSONObject jo = toBasicJson();
            jsonstring = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // TBasic is used as a one-row table: only the first row is read and rewritten, and any
        // further rows are left alone.
        List<TBasic> basicList = daoSession.getTBasicDao()
                .queryBuilder().build().list();
        if (basicList != null && basicList.size() > 0) {
            //update it
            TBasic tBasic = basicList.get(0);
            tBasic.setJson(jsonstring);
            TBasic newBasic = new TBasic(tBasic);
            daoSession.getTBasicDao().update(newBasic);
        } else {
            //create it
            TBasic tBasic = new TBasic();
            // A null key lets the insert assign the primary key.
            tBasic.setCid(null);
            tBasic.setJson(jsonstring);
            daoSession.getTBasicDao().insert(tBasic);
        }
    }

    //网络返回的信息 json是从网络下发的公司分身字段
    public void saveBasicFromJson(JSONObject json) {//不包含组织结构信息
        // Only the nested "combasic" object is used. The in-memory fields change even when
        // saveToDiskBasic then declines to write.
        if (json == null) {
            return;
        }
        JSONObject basicJson = json.optJSONObject("combasic");
        if (basicJson != null) {
            fromBasicJson(basicJson);
            saveToDiskBasic();
        }
    }

    /**
     * 包含所有的组织结构信息
     */
    //将json转化到tdepart 和tstaff里面去
    public void saveOrgCleanInstall(JSONObject json) {//这个函数是干净安装启用 等于一次新的同步
        // Replaces the whole org structure. A missing or empty "org" array returns before anything
        // is deleted, so the old rows survive. The deletes and inserts share one transaction, so
        // an exception rolls the tables back to their previous contents and propagates before
        // rebuildOrg runs.
        if (json == null || comid == 0) {//从json 读出数据
            return;
        }
        JSONArray orgArray = json.optJSONArray("org");
        if (orgArray == null || orgArray.length() == 0) {
            return;
        }
        Log.i("[ZOZO]", "saveOrg_CleanInstall start");
        initDbHelp(comid);
        daoSession.getDatabase().beginTransaction();
        try {
            daoSession.getTDepartDao().deleteAll();
            daoSession.getTStaffDao().deleteAll();

            for (int i = 0; i < orgArray.length(); i++) {
                JSONObject jsonUnit = orgArray.optJSONObject(i);
                if (jsonUnit != null) {
                    // An entry without "type" reads as 0 and is therefore stored as a staff.
                    int type = jsonUnit.optInt("type");
                    if (type == OUT_STAFF) {//staff

                        TStaff tStaff = new TStaff();
                        tStaff.fromJson(jsonUnit);
                        String name = tStaff.getName();
                        if (name != null && name.length() > 0) {
                            // Pinyin is filled in before the insert because loadCompanyDB orders
                            // staff by this column.
                            String pinyin = PinYin.getPinyin(name);
                            tStaff.setPinyin(pinyin);
                        }
                        // Clearing the key makes each insert create a new row instead of reusing
                        // any id carried in the JSON.
                        tStaff.setBid(null);
                        daoSession.getTStaffDao().insert(tStaff);
                    } else if (type == OUT_DEPART) {//depart
                        TDepart tDepart = new TDepart();
                        tDepart.fromJson(jsonUnit);
                        tDepart.setAid(null);
                        daoSession.getTDepartDao().insert(tDepart);
                    }
                }
            }
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
        rebuildOrg();
        Log.i("[ZOZO]", "saveOrg_CleanInstall finish");
    }

    //增量安装，目前只读取org数组，不做处理
    public void saveOrgStepInstall(JSONObject json) {
        if (json == null || comid == 0) {
            return;
        }
        JSONArray orgArray = json.optJSONArray("org");
        if (orgArray == null || orgArray.length() == 0) {
            return;
        }
    }

    //check all object
    public void initSaveDisk() {
        // Writes the profile row, then drops the cached tree so the next access reloads it from
        // the database.
        saveToDiskBasic();
        rebuildOrg();
    }

    public void loadFromDisk() {
        //load tbasic
        if (Login.instance().curLoginUser == null)
            return;
        // Uses the logged-in user's company id, not this object's comid, to choose the database
        // file.
        long companyid = Login.instance().curLoginUser.comid;
        if (companyid == 0) {
            return;
        }
        loadComBasic(companyid);
    }

    /**
     * Reads the first TBasic row. Malformed stored JSON is logged and leaves the current fields
     * untouched. If there is no row, initDefault runs and comid becomes 0, after which queryAStaff
     * and queryADepart return null.
     */
    private void loadComBasic(long companyid) {
        initDbHelp(companyid);
        TBasic tBasic = null;
        List<TBasic> basicList = daoSession.getTBasicDao()
                .queryBuilder().build().list();
        if (basicList != null && basicList.size() > 0) {
            tBasic = basicList.get(0);
        }
        if (tBasic != null) {
            try {
                JSONObject jo = new JSONObject(tBasic.getJson());
                fromBasicJson(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            initDefault();
        }
    }

    //从数据库中加载公司信息
    private void loadCompanyDB() {
        // Fills both departsList and staffMap from the logged-in user's database. It returns early
        // with no user or company, leaving both caches as they were, which is null when called
        // through the lazy getters.
        if (Login.instance().curLoginUser == null)
            return;
        long companyid = Login.instance().curLoginUser.comid;
        if (companyid == 0) {
            return;
        }
        initDbHelp(companyid);

        departsList = new ArrayList<TDepart>();
        staffMap = new HashMap<Long, TStaff>();
        // The synthetic root exists only in memory and is never written to TDepart.
        TDepart comRoot = new TDepart(null, 0, -1, 0, comname, 0);
        departsList.add(comRoot);
        //merge departs
        List<TDepart> dbDepartList = null;
        // Rows come back in seq order, and the linking below walks the lists in that order, so
        // each department's children end up sorted by seq.
        dbDepartList =  daoSession.getTDepartDao().queryBuilder().orderAsc(TDepartDao.Properties.Seq).build().list();
        if (dbDepartList != null && dbDepartList.size() > 0) {
            for (TDepart c : dbDepartList) {
                departsList.add(new TDepart(c, true));
            }
        }
        //cleanup sort the list
        if (departsList != null && departsList.size() > 1) {
            // cpDeparts holds the departments not yet attached to a parent, with the root
            // excluded. For each d, every remaining p whose fid equals d's did is appended to
            // d.departs and then dropped from cpDeparts, so it cannot be attached again. For
            // example, if A has did 5 and B has fid 5, then B becomes a child of A when A is
            // visited. Whatever is left over is counted in the log below.
            List<TDepart> cpDeparts = new ArrayList<>();
            cpDeparts.addAll(departsList);
            cpDeparts.remove(comRoot);
            for (TDepart d : departsList) {
                for (TDepart p : cpDeparts) {
                    long fid = d.getDid();
                    if (fid == p.getFid()) {//如果找到父亲那么我就是孩子
                        if (d.departs == null) {
                            d.departs = new ArrayList<>();
                        }
                        d.departs.add(p);
                    }
                }
                if (d.departs == null || d.departs.size() <= 0) {//没有子部门
                    continue;
                }
                for (TDepart r : d.departs) {
                    cpDeparts.remove(r);
                    //依次从cpDeparts中删除孩子的节点
                }
            }
            //如果有非公司根节点的遗留的孤节点，那么数据规则有大问题
            Log.e("[ZOZO]", "error depart num:"+cpDeparts.size());
        }
        //classify the staffs
            List<TStaff> tdbStaffList =  daoSession.getTStaffDao().queryBuilder().orderAsc(TStaffDao.Properties.Pinyin
            , TStaffDao.Properties.Did).build().list();;
        // Staff come back ordered by pinyin and then by did, so each department's staff list is
        // alphabetical by pinyin.
        if (tdbStaffList != null && tdbStaffList.size() > 0) {
            List<TStaff> tStaffList = new ArrayList<>();
            for (TStaff t : tdbStaffList) {
                tStaffList.add(new TStaff(t, true));
            }
            for (TStaff f : tStaffList) {
                // anlyseFids runs on every staff before isParent is consulted in the loop below.
                f.anlyseFids();
                //添加到HASH去
                if (!staffMap.containsKey(f.getGlobalkey())) {
                    // The first staff for each globalkey in pinyin order wins, and later
                    // duplicates are skipped.
                    staffMap.put(f.getGlobalkey(), f);
                }
            }
            //排序+分类tree
            //cheat 构造父子能够看的结构
            List<TStaff> cpStaffs = new ArrayList<>();
            cpStaffs.addAll(tStaffList);
            if (departsList != null && departsList.size() > 0) {
                for (TDepart d : departsList) {
                    for (TStaff f : tStaffList) {
                        // One staff object is added to every department for which isParent is
                        // true, so it can appear under several departments and is counted in each
                        // of them.
                        boolean isparent = f.isParent(d.getDid());
                        if (isparent) {
                            if (d.staffs == null) {
                                d.staffs = new ArrayList<>();
                            }
                            d.staffs.add(f);
                        }
                    }
                    if (d.staffs == null || d.staffs.size() <= 0) {
                        continue;
                    }
                    for (TStaff r : d.staffs) {
                        // Only staff with a null fidlist are removed from the leftover list, so
                        // the logged count includes every attached staff that has a fidlist.
                        if (r.fidlist == null) {
                            cpStaffs.remove(r);
                        }

                    }
                }
                //如果有非公司根节点的遗留的孤节点，那么数据规则有大问题
                Log.e("[ZOZO]", "n parent staff num:"+cpStaffs.size());
            }
        }

        // Totals are set only on departments reachable from the root. Departments left unattached
        // keep whatever totalStaffs they had.
        countMyStaffs(comRoot);
    }

    //count my staffs
    private int countMyStaffs(TDepart depart) {
        // Each department's total is its direct staff plus its sub-departments' totals. For
        // example, a root with 2 direct staff and one child holding 3 gets 5, and the child gets
        // 3.
        int total = 0;
        if (depart.departs != null && depart.departs.size() > 0) {
            Log.d("[ZOZO]", "depart:" +depart.getName() +" size:" +depart.departs.size()
                    +" data:"+depart.toString());
            for (TDepart d : depart.departs) {
                total += countMyStaffs(d);
            }
        }
        if (depart.staffs != null && depart.staffs.size() > 0) {
            total += depart.staffs.size();
        }
        depart.totalStaffs = total;
        return total;
    }



    /**
     * An upsert keyed on did. Reusing the found row's aid makes update rewrite that row; otherwise
     * a null aid lets insert assign one, which is copied back. Returns the new copy, and the
     * argument's aid is not changed here. It relies on the caller having opened the database.
     */
    private TDepart saveDepart(TDepart depart) {
        List<TDepart> dbDepartList = daoSession.getTDepartDao().queryBuilder()
                .where(TDepartDao.Properties.Did.eq(depart.getDid()))
                .limit(1).build().list();
        TDepart newDepart = new TDepart(depart);
        if (dbDepartList != null && dbDepartList.size() > 0) {
            newDepart.setAid(dbDepartList.get(0).getAid());
            daoSession.getTDepartDao().update(newDepart);
            Log.d("[ZOZO]", "update depart:"+newDepart.getName());
        } else {
            newDepart.setAid(null);
            long aid = daoSession.getTDepartDao().insert(newDepart);
            newDepart.setAid(aid);
            Log.d("[ZOZO]", "insert depart:"+newDepart.getName());
        }
        return newDepart;
    }

    /**
     * The existing row is located by its did column, with a limit of 1. When found, its bid is
     * reused so update rewrites that row; otherwise a new row is inserted. Pinyin is recomputed on
     * every save, and an empty or null name leaves it as copied.
     */
    private TStaff saveStaff(TStaff staff) {
        List<TStaff> tStaffList = daoSession.getTStaffDao().queryBuilder()
                .where(TStaffDao.Properties.Did.eq(staff.getDid()))
                .limit(1).build().list();
        TStaff newStaff = new TStaff(staff);
        String name = newStaff.getName();
        if (name != null && name.length() > 0) {
            String pinyin = PinYin.getPinyin(name);
            newStaff.setPinyin(pinyin);
        }
        if (tStaffList != null && tStaffList.size() > 0) {
            newStaff.setBid(tStaffList.get(0).getBid());
            daoSession.getTStaffDao().update(newStaff);
            Log.d("[ZOZO]", "update staff:"+newStaff.getName());
        } else {
            newStaff.setBid(null);
            long bid = daoSession.getTStaffDao().insert(newStaff);
            newStaff.setBid(bid);
            Log.d("[ZOZO]", "insert staff:"+newStaff.getName());
        }
        return newStaff;
    }

    /**
     * Deletes the first row whose did matches. When no row matches, nothing happens.
     */
    private void removeDepart(TDepart depart) {
        List<TDepart> dbDepartList = daoSession.getTDepartDao().queryBuilder()
                .where(TDepartDao.Properties.Did.eq(depart.getDid()))
                .limit(1).build().list();
        if (dbDepartList != null && dbDepartList.size() > 0) {
            TDepart newDepart = new TDepart(dbDepartList.get(0));
            daoSession.getTDepartDao().delete(newDepart);
            Log.d("[ZOZO]", "delete depart:"+newDepart.getName());
        }
    }

    /**
     * Like removeDepart, the row to delete is chosen by the did column.
     */
    private void removeStaff(TStaff staff) {
        List<TStaff> tStaffList = daoSession.getTStaffDao().queryBuilder()
                .where(TStaffDao.Properties.Did.eq(staff.getDid()))
                .limit(1).build().list();
        if (tStaffList != null && tStaffList.size() > 0) {
            TStaff newStaff = new TStaff(tStaffList.get(0));
            daoSession.getTStaffDao().delete(newStaff);
            Log.d("[ZOZO]", "delete staff:"+newStaff.getName());
        }
    }

    //fast access and modify the orgs --------------------------------------------------------
    public void insertOrUpdateAStaff(TStaff staff) {//for api
        // Does nothing while comid is 0. The cached tree is not dropped, so departsList() and
        // staffMap() keep returning the old data until rebuildOrg runs.
        if (comid == 0) {
            return;
        }
        initDbHelp(comid);

        saveStaff(staff);
    }

    /**
     * Same rules as insertOrUpdateAStaff: it is skipped while comid is 0 and it leaves the cache
     * stale.
     */
    public void insertOrUpdateADepart(TDepart depart) {//or update a depart //for api
        if (comid == 0) {
            return;
        }
        initDbHelp(comid);
        saveDepart(depart);

    }

    /**
     * Only clears the references. The next departsList() or staffMap() call runs loadCompanyDB,
     * which rebuilds both caches.
     */
    public void rebuildOrg() {
        departsList = null;
        staffMap = null;
    }

    /**
     * Can return null when no user is logged in or the user has no company.
     */
    public List<TDepart> departsList() {
        if (departsList == null) {
            loadCompanyDB();
        }
        return departsList;
    }

    /**
     * Same lazy load as departsList(), and it can likewise return null.
     */
    public Map<Long, TStaff> staffMap() {
        if (staffMap == null) {
            loadCompanyDB();
        }
        return staffMap;
    }

    //add a depart with version up
    public void addADepartWithVerUp(TDepart tDepart) {
        // The depart write and the ver save to TBasic share one transaction, so both commit
        // together or neither does.
        initDbHelp(comid);
        // The nested initDbHelp call sees the same comid and reuses the open session, so the
        // depart write joins this transaction. If saveToDiskBasic skips because comid differs from
        // the logged-in user's company, the depart write still commits while the new ver stays in
        // memory only.
        daoSession.getDatabase().beginTransaction();
        try {
            insertOrUpdateADepart(tDepart);
            int i = ver;
            int h = i & 0xffff0000;
            int l = i & 0x0000ffff;
            // For example, ver 0x00030007 gives a high part of 3, which becomes 4, so ver becomes
            // 0x00040007. Because the shift is signed, a high part of 0xFFFF reads as -1 and wraps
            // to 0.
            i = (h>>16) + 1;
            ver = i << 16 | l;
            saveToDiskBasic();
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
    }

    public void editADepartWithVerUp(TDepart tDepart, boolean adjustseq) {//版本号大提升
        initDbHelp(comid);
        daoSession.getDatabase().beginTransaction();
        try {
            // The parent is looked up in the logged-in user's cached company tree, which is not
            // rebuilt by this method.
            if (adjustseq) {//need modify the sequnce
                //从当前的公司里面get到父部门的子部门，重新排列序号
                TDepart tpDepart = Login.instance().getCompany().queryADepart(tDepart.getFid());
                // When no cached parent is found, seq is set to the department's own did.
                if (tpDepart == null) {//根节点
                    tDepart.setSeq(tDepart.getDid());
                    insertOrUpdateADepart(tDepart);
                } else {
                    // Existing children are renumbered 1..n in their current list order, and the
                    // edited department gets n+1; for example, three children become 1, 2 and 3
                    // and the edited one becomes 4. If tDepart is already among them, it is saved
                    // twice and the second save wins. When the parent has no children, nothing is
                    // written, but ver is still bumped.
                    if (tpDepart.departs != null && tpDepart.departs.size() > 0) {
                        for (int i = 0; i < tpDepart.departs.size(); i++) {
                            TDepart d = tpDepart.departs.get(i);
                            if (d == null)
                                continue;
                            d.setSeq(i + 1);
                            insertOrUpdateADepart(d);
                        }
                        tDepart.setSeq(tpDepart.departs.size() + 1);
                        insertOrUpdateADepart(tDepart);
                    }
                }

            } else {
                // Without reordering, seq is set to the department's own did.
                tDepart.setSeq(tDepart.getDid());
                insertOrUpdateADepart(tDepart);

            }
            int i = ver;
            int h = i & 0xffff0000;
            int l = i & 0x0000ffff;
            i = (h>>16) + 1;
            ver = i << 16 | l;
            saveToDiskBasic();
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
    }

    //remove a depart with version up
    public void removeADepartWithVerUp(TDepart tDepart) {
        // Deletes only the department's own row; its sub-departments and staff rows are left in
        // their tables.
        initDbHelp(comid);
        daoSession.getDatabase().beginTransaction();
        try {
            removeDepart(tDepart);
            int i = ver;
            int h = i & 0xffff0000;
            int l = i & 0x0000ffff;
            i = (h>>16) + 1;
            ver = i << 16 | l;
            saveToDiskBasic();
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
    }


    //add a staff with version up
    public void addAStaffWithVerUp(TStaff tStaff) {
        // Same transaction and ver bump as addADepartWithVerUp, applied to a staff upsert.
        initDbHelp(comid);
        daoSession.getDatabase().beginTransaction();
        try {
            insertOrUpdateAStaff(tStaff);
            int i = ver;
            int h = i & 0xffff0000;
            int l = i & 0x0000ffff;
            i = (h>>16) + 1;
            ver = i << 16 | l;
            saveToDiskBasic();
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
    }

    //edit a staff with version up
    public void editAStaffWithVerUp(TStaff tStaff) {

        // Does the same as addAStaffWithVerUp, because insertOrUpdateAStaff already updates an
        // existing row.
        initDbHelp(comid);
        daoSession.getDatabase().beginTransaction();
        try {
            insertOrUpdateAStaff(tStaff);
            int i = ver;
            int h = i & 0xffff0000;
            int l = i & 0x0000ffff;
            i = (h>>16) + 1;
            ver = i << 16 | l;
            saveToDiskBasic();
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }


    }

    //remove a staff with version up
    public void removeAStaffWithVerUp(TStaff tStaff) {

        // Deletes one staff row chosen by did, then bumps ver in the same transaction.
        initDbHelp(comid);
        daoSession.getDatabase().beginTransaction();
        try {
            removeStaff(tStaff);
            int i = ver;
            int h = i & 0xffff0000;
            int l = i & 0x0000ffff;
            i = (h>>16) + 1;
            ver = i << 16 | l;
            saveToDiskBasic();
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
    }


    public void doExitCompany() {
    }

    ///快速搜索当前id的staff
    public TStaff queryAStaff(long gk) {
        // Returns null when comid is 0, when the map cannot be built, or when gk is absent. The
        // first call triggers a full load of the org tree.
        if (comid == 0) {
            return null;
        }
        TStaff staff = null;
        Map<Long, TStaff> mapStaff = staffMap();
        if (mapStaff == null) return  null;
        staff = mapStaff.get(gk);
        return staff;
    }

    /**
     * Scans the flat list, so departments at any depth are found; the first match is returned, and
     * a miss returns null.
     */
    public TDepart queryADepart(long did) {
        if (comid == 0) {
            return null;
        }
        TDepart depart = null;
        List<TDepart> listDepart = departsList();
        if (listDepart == null)
            return depart;
        for (TDepart d: listDepart) {
            if (d.getDid() == did) {
                depart = d;
                break;
            }
        }
        return depart;
    }

    /**
     * For example, status 2 or 3 gives true and status 1 gives false.
     */
    public boolean isCertificated() {
        return ((status & CS_VERIFIED) > 0);
    }

    public static boolean isCertificated(int stat) {
        return ((stat & CS_VERIFIED) > 0);

    }
    //得到认证状态
    public int getCertStauts() {
        // The verified bit takes priority over the verifying bit: status 3 gives CS_VERIFIED, 1
        // gives CS_VERIFYING, and 0 or 4 gives CS_NOT_VERIFIED.
        int bit1 = status & CS_VERIFIED;
        int bit2 = status & CS_VERIFYING;
        return (bit1 > 0) ? CS_VERIFIED : (bit2 > 0) ? CS_VERIFYING: CS_NOT_VERIFIED;
    }
}
