package com.jd.jr.udsapi.resposity.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.resposity.domain.TApi;

import java.util.List;

public interface ApiDbService extends IService<TApi> {

    /** The API with this id, unless it is logically deleted. */
    TApi selectByApiId(String apiId);

    /** The API with this id, deleted or not. */
    TApi getByApiId(String apiId);

    /**
     * Null or empty input gives an empty list without querying; deleted rows are included.
     */
    List<ApiDto> selectByApiIdList(List<String> apiIds);

    /** Also finds logically deleted rows (a live row wins). */
    TApi selectByApiNameAndKey(String apiName, String dataSourceKey);

    /**
     * Sets deleteFlag only; the rows stay in the table.
     */
    void removeLogic(List<String> apiIds);

    void recoveryApi(String apiId, String apiGroupId);
}
