/*
 * Maps TChat objects to rows of T_Chat for greenDAO, with three columns: the key CID, then
 * CHATWITH and CHATTYPE. Properties gives each field its position and column, and createTable,
 * bindValues and both readEntity forms follow that same order. A new column must therefore go in
 * at the same position in all of them. CID is null until insert, when updateKeyAfterInsert stores
 * the row id.
 */
package com.oblato.zozo.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.db.entity.TChat;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_Chat".
*/
public class TChatDao extends AbstractDao<TChat, Long> {

    public static final String TABLENAME = "T_Chat";

    /**
     * Properties of entity TChat.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * cid is a boxed Long so an unsaved chat can have no key; chattype is a short held in an
         * INTEGER column.
         */
        public final static Property Cid = new Property(0, Long.class, "cid", true, "CID");
        public final static Property Chatwith = new Property(1, long.class, "chatwith", false, "CHATWITH");
        public final static Property Chattype = new Property(2, short.class, "chattype", false, "CHATTYPE");
    };


    public TChatDao(DaoConfig config) {
        super(config);
    }
    
    public TChatDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"T_Chat\" (" +
                "\"CID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: cid
                "\"CHATWITH\" INTEGER NOT NULL ," + // 1: chatwith
                "\"CHATTYPE\" INTEGER NOT NULL );"); // 2: chattype
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Chat\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TChat entity) {
        // The compiled statement is reused; clearing makes sure that a null cid leaves parameter 1
        // NULL instead of the previous chat's id.
        stmt.clearBindings();
 
        Long cid = entity.getCid();
        if (cid != null) {
            // The bind index is the position plus one: cid is 1, chatwith 2 and chattype 3. When
            // cid is left NULL, SQLite assigns a new row id.
            stmt.bindLong(1, cid);
        }
        stmt.bindLong(2, entity.getChatwith());
        stmt.bindLong(3, entity.getChattype());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of CID within the cursor row, so this DAO can read its columns out
        // of wider result sets.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TChat readEntity(Cursor cursor, int offset) {
        TChat entity = new TChat(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // cid
            cursor.getLong(offset + 1), // chatwith
            cursor.getShort(offset + 2) // chattype
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TChat entity, int offset) {
        entity.setCid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChatwith(cursor.getLong(offset + 1));
        entity.setChattype(cursor.getShort(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TChat entity, long rowId) {
        // Copies the row id into the entity so that later update or delete calls reach the same
        // row.
        entity.setCid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TChat entity) {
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
