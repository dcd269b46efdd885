/*
 * Maps TDepart entities to the T_Depart table for greenDAO, with aid as the SQLite row key and
 * did, fid, seq, name and globalkey as data columns. createTable and dropTable build their SQL,
 * and bindValues writes an entity's fields into statement slots 1 to 6. The two readEntity forms
 * read them back in the same column order, either into a new object or into an existing one. Only
 * aid and name may be NULL; the int and long columns are NOT NULL and are always bound.
 */
package com.oblato.zozo.comdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.comdb.entity.TDepart;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_Depart".
*/
public class TDepartDao extends AbstractDao<TDepart, Long> {

    public static final String TABLENAME = "T_Depart";

    /**
     * Properties of entity TDepart.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 5 match the column order of createTable and the cursor offsets of
         * readEntity, so adding a column means changing all three together.
         */
        public final static Property Aid = new Property(0, Long.class, "aid", true, "AID");
        public final static Property Did = new Property(1, int.class, "did", false, "DID");
        public final static Property Fid = new Property(2, int.class, "fid", false, "FID");
        public final static Property Seq = new Property(3, int.class, "seq", false, "SEQ");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Globalkey = new Property(5, long.class, "globalkey", false, "GLOBALKEY");
    };


    public TDepartDao(DaoConfig config) {
        super(config);
    }
    
    public TDepartDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // did, fid, seq and globalkey are declared NOT NULL, which matches bindValues binding them
        // without a check from primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"T_Depart\" (" +
                "\"AID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: aid
                "\"DID\" INTEGER NOT NULL ," + // 1: did
                "\"FID\" INTEGER NOT NULL ," + // 2: fid
                "\"SEQ\" INTEGER NOT NULL ," + // 3: seq
                "\"NAME\" TEXT ," + // 4: name
                "\"GLOBALKEY\" INTEGER NOT NULL );"); // 5: globalkey
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Depart\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TDepart entity) {
        stmt.clearBindings();

        // A null aid leaves slot 1 unbound, so it goes in as NULL and SQLite assigns the next row
        // id on insert.
        Long aid = entity.getAid();
        if (aid != null) {
            stmt.bindLong(1, aid);
        }
        stmt.bindLong(2, entity.getDid());
        stmt.bindLong(3, entity.getFid());
        stmt.bindLong(4, entity.getSeq());
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
        stmt.bindLong(6, entity.getGlobalkey());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TDepart readEntity(Cursor cursor, int offset) {
        // Primitive columns are read with getInt and getLong without a null check, which the NOT
        // NULL schema allows. The nullable aid and name become null rather than 0 or an empty
        // string.
        TDepart entity = new TDepart(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // aid
            cursor.getInt(offset + 1), // did
            cursor.getInt(offset + 2), // fid
            cursor.getInt(offset + 3), // seq
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.getLong(offset + 5) // globalkey
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TDepart entity, int offset) {
        entity.setAid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDid(cursor.getInt(offset + 1));
        entity.setFid(cursor.getInt(offset + 2));
        entity.setSeq(cursor.getInt(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGlobalkey(cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TDepart entity, long rowId) {
        // rowId is the id SQLite gave the new row; storing it in aid lets a later update or delete
        // of the same object find its row.
        entity.setAid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TDepart entity) {
        if(entity != null) {
            return entity.getAid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this table by their aid key.
        return true;
    }
    
}
