/*
 * Gives out one DAO per table, all working on the same SQLiteDatabase. The constructor takes the
 * per-class DaoConfig map from DaoMaster, clones each config and sets this session's identity
 * scope on the clone. It then builds each DAO from its config and registers it under its entity
 * class. The base session's generic calls, such as insert(entity), use that registration to reach
 * the right DAO. The getters only hand back the DAOs built here.
 */
package com.oblato.zozo.db.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import com.oblato.zozo.db.entity.TAddFriend;
import com.oblato.zozo.db.entity.TChat;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.db.entity.TMessage;
import com.oblato.zozo.db.entity.TNotify;

/**
 * Session of the per-user database, giving one DAO per table.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tChatDaoConfig;
    private final DaoConfig tMessageDaoConfig;
    private final DaoConfig tNotifyDaoConfig;
    private final DaoConfig tContactDaoConfig;
    private final DaoConfig tContactsGroupDaoConfig;
    private final DaoConfig tAddFriendDaoConfig;

    private final TChatDao tChatDao;
    private final TMessageDao tMessageDao;
    private final TNotifyDao tNotifyDao;
    private final TContactDao tContactDao;
    private final TContactsGroupDao tContactsGroupDao;
    private final TAddFriendDao tAddFriendDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map belongs to DaoMaster and serves every newSession call, so the identity scope is
        // set on the clone and stays with this session.
        tChatDaoConfig = daoConfigMap.get(TChatDao.class).clone();
        tChatDaoConfig.initIdentityScope(type);

        tMessageDaoConfig = daoConfigMap.get(TMessageDao.class).clone();
        tMessageDaoConfig.initIdentityScope(type);

        tNotifyDaoConfig = daoConfigMap.get(TNotifyDao.class).clone();
        tNotifyDaoConfig.initIdentityScope(type);

        tContactDaoConfig = daoConfigMap.get(TContactDao.class).clone();
        tContactDaoConfig.initIdentityScope(type);

        tContactsGroupDaoConfig = daoConfigMap.get(TContactsGroupDao.class).clone();
        tContactsGroupDaoConfig.initIdentityScope(type);

        tAddFriendDaoConfig = daoConfigMap.get(TAddFriendDao.class).clone();
        tAddFriendDaoConfig.initIdentityScope(type);

        // Built only after every config has its identity scope, since each DAO takes its config at
        // construction.
        tChatDao = new TChatDao(tChatDaoConfig, this);
        tMessageDao = new TMessageDao(tMessageDaoConfig, this);
        tNotifyDao = new TNotifyDao(tNotifyDaoConfig, this);
        tContactDao = new TContactDao(tContactDaoConfig, this);
        tContactsGroupDao = new TContactsGroupDao(tContactsGroupDaoConfig, this);
        tAddFriendDao = new TAddFriendDao(tAddFriendDaoConfig, this);

        // Keyed by entity class; an entity class left out here cannot go through the base
        // session's generic insert, load or delete calls.
        registerDao(TChat.class, tChatDao);
        registerDao(TMessage.class, tMessageDao);
        registerDao(TNotify.class, tNotifyDao);
        registerDao(TContact.class, tContactDao);
        registerDao(TContactsGroup.class, tContactsGroupDao);
        registerDao(TAddFriend.class, tAddFriendDao);
    }
    
    public TChatDao getTChatDao() {
        return tChatDao;
    }

    public TMessageDao getTMessageDao() {
        return tMessageDao;
    }

    public TNotifyDao getTNotifyDao() {
        return tNotifyDao;
    }

    public TContactDao getTContactDao() {
        return tContactDao;
    }

    public TContactsGroupDao getTContactsGroupDao() {
        return tContactsGroupDao;
    }

    public TAddFriendDao getTAddFriendDao() {
        return tAddFriendDao;
    }

}
