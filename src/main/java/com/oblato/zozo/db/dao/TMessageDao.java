/*
 * Maps TMessage objects to the table T_Message through greenDAO's AbstractDao, keyed by the
 * nullable Long mid. createTable builds the table and two lookup indexes, bindValues writes an
 * entity into a statement, and readKey and the readEntity overloads rebuild keys and entities from
 * a cursor row. After an insert, updateKeyAfterInsert copies the assigned id into the entity.
 * Column order 0 to 12 is the same in Properties, the SQL, the bind positions (plus one) and the
 * cursor offsets, so schema changes must touch all four.
 */
package com.oblato.zozo.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.oblato.zozo.db.entity.TMessage;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "T_Message".
*/
public class TMessageDao extends AbstractDao<TMessage, Long> {

    public static final String TABLENAME = "T_Message";

    /**
     * Properties of entity TMessage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Mid is the only key and is null until the message has been inserted; messageid is a
         * separate non-key column that the schema does not make unique.
         */
        public final static Property Mid = new Property(0, Long.class, "mid", true, "MID");
        public final static Property Cid = new Property(1, long.class, "cid", false, "CID");
        public final static Property Messageid = new Property(2, long.class, "messageid", false, "MESSAGEID");
        public final static Property Fromgk = new Property(3, long.class, "fromgk", false, "FROMGK");
        public final static Property Togk = new Property(4, long.class, "togk", false, "TOGK");
        /**
         * The short-typed columns are stored as SQLite INTEGER and read back with getShort.
         */
        public final static Property Chattype = new Property(5, short.class, "chattype", false, "CHATTYPE");
        public final static Property Msgstate = new Property(6, short.class, "msgstate", false, "MSGSTATE");
        public final static Property Msgdir = new Property(7, short.class, "msgdir", false, "MSGDIR");
        public final static Property Message = new Property(8, String.class, "message", false, "MESSAGE");
        public final static Property Msgtype = new Property(9, short.class, "msgtype", false, "MSGTYPE");
        public final static Property Control = new Property(10, short.class, "control", false, "CONTROL");
        public final static Property Msgdate = new Property(11, long.class, "msgdate", false, "MSGDATE");
        public final static Property Bereadtime = new Property(12, long.class, "bereadtime", false, "BEREADTIME");
    };


    public TMessageDao(DaoConfig config) {
        super(config);
    }
    
    public TMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Shared by the table and both index statements, so with ifNotExists false, a schema that
        // already exists makes the first execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"T_Message\" (" +
                "\"MID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: mid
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
        // These are non-unique indexes on cid and messageid, so the same messageid may appear in
        // several rows.
        db.execSQL("CREATE INDEX " + constraint + "IDX_T_Message_CID ON T_Message" +
                " (\"CID\");");
        db.execSQL("CREATE INDEX " + constraint + "IDX_T_Message_MESSAGEID ON T_Message" +
                " (\"MESSAGEID\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping T_Message also drops both of its indexes.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"T_Message\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TMessage entity) {
        // Clearing resets all thirteen positions, so a null mid stays NULL and SQLite assigns a
        // fresh key instead of reusing the last one bound.
        stmt.clearBindings();
 
        Long mid = entity.getMid();
        if (mid != null) {
            stmt.bindLong(1, mid);
        }
        // Position is ordinal plus one: cid, ordinal 1, binds at 2, and bereadtime, ordinal 12,
        // binds at 13.
        stmt.bindLong(2, entity.getCid());
        stmt.bindLong(3, entity.getMessageid());
        stmt.bindLong(4, entity.getFromgk());
        stmt.bindLong(5, entity.getTogk());
        stmt.bindLong(6, entity.getChattype());
        stmt.bindLong(7, entity.getMsgstate());
        stmt.bindLong(8, entity.getMsgdir());
        // The message text must not be null, since bindString throws on null and the column is NOT
        // NULL.
        stmt.bindString(9, entity.getMessage());
        stmt.bindLong(10, entity.getMsgtype());
        stmt.bindLong(11, entity.getControl());
        stmt.bindLong(12, entity.getMsgdate());
        stmt.bindLong(13, entity.getBereadtime());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key from the first column of this entity's block; SQL NULL becomes null rather
        // than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TMessage readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset + 12; with offset 0, mid is column 0 and bereadtime is
        // column 12. Only mid is null-checked; the rest depend on the NOT NULL schema.
        TMessage entity = new TMessage(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // mid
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
    public void readEntity(Cursor cursor, TMessage entity, int offset) {
        // Overwrites every field of the given instance from the row, using the same offsets as the
        // constructor form.
        entity.setMid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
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
    protected Long updateKeyAfterInsert(TMessage entity, long rowId) {
        // rowId is the new MID because MID is the INTEGER PRIMARY KEY; writing it back lets the
        // caller's instance be updated or deleted by key afterwards.
        entity.setMid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TMessage entity) {
        // Null for a null entity or for a message not yet inserted.
        if(entity != null) {
            return entity.getMid();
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
