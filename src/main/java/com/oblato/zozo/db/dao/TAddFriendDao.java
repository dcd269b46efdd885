/*
 * Maps TAddFriend objects to rows of T_AddFriend for greenDAO. Properties fixes each field's
 * position and column, and createTable and dropTable manage the table. bindValues writes an entity
 * into the 14 parameters of an insert or update statement, and the two readEntity forms rebuild
 * one from a cursor row. The position in Properties, the column order in CREATE TABLE, the bind
 * index (position plus one) and the cursor offset must all match, so adding or moving a column
 * means changing all four together. FID is the key: null before insert, then set from the new row
 * id.
 */
package com.oblato.zozo.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.db.entity.TAddFriend;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_AddFriend". pbname is not stored.
*/
public class TAddFriendDao extends AbstractDao<TAddFriend, Long> {

    public static final String TABLENAME = "T_AddFriend";

    /**
     * Properties of entity TAddFriend.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Fid is the only primary-key property and a boxed Long, so an unsaved entity can have no
         * key; the primitive fields map to NOT NULL columns.
         */
        public final static Property Fid = new Property(0, Long.class, "fid", true, "FID");
        public final static Property Fromgk = new Property(1, long.class, "fromgk", false, "FROMGK");
        public final static Property Togk = new Property(2, long.class, "togk", false, "TOGK");
        public final static Property Messageid = new Property(3, long.class, "messageid", false, "MESSAGEID");
        /**
         * short fields are held in INTEGER columns and read back with getShort, so only values in
         * the short range come back unchanged.
         */
        public final static Property Source = new Property(4, short.class, "source", false, "SOURCE");
        public final static Property Progress = new Property(5, short.class, "progress", false, "PROGRESS");
        public final static Property Dir = new Property(6, short.class, "dir", false, "DIR");
        public final static Property Message = new Property(7, String.class, "message", false, "MESSAGE");
        public final static Property Name = new Property(8, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(9, String.class, "avatar", false, "AVATAR");
        public final static Property Phone = new Property(10, String.class, "phone", false, "PHONE");
        public final static Property Msgstate = new Property(11, short.class, "msgstate", false, "MSGSTATE");
        public final static Property Msgdate = new Property(12, long.class, "msgdate", false, "MSGDATE");
        public final static Property Bereadtime = new Property(13, long.class, "bereadtime", false, "BEREADTIME");
    };


    public TAddFriendDao(DaoConfig config) {
        super(config);
    }
    
    public TAddFriendDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on a file that already has the table does nothing
        // instead of throwing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The text columns may be NULL: TAddFriend() leaves them unset.
        db.execSQL("CREATE TABLE " + constraint + "\"T_AddFriend\" (" +
                "\"FID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: fid
                "\"FROMGK\" INTEGER NOT NULL ," + // 1: fromgk
                "\"TOGK\" INTEGER NOT NULL ," + // 2: togk
                "\"MESSAGEID\" INTEGER NOT NULL ," + // 3: messageid
                "\"SOURCE\" INTEGER NOT NULL ," + // 4: source
                "\"PROGRESS\" INTEGER NOT NULL ," + // 5: progress
                "\"DIR\" INTEGER NOT NULL ," + // 6: dir
                "\"MESSAGE\" TEXT," + // 7: message
                "\"NAME\" TEXT," + // 8: name
                "\"AVATAR\" TEXT," + // 9: avatar
                "\"PHONE\" TEXT," + // 10: phone
                "\"MSGSTATE\" INTEGER NOT NULL ," + // 11: msgstate
                "\"MSGDATE\" INTEGER NOT NULL ," + // 12: msgdate
                "\"BEREADTIME\" INTEGER NOT NULL );"); // 13: bereadtime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true makes dropping a missing table do nothing; false makes it throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_AddFriend\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TAddFriend entity) {
        // The statement is reused between entities, and null fields below are skipped rather than
        // bound; clearing first makes those parameters NULL instead of the previous entity's
        // values.
        stmt.clearBindings();
 
        Long fid = entity.getFid();
        // A null fid leaves parameter 1 NULL, so the AUTOINCREMENT key column gets a fresh row id
        // on insert.
        if (fid != null) {
            stmt.bindLong(1, fid);
        }
        // The bind index is the property position plus one: fromgk, position 1, goes to parameter
        // 2, and bereadtime, position 13, goes to parameter 14.
        stmt.bindLong(2, entity.getFromgk());
        stmt.bindLong(3, entity.getTogk());
        stmt.bindLong(4, entity.getMessageid());
        stmt.bindLong(5, entity.getSource());
        stmt.bindLong(6, entity.getProgress());
        stmt.bindLong(7, entity.getDir());
 
        String message = entity.getMessage();
        // A null string leaves its parameter NULL, which the TEXT columns accept.
        if (message != null) {
            stmt.bindString(8, message);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(10, avatar);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(11, phone);
        }
        stmt.bindLong(12, entity.getMsgstate());
        stmt.bindLong(13, entity.getMsgdate());
        stmt.bindLong(14, entity.getBereadtime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so the same code can read a
        // wider result set; the key is at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TAddFriend readEntity(Cursor cursor, int offset) {
        // Arguments follow property order. fid and the text columns are checked with isNull so
        // that a NULL becomes null rather than 0; the NOT NULL columns are read directly.
        TAddFriend entity = new TAddFriend(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // fid
            cursor.getLong(offset + 1), // fromgk
            cursor.getLong(offset + 2), // togk
            cursor.getLong(offset + 3), // messageid
            cursor.getShort(offset + 4), // source
            cursor.getShort(offset + 5), // progress
            cursor.getShort(offset + 6), // dir
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // message
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // name
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // avatar
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // phone
            cursor.getShort(offset + 11), // msgstate
            cursor.getLong(offset + 12), // msgdate
            cursor.getLong(offset + 13) // bereadtime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TAddFriend entity, int offset) {
        // Same column layout as the constructor form, but it overwrites the fields of an object
        // the caller already holds.
        entity.setFid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFromgk(cursor.getLong(offset + 1));
        entity.setTogk(cursor.getLong(offset + 2));
        entity.setMessageid(cursor.getLong(offset + 3));
        entity.setSource(cursor.getShort(offset + 4));
        entity.setProgress(cursor.getShort(offset + 5));
        entity.setDir(cursor.getShort(offset + 6));
        entity.setMessage(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setAvatar(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPhone(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMsgstate(cursor.getShort(offset + 11));
        entity.setMsgdate(cursor.getLong(offset + 12));
        entity.setBereadtime(cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TAddFriend entity, long rowId) {
        // Runs after an insert so that the caller's object carries the row id SQLite assigned;
        // that id is also returned as the key.
        entity.setFid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TAddFriend entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getFid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true because rows have a key column, so entities can be updated and refreshed through
        // this DAO.
        return true;
    }
    
}
