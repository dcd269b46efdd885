/*
 * Builds, for one company database, a DAO for each of the TBasic, TDepart and TStaff tables and
 * exposes them through getters. The constructor clones each table's DaoConfig from the map a
 * DaoMaster registered. Each session therefore gets its own identity scope of the requested type
 * without touching the shared configs. Each DAO is then registered against its entity class so
 * that greenDAO's generic session calls can find it.
 */
package com.oblato.zozo.comdb.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import com.oblato.zozo.comdb.entity.TBasic;
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;

/**
 * Session of a company database, giving one DAO per table.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tBasicDaoConfig;
    private final DaoConfig tDepartDaoConfig;
    private final DaoConfig tStaffDaoConfig;

    private final TBasicDao tBasicDao;
    private final TDepartDao tDepartDao;
    private final TStaffDao tStaffDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each of the three DAO classes. Otherwise get returns null
        // and clone throws a NullPointerException.
        tBasicDaoConfig = daoConfigMap.get(TBasicDao.class).clone();
        tBasicDaoConfig.initIdentityScope(type);

        tDepartDaoConfig = daoConfigMap.get(TDepartDao.class).clone();
        tDepartDaoConfig.initIdentityScope(type);

        tStaffDaoConfig = daoConfigMap.get(TStaffDao.class).clone();
        tStaffDaoConfig.initIdentityScope(type);

        tBasicDao = new TBasicDao(tBasicDaoConfig, this);
        tDepartDao = new TDepartDao(tDepartDaoConfig, this);
        tStaffDao = new TStaffDao(tStaffDaoConfig, this);

        registerDao(TBasic.class, tBasicDao);
        registerDao(TDepart.class, tDepartDao);
        registerDao(TStaff.class, tStaffDao);
    }

    public TBasicDao getTBasicDao() {
        return tBasicDao;
    }

    public TDepartDao getTDepartDao() {
        return tDepartDao;
    }

    public TStaffDao getTStaffDao() {
        return tStaffDao;
    }

}
