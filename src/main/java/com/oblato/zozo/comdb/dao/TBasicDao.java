/*
 * Maps TBasic entities to the T_Basic table for greenDAO. It creates and drops the table, binds an
 * entity's cid and json to the two statement slots, and reads them back from a cursor. The cid
 * column is the SQLite row key, so an entity inserted with a null cid gets its key from SQLite,
 * and updateKeyAfterInsert writes that key back into the entity.
 */
package com.oblato.zozo.comdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.comdb.entity.TBasic;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_Basic".
*/
public class TBasicDao extends AbstractDao<TBasic, Long> {

    public static final String TABLENAME = "T_Basic";

    /**
     * Properties of entity TBasic.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Column order here, in createTable, in bindValues and in readEntity must agree: ordinal 0
         * is cid, bound at slot 1 and read at offset + 0.
         */
        public final static Property Cid = new Property(0, Long.class, "cid", true, "CID");
        public final static Property Json = new Property(1, String.class, "json", false, "JSON");
    };


    public TBasicDao(DaoConfig config) {
        super(config);
    }
    
    public TBasicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS "T_Basic" (...), so
        // calling it on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"T_Basic\" (" +
                "\"CID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: cid
                "\"JSON\" TEXT );"); // 1: json
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Basic\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TBasic entity) {
        // The statement is reused across entities, so clearing comes first. A null field is left
        // unbound, and without the clear it would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();

        Long cid = entity.getCid();
        if (cid != null) {
            stmt.bindLong(1, cid);
        }
        String json = entity.getJson();
        if (json != null) {
            stmt.bindString(2, json);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset lets the same code read an entity whose columns start partway through a wider
        // row; with offset 0 the key is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TBasic readEntity(Cursor cursor, int offset) {
        TBasic entity = new TBasic(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // cid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // json
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TBasic entity, int offset) {
        entity.setCid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJson(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TBasic entity, long rowId) {
        entity.setCid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TBasic entity) {
        if(entity != null) {
            return entity.getCid();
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
