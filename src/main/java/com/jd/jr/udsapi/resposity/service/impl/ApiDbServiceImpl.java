/*
 * Queries and updates t_api rows through lambda wrappers, treating deleteFlag as a logical delete:
 * removeLogic and recoveryApi flip it, and each lookup decides whether deleted rows count. Every
 * single-row lookup calls getOne with throwEx false, which returns the first match when several
 * rows match and null when none do.
 */
package com.jd.jr.udsapi.resposity.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.resposity.beanutils.ApiBeanUtils;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.mapper.TApiMapper;
import com.jd.jr.udsapi.resposity.service.ApiDbService;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class ApiDbServiceImpl extends ServiceImpl<TApiMapper, TApi> implements ApiDbService {

    @Override
    public TApi selectByApiId(String apiId) {
        // A row whose deleteFlag is null also fails the equality with false, so only rows
        // explicitly marked live are returned.
        return getOne(new LambdaQueryWrapper<TApi>().eq(TApi::getApiId, apiId).eq(TApi::getDeleteFlag, Boolean.FALSE), false);
    }

    @Override
    public TApi getByApiId(String apiId) {
        return getOne(new LambdaQueryWrapper<TApi>().eq(TApi::getApiId, apiId), false);
    }

    @Override
    public List<ApiDto> selectByApiIdList(List<String> apiIds) {
        // Returns an immutable empty list without querying, since an empty IN condition has
        // nothing to match.
        if (CollectionUtils.isEmpty(apiIds)) {
            return Collections.emptyList();
        }
        // Live and deleted rows both come back, converted to ApiDto by ApiBeanUtils.
        return ApiBeanUtils.INSTANCE.toDto(list(new LambdaQueryWrapper<TApi>().in(TApi::getApiId, apiIds)));
    }

    @Override
    public TApi selectByApiNameAndKey(String apiName, String dataSourceKey) {
        // Sorting deleteFlag ascending puts false (0) before true (1), so when a live row and a
        // deleted row share a name and key, getOne takes the live one.
        return getOne(new LambdaQueryWrapper<TApi>().eq(TApi::getApiName, apiName)
                .eq(TApi::getDataSourceKey, dataSourceKey).orderByAsc(TApi::getDeleteFlag), false);
    }

    @Override
    public void removeLogic(List<String> apiIds) {
        if (CollectionUtils.isEmpty(apiIds)) {
            return;
        }
        // Only the flag changes: rows stay in t_api, and ids that match nothing are ignored.
        update(new LambdaUpdateWrapper<TApi>().set(TApi::getDeleteFlag, Boolean.TRUE).in(TApi::getApiId, apiIds));
    }

    @Override
    public void recoveryApi(String apiId, String apiGroupId) {
        // One update both clears the flag and sets the group, so the restored row lands in
        // apiGroupId; an unknown apiId updates nothing.
        update(new LambdaUpdateWrapper<TApi>().set(TApi::getDeleteFlag, Boolean.FALSE)
                .set(TApi::getApiGroupId, apiGroupId).eq(TApi::getApiId, apiId));
    }
}
