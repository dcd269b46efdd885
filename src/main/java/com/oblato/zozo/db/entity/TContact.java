/*
 * Holds a contact's profile and fills it from four sources: another TContact through setContact or
 * the copy constructor, a User model, a full JSON object, or a short JSON object with only a few
 * keys. Each loader treats bid and pinyin differently, so the source chosen decides whether the
 * key survives and whether pinyin is computed. getDispName picks memo over name for display, while
 * isInBlackList and getRealCType read separate bit ranges of ctype. Because several JSON keys
 * differ from the field names, the key-to-field mapping lives only in setContactByJson.
 */
package com.oblato.zozo.db.entity;

import com.oblato.zozo.common.pinyin.PinYin;
import com.oblato.zozo.model.User;

import org.json.JSONObject;

public class TContact {

    /**
     * bid is a boxed Long that setContactByUser and setContactByJson reset to null, while
     * setContact copies it and fromShortJson leaves it unchanged.
     */
    private Long bid;
    private long globalkey;
    private long comid;
    private String name;
    private String avatar;
    private String jxid;
    private String phone;
    private String memo;
    /**
     * ctype packs separate values: getRealCType returns its low four bits and isInBlackList tests
     * bit 0x0040.
     */
    private short ctype;
    private short gtype;
    private long ver;
    private long subVer;
    private long auth;
    private String tags;  // 用来存储联系人的签名
    private String companyname;
    private String job;
    private String truename;
    private int grade;
    private int jifen;
    private long birth;
    private short sex;
    private int area;
    private int industry;
    private String memophone;
    private String supplys;
    private String needs;
    private int tsave;
    /**
     * pinyin is set to an empty string by setContactByUser, to null by setContactByJson, and
     * computed from name only by fromShortJson.
     */
    private String pinyin;

    /**
     * The fields from email through locationtime lie outside the long constructor and are filled
     * by their setters, setContact, setContactByUser or setContactByJson.
     */
    private String email;
    private String telephone;
    private String website;
    private String interest;
    private int hometown_area;
    private String hometown;
    private String dialect;
    private double latitude;
    private double longitude;
    private long locationtime;

    public TContact() {
    }

    public TContact(Long bid) {
        this.bid = bid;
    }

    /**
     * Covers the first 27 fields only; pinyin and the ten fields from email to locationtime keep
     * their defaults of null, 0 or 0.0.
     */
    public TContact(Long bid, long globalkey, long comid, String name, String avatar, String jxid, String phone, String memo, short ctype, short gtype, long ver, long subVer, long auth, String tags, String companyname, String job, String truename, int grade, int jifen, long birth, short sex, int area, int industry, String memophone, String supplys, String needs, int tsave) {
        this.bid = bid;
        this.globalkey = globalkey;
        this.comid = comid;
        this.name = name;
        this.avatar = avatar;
        this.jxid = jxid;
        this.phone = phone;
        this.memo = memo;
        this.ctype = ctype;
        this.gtype = gtype;
        this.ver = ver;
        this.subVer = subVer;
        this.auth = auth;
        this.tags = tags;
        this.companyname = companyname;
        this.job = job;
        this.truename = truename;
        this.grade = grade;
        this.jifen = jifen;
        this.birth = birth;
        this.sex = sex;
        this.area = area;
        this.industry = industry;
        this.memophone = memophone;
        this.supplys = supplys;
        this.needs = needs;
        this.tsave = tsave;
    }

    public Long getBid() {
        return bid;
    }

    public void setBid(Long bid) {
        this.bid = bid;
    }

    public long getGlobalkey() {
        return globalkey;
    }

    public void setGlobalkey(long globalkey) {
        this.globalkey = globalkey;
    }

    public long getComid() {
        return comid;
    }

    public void setComid(long comid) {
        this.comid = comid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getJxid() {
        return jxid;
    }

    public void setJxid(String jxid) {
        this.jxid = jxid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public short getCtype() {
        return ctype;
    }

    public void setCtype(short ctype) {
        this.ctype = ctype;
    }

    public short getGtype() {
        return gtype;
    }

    public void setGtype(short gtype) {
        this.gtype = gtype;
    }

    public long getVer() {
        return ver;
    }

    public void setVer(long ver) {
        this.ver = ver;
    }

    public long getSubVer() {
        return subVer;
    }

    public void setSubVer(long subVer) {
        this.subVer = subVer;
    }

    public long getAuth() {
        return auth;
    }

    public void setAuth(long auth) {
        this.auth = auth;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getJifen() {
        return jifen;
    }

    public void setJifen(int jifen) {
        this.jifen = jifen;
    }

    public long getBirth() {
        return birth;
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    public short getSex() {
        return sex;
    }

    public void setSex(short sex) {
        this.sex = sex;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getIndustry() {
        return industry;
    }

    public void setIndustry(int industry) {
        this.industry = industry;
    }

    public String getMemophone() {
        return memophone;
    }

    public void setMemophone(String memophone) {
        this.memophone = memophone;
    }

    public String getSupplys() {
        return supplys;
    }

    public void setSupplys(String supplys) {
        this.supplys = supplys;
    }

    public String getNeeds() {
        return needs;
    }

    public void setNeeds(String needs) {
        this.needs = needs;
    }

    public int getTsave() {
        return tsave;
    }

    public void setTsave(int tsave) {
        this.tsave = tsave;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public int getHometown_area() {
        return hometown_area;
    }

    public void setHometown_area(int hometown_area) {
        this.hometown_area = hometown_area;
    }

    public String getHometown() {
        return hometown;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public String getDialect() {
        return dialect;
    }

    public void setDialect(String dialect) {
        this.dialect = dialect;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getLocationtime() {
        return locationtime;
    }

    public void setLocationtime(long locationtime) {
        this.locationtime = locationtime;
    }

    /**
     * Delegates to setContact so the field list is kept in one place; contact must not be null.
     */
    public TContact(TContact contact) {
        setContact(contact);
    }

    /**
     * Overwrites every field, bid included, with the source's values; it refills an existing
     * instance in place, so any reference to this object sees the new values.
     */
    public void setContact(TContact contact) {
        this.bid = contact.getBid();
        this.globalkey = contact.getGlobalkey();
        this.comid = contact.getComid();
        this.name = contact.getName();
        this.avatar = contact.getAvatar();
        this.jxid = contact.getJxid();
        this.phone = contact.getPhone();
        this.memo = contact.getMemo();
        this.ctype = contact.getCtype();
        this.gtype = contact.getGtype();
        this.ver = contact.getVer();
        this.subVer = contact.getSubVer();
        this.auth = contact.getAuth();
        this.tags = contact.getTags();
        this.companyname = contact.getCompanyname();
        this.job = contact.getJob();
        this.truename = contact.getTruename();
        this.grade = contact.getGrade();
        this.jifen = contact.getJifen();
        this.birth = contact.getBirth();
        this.sex = contact.getSex();
        this.area = contact.getArea();
        this.industry = contact.getIndustry();
        this.memophone = contact.getMemophone();
        this.supplys = contact.getSupplys();
        this.needs = contact.getNeeds();
        this.tsave = contact.getTsave();

        this.pinyin = contact.getPinyin();
        this.email = contact.getEmail();
        this.telephone = contact.getTelephone();
        this.website = contact.getWebsite();
        this.interest = contact.getInterest();
        this.hometown_area = contact.getHometown_area();
        this.hometown = contact.getHometown();
        this.dialect = contact.getDialect();
        this.latitude = contact.getLatitude();
        this.longitude = contact.getLongitude();
        this.locationtime = contact.getLocationtime();
    }

    /**
     * Copies the User fields with bid set to null; several names differ between the types, such as
     * company to companyname, birthday to birth and location to area. tsave is narrowed with an
     * int cast and pinyin becomes an empty string.
     */
    public void setContactByUser(User user) {
        this.bid = null;
        this.globalkey = user.globalkey;
        this.comid = user.comid;
        this.name = user.name;
        this.avatar = user.avatar;
        this.jxid = user.jxid;
        this.phone = user.phone;
        this.memo = user.memo;
        this.ctype = user.ctype;
        this.gtype = user.gtype;
        this.ver = user.ver;
        this.subVer = user.subVer;
        this.auth = user.auth;
        this.tags = user.tags;
        this.companyname = user.company;
        this.job = user.job;
        this.truename = user.truename;
        this.grade = user.grade;
        this.jifen = user.jifen;
        this.birth = user.birthday;
        this.sex = user.sex;
        this.area = user.location;
        this.industry = user.industry;
        this.memophone = user.memophone;
        this.supplys = user.supplys;
        this.needs = user.needs;
        this.tsave = (int)user.tsave;

        this.pinyin = "";
        this.email = user.email;
        this.telephone = user.telephone;
        this.website = user.website;
        this.interest = user.interest;
        this.hometown_area = user.hometown_area;
        this.hometown = user.hometown;
        this.dialect = user.dialect;
        this.latitude = user.latitude;
        this.longitude = user.longitude;
        this.locationtime = user.locationtime;
    }

    /**
     * A null json leaves the object unchanged. Several keys differ from field names: subver,
     * rights to auth, sign to tags, comname, degree to grade, hangye to industry, telphone to
     * telephone, hometownarea and date to locationtime. A missing key gives 0 through optInt and
     * optLong and an empty string through optString, while optDouble gives NaN, so latitude and
     * longitude become NaN rather than 0 when absent.
     */
    public void setContactByJson(JSONObject json) {
        if(json!=null){
            this.bid = null;
            this.globalkey = json.optLong("globalkey");
            this.comid = json.optLong("comid");
            this.name = json.optString("name");
            this.avatar = json.optString("avatar");
            this.jxid = json.optString("jxid");
            this.phone = json.optString("phone");
            this.memo = json.optString("memo");
            // The JSON int is narrowed to short, so values above 32767 wrap; 32768 becomes -32768.
            this.ctype = (short)json.optInt("ctype");
            this.gtype = (short)json.optInt("gtype");
            this.ver = json.optLong("ver");
            this.subVer = json.optLong("subver");
            this.auth = json.optLong("rights");
            this.tags = json.optString("sign");
            this.companyname = json.optString("comname");
            this.job = json.optString("job");
            this.truename = json.optString("truename");
            this.grade = json.optInt("degree");
            this.jifen = json.optInt("jifen");
            this.birth = json.optLong("birth");
            this.sex = (short)json.optInt("sex");
            this.area = json.optInt("area");
            this.industry = json.optInt("hangye");
            this.memophone = json.optString("memophone");
            this.supplys = json.optString("supplys");
            this.needs = json.optString("needs");
            // tsave is reset to 0 and pinyin to null whatever the JSON holds.
            this.tsave = 0;
            this.pinyin = null;
            this.email = json.optString("email");
            this.telephone = json.optString("telphone");
            this.website = json.optString("website");
            this.interest = json.optString("interest");
            this.hometown_area = json.optInt("hometownarea");
            this.hometown = json.optString("hometown");
            this.dialect = json.optString("dialect");
            this.latitude = json.optDouble("latitude");
            this.longitude = json.optDouble("longitude");
            this.locationtime = json.optLong("date");
        }
    }

    /**
     * Reads only globalkey, name, avatar, ctype and phone, resets ver to 0 and sets the remaining
     * profile strings to empty strings so they are not null. bid, comid, gtype, the numeric
     * profile fields and the fields from email to locationtime keep their prior values; json must
     * not be null.
     */
    public void fromShortJson(JSONObject json)
    {
        this.globalkey = json.optLong("globalkey");
        this.name = json.optString("name");
        this.avatar = json.optString("avatar");
        this.ctype = (short)json.optInt("ctype");
        this.phone = json.optString("phone");
        this.ver = 0;

        // Runs after name is assigned from the JSON, so pinyin matches the new name rather than
        // the previous one.
        this.pinyin = PinYin.getPinyin(name);

        this.jxid = "";
        this.memo = "";
        this.tags = "";
        this.companyname = "";
        this.job = "";
        this.truename = "";
        this.memophone = "";
        this.supplys = "";
        this.needs = "";
    }

    public String getDispName()
    {
        // memo wins only when it is non-null and non-empty; with memo "" the method returns name,
        // which may itself be null.
        if(memo!=null && memo.length()>0){
            return memo;
        }
        return name;
    }

    public boolean isInBlackList()
    {
        // Tests bit 0x0040 of ctype: 0x0043 gives 0x0040, which is greater than 0, so true; 0x0003
        // gives 0, so false.
        return (ctype&0x0040)>0;
    }

    public short getRealCType()
    {
        // Keeps the low four bits, so the result lies between 0 and 15; ctype 0x0043 gives 3,
        // dropping the 0x0040 flag.
        return (short)(ctype&0x000F);
    }
}
