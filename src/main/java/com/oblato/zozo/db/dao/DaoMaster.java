/*
 * Builds and tears down the six-table schema, and turns an open SQLiteDatabase into DaoSession
 * objects through greenDAO. createAllTables and dropAllTables pass their flag on to each DAO's own
 * table statement. OpenHelper runs createAllTables when Android first creates the file.
 * DevOpenHelper answers any version change by dropping every table and recreating it, so stored
 * rows are lost. The constructor registers each DAO class so the base class holds one DaoConfig
 * per table in daoConfigMap, and newSession passes that map to each DaoSession it builds.
 */
package com.oblato.zozo.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the per-user database: creates the six tables and hands out sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the base class; raising it makes Android call onUpgrade
     * on existing files, which in DevOpenHelper wipes all data.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        TChatDao.createTable(db, ifNotExists);
        TMessageDao.createTable(db, ifNotExists);
        TNotifyDao.createTable(db, ifNotExists);
        TContactDao.createTable(db, ifNotExists);
        TContactsGroupDao.createTable(db, ifNotExists);
        TAddFriendDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        TChatDao.dropTable(db, ifExists);
        TMessageDao.dropTable(db, ifExists);
        TNotifyDao.dropTable(db, ifExists);
        TContactDao.dropTable(db, ifExists);
        TContactsGroupDao.dropTable(db, ifExists);
        TAddFriendDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false because a freshly created file holds no tables yet, so a plain CREATE TABLE is
            // enough.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // true so that a table absent from the old file does not make DROP fail before
            // onCreate rebuilds everything.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Every DAO must be registered here: DaoSession looks its config up by DAO class, and an
        // unregistered class would give null there and fail on clone().
        registerDaoClass(TChatDao.class);
        registerDaoClass(TMessageDao.class);
        registerDaoClass(TNotifyDao.class);
        registerDaoClass(TContactDao.class);
        registerDaoClass(TContactsGroupDao.class);
        registerDaoClass(TAddFriendDao.class);
    }
    
    /**
     * No identity scope: DBMgr changes rows with raw SQL (UPDATE/DELETE), so entities must always
     * be read fresh from the database.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.None, daoConfigMap);
    }
    
    /**
     * Lets the caller pick an identity scope instead of the None used by the no-argument form.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
