package com.dramebex.ORM;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Base for stored entities, with support for changing the primary key: the old key is remembered
 * until the next save or delete.
 */
public abstract class DBEntity {
    
    protected Object oldId = null;
    
    @SuppressWarnings("unchecked")
    public <T extends DBEntity> void save() {
        try {
            // When the id changed after loading, createOrUpdate alone would keep the row under the
            // old id, so that row is removed first.
            if (oldId != null) { //we need to delete old entry in db
                DBEntity e = DatabaseHelper.getCachedDao((Class<DBEntity>)getClass()).queryForId(oldId);
                if (e != null) {//if id was changed after creating this object but entity with old id still exist, we need to delete entity with the old id 
                    e.delete();
                }
            }
            getDao().createOrUpdate((T)this);
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so callers cannot proceed as if the write had
            // succeeded.
            throw new RuntimeException(e);
        }        
        oldId = null;
    }
    
    protected void checkId(Object currId, Object newId) {
        // Only the first key change is recorded; later changes before save keep the key that is
        // actually stored in the database.
        if (oldId != null || currId == null || currId.equals(newId)) { 
            return;
        }
        oldId = currId; // remember old id 
    }
    
    @SuppressWarnings("unchecked")
    public <T extends DBEntity> void delete() {
        try {
            getDao().delete((T)this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        oldId = null;
    }

    @SuppressWarnings("unchecked")
    public <T extends DBEntity> Dao<T, Object> getDao()
    {
        return (Dao<T, Object>)DatabaseHelper.getCachedDao(getClass());
    }

}
