/*
 * Maps TStaff entities to the T_Staff table for greenDAO, with bid as the SQLite row key and
 * eleven data columns. bindValues writes an entity into statement slots 1 to 12, and both
 * readEntity forms read the same columns back by cursor offset. The order in Properties,
 * createTable, bindValues and readEntity therefore has to stay the same in all four. Text columns
 * may be NULL and turn into null fields, while did, globalkey and hide are NOT NULL. Only the
 * stored fields pass through here; afid and fidlist on TStaff are not columns.
 */
package com.oblato.zozo.comdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.comdb.entity.TStaff;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_Staff".
*/
public class TStaffDao extends AbstractDao<TStaff, Long> {

    public static final String TABLENAME = "T_Staff";

    /**
     * Properties of entity TStaff.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is one less than its bind slot in bindValues and equal to the offset added
         * in readEntity. For example, Hide, ordinal 10, is bound at slot 11 and read at offset +
         * 10.
         */
        public final static Property Bid = new Property(0, Long.class, "bid", true, "BID");
        public final static Property Did = new Property(1, int.class, "did", false, "DID");
        public final static Property Globalkey = new Property(2, long.class, "globalkey", false, "GLOBALKEY");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Pinyin = new Property(4, String.class, "pinyin", false, "PINYIN");
        public final static Property Fids = new Property(5, String.class, "fids", false, "FIDS");
        public final static Property Zhiwu = new Property(6, String.class, "zhiwu", false, "ZHIWU");
        public final static Property Phone = new Property(7, String.class, "phone", false, "PHONE");
        public final static Property Telephone = new Property(8, String.class, "telephone", false, "TELEPHONE");
        public final static Property Workid = new Property(9, String.class, "workid", false, "WORKID");
        public final static Property Hide = new Property(10, boolean.class, "hide", false, "HIDE");
        public final static Property Avatar = new Property(11, String.class, "avatar", false, "AVATAR");
    };


    public TStaffDao(DaoConfig config) {
        super(config);
    }
    
    public TStaffDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // HIDE is an INTEGER column that holds a boolean as 1 or 0, since SQLite has no boolean
        // type.
        db.execSQL("CREATE TABLE " + constraint + "\"T_Staff\" (" +
                "\"BID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: bid
                "\"DID\" INTEGER NOT NULL ," + // 1: did
                "\"GLOBALKEY\" INTEGER NOT NULL ," + // 2: globalkey
                "\"NAME\" TEXT ," + // 3: name
                "\"PINYIN\" TEXT ," + // 4: pinyin
                "\"FIDS\" TEXT ," + // 5: fids
                "\"ZHIWU\" TEXT ," + // 6: zhiwu
                "\"PHONE\" TEXT ," + // 7: phone
                "\"TELEPHONE\" TEXT ," + // 8: telephone
                "\"WORKID\" TEXT ," + // 9: workid
                "\"HIDE\" INTEGER NOT NULL ," + // 10: hide
                "\"AVATAR\" TEXT );"); // 11: avatar
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Staff\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TStaff entity) {
        // Clearing all bindings first makes every null string field below go in as NULL rather
        // than keep the value bound for the previous entity on this reused statement.
        stmt.clearBindings();

        Long bid = entity.getBid();
        if (bid != null) {
            stmt.bindLong(1, bid);
        }
        // did and globalkey are primitives, so they are bound even when 0 and always satisfy their
        // NOT NULL columns.
        stmt.bindLong(2, entity.getDid());
        stmt.bindLong(3, entity.getGlobalkey());
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        String pinyin = entity.getPinyin();
        if (pinyin != null) {
            stmt.bindString(5, pinyin);
        }
        String fids = entity.getFids();
        if (fids != null) {
            stmt.bindString(6, fids);
        }
        String zhiwu = entity.getZhiwu();
        if (zhiwu != null) {
            stmt.bindString(7, zhiwu);
        }
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(8, phone);
        }
        String telephone = entity.getTelephone();
        if (telephone != null) {
            stmt.bindString(9, telephone);
        }
        String workid = entity.getWorkid();
        if (workid != null) {
            stmt.bindString(10, workid);
        }
        // true is stored as 1 and false as 0; readEntity turns any non-zero value back into true.
        stmt.bindLong(11, entity.getHide() ? 1L: 0L);
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(12, avatar);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the bid column, giving null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TStaff readEntity(Cursor cursor, int offset) {
        // Builds a new TStaff from one row, where offset is where this entity's columns start in
        // the cursor; with offset 0, for example, avatar comes from column 11. A NULL text column
        // gives a null field, not an empty string.
        TStaff entity = new TStaff(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // bid
            cursor.getInt(offset + 1), // did
            cursor.getLong(offset + 2), // globalkey
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pinyin
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fids
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // zhiwu
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // phone
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // telephone
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // workid
            cursor.getShort(offset + 10) != 0, // hide
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // avatar
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TStaff entity, int offset) {
        // Overwrites every stored field of an existing entity from the row, including the key;
        // fields that are not columns keep their current values.
        entity.setBid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDid(cursor.getInt(offset + 1));
        entity.setGlobalkey(cursor.getLong(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPinyin(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFids(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setZhiwu(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPhone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTelephone(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWorkid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setHide(cursor.getShort(offset + 10) != 0);
        entity.setAvatar(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TStaff entity, long rowId) {
        // Writes the row id SQLite assigned back into bid, so the entity can later be updated or
        // deleted by its key.
        entity.setBid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TStaff entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getBid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
