/*
 * Reads and deletes t_api_group rows by apiGroupId and walks the group tree one level at a time
 * through parentId. Each method that takes an id list skips the database for null or empty input.
 */
package com.jd.jr.udsapi.resposity.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;
import com.jd.jr.udsapi.resposity.mapper.TApiGroupMapper;
import com.jd.jr.udsapi.resposity.service.GroupDbService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class GroupDbServiceImpl extends ServiceImpl<TApiGroupMapper, TApiGroup> implements GroupDbService {

    @Override
    public TApiGroup getByApiGroupId(String apiGroupId) {
        // Returns the first match by apiGroupId, or null; duplicates do not throw because throwEx
        // is false.
        return getOne(new LambdaQueryWrapper<TApiGroup>().eq(TApiGroup::getApiGroupId, apiGroupId), false);
    }

    @Override
    public List<TApiGroup> selectListByGroupIds(List<String> apiGroupIds) {
        // Null or empty input returns an immutable empty list without a query.
        if (CollectionUtils.isEmpty(apiGroupIds)) {
            return Collections.emptyList();
        }
        return list(new LambdaQueryWrapper<TApiGroup>().in(TApiGroup::getApiGroupId, apiGroupIds));
    }

    @Override
    public List<String> selectApiGroupParentIds(List<String> parentIds) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return Collections.emptyList();
        }
        // Returns the ids of the children: groups whose parentId is in the list, with only
        // apiGroupId selected. For A→B→C, input [A] gives [B], and finding C takes a second call
        // with [B].
        return list(new LambdaQueryWrapper<TApiGroup>().select(TApiGroup::getApiGroupId).in(TApiGroup::getParentId, parentIds))
                .stream().map(TApiGroup::getApiGroupId).collect(Collectors.toList());
    }

    @Override
    public void removeBatchByApiGroupIds(List<String> apiGroupIds) {
        if (CollectionUtils.isEmpty(apiGroupIds)) {
            return;
        }
        // Deletes only the rows whose ids are listed; child groups are untouched unless their ids
        // are passed as well.
        remove(new LambdaQueryWrapper<TApiGroup>().in(TApiGroup::getApiGroupId, apiGroupIds));
    }
}
