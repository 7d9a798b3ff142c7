package com.up366.judicial.db.model.base;

/**
 * 数据库实体基类
 *
 * Holds the auto-increment integer key. Subclasses declare no @Id, so DbUtils takes this field
 * named id as the table's key.
 */
public abstract class EntityBase {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
