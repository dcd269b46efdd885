/*
 * Maps TNotify objects to rows of the SQLite table T_Notify through the greenDAO AbstractDao base
 * class. createTable and dropTable manage the schema, while bindValues, readEntity and readKey
 * convert between entity fields and statement parameters or cursor columns. All of them rely on
 * one fixed column order, the ordinals 0 to 12 declared in Properties, so the CREATE TABLE text,
 * the bind indexes and the cursor offsets must change together. After an insert the base class
 * calls updateKeyAfterInsert, which writes the SQLite row id back into the entity's nid.
 */
package com.oblato.zozo.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.db.entity.TNotify;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class TNotifyDao extends AbstractDao<TNotify, Long> {

    public static final String TABLENAME = "T_Notify";

    /**
     * Properties of entity TNotify.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * NID is the only primary-key property and the only one typed as boxed Long, so it can be
         * null; every other property is a primitive backed by a NOT NULL column.
         */
        public final static Property Nid = new Property(0, Long.class, "nid", true, "NID");
        public final static Property Cid = new Property(1, long.class, "cid", false, "CID");
        public final static Property Messageid = new Property(2, long.class, "messageid", false, "MESSAGEID");
        public final static Property Fromgk = new Property(3, long.class, "fromgk", false, "FROMGK");
        public final static Property Togk = new Property(4, long.class, "togk", false, "TOGK");
        public final static Property Chattype = new Property(5, short.class, "chattype", false, "CHATTYPE");
        public final static Property Msgstate = new Property(6, short.class, "msgstate", false, "MSGSTATE");
        public final static Property Msgdir = new Property(7, short.class, "msgdir", false, "MSGDIR");
        public final static Property Message = new Property(8, String.class, "message", false, "MESSAGE");
        public final static Property Msgtype = new Property(9, short.class, "msgtype", false, "MSGTYPE");
        public final static Property Control = new Property(10, short.class, "control", false, "CONTROL");
        public final static Property Msgdate = new Property(11, long.class, "msgdate", false, "MSGDATE");
        public final static Property Bereadtime = new Property(12, long.class, "bereadtime", false, "BEREADTIME");
    };


    public TNotifyDao(DaoConfig config) {
        super(config);
    }
    
    public TNotifyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes into both CREATE INDEX statements, so a repeated call with
        // ifNotExists true fails neither on the table nor on its two indexes.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"T_Notify\" (" +
                "\"NID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: nid
                "\"CID\" INTEGER NOT NULL ," + // 1: cid
                "\"MESSAGEID\" INTEGER NOT NULL ," + // 2: messageid
                "\"FROMGK\" INTEGER NOT NULL ," + // 3: fromgk
                "\"TOGK\" INTEGER NOT NULL ," + // 4: togk
                "\"CHATTYPE\" INTEGER NOT NULL ," + // 5: chattype
                "\"MSGSTATE\" INTEGER NOT NULL ," + // 6: msgstate
                "\"MSGDIR\" INTEGER NOT NULL ," + // 7: msgdir
                "\"MESSAGE\" TEXT NOT NULL ," + // 8: message
                "\"MSGTYPE\" INTEGER NOT NULL ," + // 9: msgtype
                "\"CONTROL\" INTEGER NOT NULL ," + // 10: control
                "\"MSGDATE\" INTEGER NOT NULL ," + // 11: msgdate
                "\"BEREADTIME\" INTEGER NOT NULL );"); // 12: bereadtime
        // Secondary indexes on CID and MESSAGEID serve lookups filtered by those columns; NID
        // needs none because it is the primary key.
        db.execSQL("CREATE INDEX " + constraint + "IDX_T_Notify_CID ON T_Notify"
                + " (\"CID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_T_Notify_MESSAGEID ON T_Notify"
                + " (\"MESSAGEID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw; SQLite
        // removes the table's indexes together with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Notify\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TNotify entity) {
        // Clearing first matters because the statement is reused: when nid is null, parameter 1
        // stays unbound and binds as NULL, so AUTOINCREMENT assigns the key instead of a value
        // left over from the previous entity.
        stmt.clearBindings();
 
        Long nid = entity.getNid();
        if (nid != null) {
            stmt.bindLong(1, nid);
        }
        // Bind indexes are 1-based, so each is the property ordinal plus one; Cid, ordinal 1,
        // binds at 2.
        stmt.bindLong(2, entity.getCid());
        stmt.bindLong(3, entity.getMessageid());
        stmt.bindLong(4, entity.getFromgk());
        stmt.bindLong(5, entity.getTogk());
        // The short fields widen to long here and are read back with getShort in readEntity.
        stmt.bindLong(6, entity.getChattype());
        stmt.bindLong(7, entity.getMsgstate());
        stmt.bindLong(8, entity.getMsgdir());
        // MESSAGE is NOT NULL and bindString rejects null, so message must be set before an insert
        // or update.
        stmt.bindString(9, entity.getMessage());
        stmt.bindLong(10, entity.getMsgtype());
        stmt.bindLong(11, entity.getControl());
        stmt.bindLong(12, entity.getMsgdate());
        stmt.bindLong(13, entity.getBereadtime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks the first column of this entity in the cursor row; a NULL NID reads as null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TNotify readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset+0 through offset+12 in Properties order; only
        // nid is checked for NULL, the other columns rely on their NOT NULL constraints.
        TNotify entity = new TNotify(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // nid
            cursor.getLong(offset + 1), // cid
            cursor.getLong(offset + 2), // messageid
            cursor.getLong(offset + 3), // fromgk
            cursor.getLong(offset + 4), // togk
            cursor.getShort(offset + 5), // chattype
            cursor.getShort(offset + 6), // msgstate
            cursor.getShort(offset + 7), // msgdir
            cursor.getString(offset + 8), // message
            cursor.getShort(offset + 9), // msgtype
            cursor.getShort(offset + 10), // control
            cursor.getLong(offset + 11), // msgdate
            cursor.getLong(offset + 12) // bereadtime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TNotify entity, int offset) {
        // Same mapping as the other readEntity, but it refills an existing object, overwriting
        // every field.
        entity.setNid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCid(cursor.getLong(offset + 1));
        entity.setMessageid(cursor.getLong(offset + 2));
        entity.setFromgk(cursor.getLong(offset + 3));
        entity.setTogk(cursor.getLong(offset + 4));
        entity.setChattype(cursor.getShort(offset + 5));
        entity.setMsgstate(cursor.getShort(offset + 6));
        entity.setMsgdir(cursor.getShort(offset + 7));
        entity.setMessage(cursor.getString(offset + 8));
        entity.setMsgtype(cursor.getShort(offset + 9));
        entity.setControl(cursor.getShort(offset + 10));
        entity.setMsgdate(cursor.getLong(offset + 11));
        entity.setBereadtime(cursor.getLong(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TNotify entity, long rowId) {
        // rowId is the value SQLite assigned to the INTEGER PRIMARY KEY, so the insert that
        // creates row 42 leaves the entity with nid 42.
        entity.setNid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TNotify entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getNid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates against this table, finding the row
        // through getKey.
        return true;
    }
    
}
