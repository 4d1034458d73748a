/*
 * Per-entity-type hooks that MagicResourceServiceAdapter looks up by the entity's simple class
 * name to mirror saves, deletes and reads.
 */
package com.jd.jr.udsapi.magicapi;

import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.model.MagicEntity;

/**
 * magicapi的资源改变适配器
 */
public interface MagicResourceAdapter<T extends MagicEntity> {

    String Route_Key = "MagicResourceAdapter";

    /**
     * 编辑保存之后的处理， 或者其他资源保存之后的，
     */
    boolean save(T entity, String groupPath, Group group);


    boolean delete(T entity);

    T getResource(String id);
}
