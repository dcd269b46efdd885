/*
 * Maps TContactsGroup objects to the table T_ContactsGroup through greenDAO's AbstractDao, keyed
 * by the nullable Long gid. createTable and dropTable manage the schema, bindValues writes an
 * entity into a statement, and readKey and the readEntity overloads rebuild keys and entities from
 * a cursor row. updateKeyAfterInsert then stores the id SQLite assigned. Column order 0 to 4 is
 * shared by Properties, the SQL, the bind positions (plus one) and the cursor offsets.
 */
package com.oblato.zozo.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.db.entity.TContactsGroup;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_ContactsGroup".
*/
public class TContactsGroupDao extends AbstractDao<TContactsGroup, Long> {

    public static final String TABLENAME = "T_ContactsGroup";

    /**
     * Properties of entity TContactsGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Gid = new Property(0, Long.class, "gid", true, "GID");
        public final static Property Gtype = new Property(1, short.class, "gtype", false, "GTYPE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Memo = new Property(3, String.class, "memo", false, "MEMO");
        /**
         * Unlike the version column of the contact table, VER here is an int.
         */
        public final static Property Ver = new Property(4, int.class, "ver", false, "VER");
    };


    public TContactsGroupDao(DaoConfig config) {
        super(config);
    }
    
    public TContactsGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // There is no index and no UNIQUE column besides the key, so several groups may share a
        // name or gtype.
        db.execSQL("CREATE TABLE " + constraint + "\"T_ContactsGroup\" (" +
                "\"GID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: gid
                "\"GTYPE\" INTEGER NOT NULL ," + // 1: gtype
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"MEMO\" TEXT NOT NULL ," + // 3: memo
                "\"VER\" INTEGER NOT NULL );"); // 4: ver
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_ContactsGroup\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TContactsGroup entity) {
        // Clearing first keeps a null gid unbound, so a reused statement does not carry over the
        // previous group's key and SQLite assigns a new one.
        stmt.clearBindings();
 
        Long gid = entity.getGid();
        if (gid != null) {
            stmt.bindLong(1, gid);
        }
        stmt.bindLong(2, entity.getGtype());
        // name and memo must be non-null, because bindString throws on null and both columns are
        // NOT NULL.
        stmt.bindString(3, entity.getName());
        stmt.bindString(4, entity.getMemo());
        stmt.bindLong(5, entity.getVer());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TContactsGroup readEntity(Cursor cursor, int offset) {
        // Columns are read from offset onward; with offset 0, gid is column 0 and ver is column 4.
        // Only gid may be NULL.
        TContactsGroup entity = new TContactsGroup(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // gid
            cursor.getShort(offset + 1), // gtype
            cursor.getString(offset + 2), // name
            cursor.getString(offset + 3), // memo
            cursor.getInt(offset + 4) // ver
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TContactsGroup entity, int offset) {
        entity.setGid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGtype(cursor.getShort(offset + 1));
        entity.setName(cursor.getString(offset + 2));
        entity.setMemo(cursor.getString(offset + 3));
        entity.setVer(cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TContactsGroup entity, long rowId) {
        // The returned rowId is the new GID, since GID is the INTEGER PRIMARY KEY; storing it lets
        // the same instance be updated later.
        entity.setGid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TContactsGroup entity) {
        // Null for a null entity or for one not yet inserted.
        if(entity != null) {
            return entity.getGid();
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
