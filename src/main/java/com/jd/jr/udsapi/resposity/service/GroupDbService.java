package com.jd.jr.udsapi.resposity.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;

import java.util.List;

public interface GroupDbService extends IService<TApiGroup> {

    /**
     * Null when no group has this id.
     */
    TApiGroup getByApiGroupId(String apiGroupId);

    List<TApiGroup> selectListByGroupIds(List<String> apiGroupIds);

    /** Ids of the groups whose parent is one of the given ids. */
    List<String> selectApiGroupParentIds(List<String> parentIds);

    /**
     * Deletes the rows physically; null or empty input does nothing.
     */
    void removeBatchByApiGroupIds(List<String> apiGroupIds);
}
