/*
 * Maps TContact objects to rows of the SQLite table T_Contact on top of greenDAO's AbstractDao,
 * keyed by the nullable Long bid. The static createTable and dropTable manage the schema.
 * bindValues copies an entity into a prepared statement for writing, and readKey and both
 * readEntity overloads turn a cursor row back into a key or an entity. After an insert,
 * updateKeyAfterInsert writes the new row id into the entity. All of these rely on one column
 * order, 0 to 26, shared by Properties, the CREATE TABLE text, the bind positions (shifted by one)
 * and the cursor offsets, so a column that is added or moved must change in every place.
 */
package com.oblato.zozo.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.db.entity.TContact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_Contact".
*/
public class TContactDao extends AbstractDao<TContact, Long> {

    /**
     * Name of the backing table; the SQL in createTable, dropTable and the index statement spells
     * the name out literally, so changing this constant alone does not rename the table.
     */
    public static final String TABLENAME = "T_Contact";

    /**
     * Properties of entity TContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the column's ordinal, Java type, entity field name, primary-key flag
         * and column name. The ordinal is the index used in readEntity and one less than the bind
         * position in bindValues. Bid is the only key, and its boxed Long type lets it be null
         * before the first insert.
         */
        public final static Property Bid = new Property(0, Long.class, "bid", true, "BID");
        public final static Property Globalkey = new Property(1, long.class, "globalkey", false, "GLOBALKEY");
        public final static Property Comid = new Property(2, long.class, "comid", false, "COMID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(4, String.class, "avatar", false, "AVATAR");
        public final static Property Jxid = new Property(5, String.class, "jxid", false, "JXID");
        public final static Property Phone = new Property(6, String.class, "phone", false, "PHONE");
        public final static Property Memo = new Property(7, String.class, "memo", false, "MEMO");
        public final static Property Ctype = new Property(8, short.class, "ctype", false, "CTYPE");
        public final static Property Gtype = new Property(9, short.class, "gtype", false, "GTYPE");
        public final static Property Ver = new Property(10, long.class, "ver", false, "VER");
        public final static Property SubVer = new Property(11, long.class, "subVer", false, "SUB_VER");
        public final static Property Auth = new Property(12, long.class, "auth", false, "AUTH");
        public final static Property Tags = new Property(13, String.class, "tags", false, "TAGS");
        public final static Property Companyname = new Property(14, String.class, "companyname", false, "COMPANYNAME");
        public final static Property Job = new Property(15, String.class, "job", false, "JOB");
        public final static Property Truename = new Property(16, String.class, "truename", false, "TRUENAME");
        public final static Property Grade = new Property(17, int.class, "grade", false, "GRADE");
        public final static Property Jifen = new Property(18, int.class, "jifen", false, "JIFEN");
        public final static Property Birth = new Property(19, long.class, "birth", false, "BIRTH");
        public final static Property Sex = new Property(20, short.class, "sex", false, "SEX");
        public final static Property Area = new Property(21, int.class, "area", false, "AREA");
        public final static Property Industry = new Property(22, int.class, "industry", false, "INDUSTRY");
        public final static Property Memophone = new Property(23, String.class, "memophone", false, "MEMOPHONE");
        public final static Property Supplys = new Property(24, String.class, "supplys", false, "SUPPLYS");
        public final static Property Needs = new Property(25, String.class, "needs", false, "NEEDS");
        public final static Property Tsave = new Property(26, int.class, "tsave", false, "TSAVE");
    };


    /**
     * Builds the DAO from a config alone, with no session attached.
     */
    public TContactDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Builds the DAO with the given DaoSession passed on to the base class.
     */
    public TContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for the index statement below, so with ifNotExists false,
        // calling this on an existing schema makes the CREATE TABLE throw and the index statement
        // is never reached.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except BID is NOT NULL and GLOBALKEY is UNIQUE, so inserting a second row
        // with an existing globalkey fails with a constraint error. BID is an INTEGER PRIMARY KEY,
        // so SQLite uses it as the row id and assigns it when the statement leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"T_Contact\" (" +
                "\"BID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: bid
                "\"GLOBALKEY\" INTEGER NOT NULL UNIQUE ," + // 1: globalkey
                "\"COMID\" INTEGER NOT NULL ," + // 2: comid
                "\"NAME\" TEXT NOT NULL ," + // 3: name
                "\"AVATAR\" TEXT NOT NULL ," + // 4: avatar
                "\"JXID\" TEXT NOT NULL ," + // 5: jxid
                "\"PHONE\" TEXT NOT NULL ," + // 6: phone
                "\"MEMO\" TEXT NOT NULL ," + // 7: memo
                "\"CTYPE\" INTEGER NOT NULL ," + // 8: ctype
                "\"GTYPE\" INTEGER NOT NULL ," + // 9: gtype
                "\"VER\" INTEGER NOT NULL ," + // 10: ver
                "\"SUB_VER\" INTEGER NOT NULL ," + // 11: subVer
                "\"AUTH\" INTEGER NOT NULL ," + // 12: auth
                "\"TAGS\" TEXT NOT NULL ," + // 13: tags
                "\"COMPANYNAME\" TEXT NOT NULL ," + // 14: companyname
                "\"JOB\" TEXT NOT NULL ," + // 15: job
                "\"TRUENAME\" TEXT NOT NULL ," + // 16: truename
                "\"GRADE\" INTEGER NOT NULL ," + // 17: grade
                "\"JIFEN\" INTEGER NOT NULL ," + // 18: jifen
                "\"BIRTH\" INTEGER NOT NULL ," + // 19: birth
                "\"SEX\" INTEGER NOT NULL ," + // 20: sex
                "\"AREA\" INTEGER NOT NULL ," + // 21: area
                "\"INDUSTRY\" INTEGER NOT NULL ," + // 22: industry
                "\"MEMOPHONE\" TEXT NOT NULL ," + // 23: memophone
                "\"SUPPLYS\" TEXT NOT NULL ," + // 24: supplys
                "\"NEEDS\" TEXT NOT NULL ," + // 25: needs
                "\"TSAVE\" INTEGER NOT NULL );"); // 26: tsave
        // Index on the globalkey column, which lookups through Properties.Globalkey can use.
        db.execSQL("CREATE INDEX " + constraint + "IDX_T_Contact_GLOBALKEY ON T_Contact" +
                " (\"GLOBALKEY\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping a table in SQLite also removes its indexes, so IDX_T_Contact_GLOBALKEY needs no
        // separate drop; with ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Contact\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TContact entity) {
        // The statement may be reused across entities, and clearing resets every position to NULL;
        // without it, an entity whose bid is null would be written with the previous entity's key
        // instead of letting SQLite assign one.
        stmt.clearBindings();
 
        // Position 1 stays NULL for an unsaved entity, so the insert gets a fresh AUTOINCREMENT
        // key; for a saved one the existing key is bound.
        Long bid = entity.getBid();
        if (bid != null) {
            stmt.bindLong(1, bid);
        }
        // Bind positions are one-based, so column ordinal n goes to position n + 1; globalkey,
        // ordinal 1, binds at 2 and tsave, ordinal 26, at 27.
        stmt.bindLong(2, entity.getGlobalkey());
        stmt.bindLong(3, entity.getComid());
        // bindString rejects a null argument with an IllegalArgumentException, so every String
        // field must be non-null before a write, matching the NOT NULL columns.
        stmt.bindString(4, entity.getName());
        stmt.bindString(5, entity.getAvatar());
        stmt.bindString(6, entity.getJxid());
        stmt.bindString(7, entity.getPhone());
        stmt.bindString(8, entity.getMemo());
        // The short and int fields are widened to long here, since bindLong is the only integer
        // bind.
        stmt.bindLong(9, entity.getCtype());
        stmt.bindLong(10, entity.getGtype());
        stmt.bindLong(11, entity.getVer());
        stmt.bindLong(12, entity.getSubVer());
        stmt.bindLong(13, entity.getAuth());
        stmt.bindString(14, entity.getTags());
        stmt.bindString(15, entity.getCompanyname());
        stmt.bindString(16, entity.getJob());
        stmt.bindString(17, entity.getTruename());
        stmt.bindLong(18, entity.getGrade());
        stmt.bindLong(19, entity.getJifen());
        stmt.bindLong(20, entity.getBirth());
        stmt.bindLong(21, entity.getSex());
        stmt.bindLong(22, entity.getArea());
        stmt.bindLong(23, entity.getIndustry());
        stmt.bindString(24, entity.getMemophone());
        stmt.bindString(25, entity.getSupplys());
        stmt.bindString(26, entity.getNeeds());
        stmt.bindLong(27, entity.getTsave());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the entity's block; SQL NULL is read as null so an absent key is
        // not mistaken for 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TContact readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, which lets one cursor carry
        // several entities side by side; with offset 5, bid is read from column 5 and tsave from
        // column 31. Only bid is null-checked; the other getters assume the NOT NULL schema.
        TContact entity = new TContact(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // bid
            cursor.getLong(offset + 1), // globalkey
            cursor.getLong(offset + 2), // comid
            cursor.getString(offset + 3), // name
            cursor.getString(offset + 4), // avatar
            cursor.getString(offset + 5), // jxid
            cursor.getString(offset + 6), // phone
            cursor.getString(offset + 7), // memo
            cursor.getShort(offset + 8), // ctype
            cursor.getShort(offset + 9), // gtype
            cursor.getLong(offset + 10), // ver
            cursor.getLong(offset + 11), // subVer
            cursor.getLong(offset + 12), // auth
            cursor.getString(offset + 13), // tags
            cursor.getString(offset + 14), // companyname
            cursor.getString(offset + 15), // job
            cursor.getString(offset + 16), // truename
            cursor.getInt(offset + 17), // grade
            cursor.getInt(offset + 18), // jifen
            cursor.getLong(offset + 19), // birth
            cursor.getShort(offset + 20), // sex
            cursor.getInt(offset + 21), // area
            cursor.getInt(offset + 22), // industry
            cursor.getString(offset + 23), // memophone
            cursor.getString(offset + 24), // supplys
            cursor.getString(offset + 25), // needs
            cursor.getInt(offset + 26) // tsave
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TContact entity, int offset) {
        // Refills an existing instance from the row with the same offsets as the constructor form;
        // every field is overwritten, so none of the old state survives.
        entity.setBid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGlobalkey(cursor.getLong(offset + 1));
        entity.setComid(cursor.getLong(offset + 2));
        entity.setName(cursor.getString(offset + 3));
        entity.setAvatar(cursor.getString(offset + 4));
        entity.setJxid(cursor.getString(offset + 5));
        entity.setPhone(cursor.getString(offset + 6));
        entity.setMemo(cursor.getString(offset + 7));
        entity.setCtype(cursor.getShort(offset + 8));
        entity.setGtype(cursor.getShort(offset + 9));
        entity.setVer(cursor.getLong(offset + 10));
        entity.setSubVer(cursor.getLong(offset + 11));
        entity.setAuth(cursor.getLong(offset + 12));
        entity.setTags(cursor.getString(offset + 13));
        entity.setCompanyname(cursor.getString(offset + 14));
        entity.setJob(cursor.getString(offset + 15));
        entity.setTruename(cursor.getString(offset + 16));
        entity.setGrade(cursor.getInt(offset + 17));
        entity.setJifen(cursor.getInt(offset + 18));
        entity.setBirth(cursor.getLong(offset + 19));
        entity.setSex(cursor.getShort(offset + 20));
        entity.setArea(cursor.getInt(offset + 21));
        entity.setIndustry(cursor.getInt(offset + 22));
        entity.setMemophone(cursor.getString(offset + 23));
        entity.setSupplys(cursor.getString(offset + 24));
        entity.setNeeds(cursor.getString(offset + 25));
        entity.setTsave(cursor.getInt(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TContact entity, long rowId) {
        // rowId is the id SQLite returned for the insert; because BID is the INTEGER PRIMARY KEY
        // it equals the stored key, so copying it into the entity lets a later update or delete
        // address the same row.
        entity.setBid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TContact entity) {
        // A null entity and an entity that was never inserted both give null.
        if(entity != null) {
            return entity.getBid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Answers the base class's updateability check with true; the setter-based readEntity and
        // updateKeyAfterInsert both change entities in place.
        return true;
    }
    
}
