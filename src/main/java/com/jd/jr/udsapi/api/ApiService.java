/*
 * Declares management operations for APIs keyed by apiId: listing and paged search, saving, batch
 * export and deletion, status and cache-time changes, info lookup with an optional version, cache
 * clearing, function lookup and recovery. Paged search returns a MyBatis-Plus IPage.
 */
package com.jd.jr.udsapi.api;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ApiInfoDto;
import com.jd.jr.udsapi.dto.ApiRecoveryDto;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.dto.export.ApiExportDto;

import java.util.List;

import org.ssssssss.magicapi.function.model.FunctionInfo;

public interface ApiService {

    List<ApiDto> getApiList(ApiSearchParams apiSearchParams);

    IPage<ApiDto> queryByParams(ApiSearchParams apiSearchParams);

    void saveApi(ApiDto api);

    ApiDto getApiByAPiId(String apiId);

    List<ApiExportDto> getApiList(List<String> apiIds);

    void delApiBatch(List<String> apiIds);

    void updateApiStatus(String apiId, String updateBy, Boolean apiStatus, String remark);

    void setApiCacheTime(String apiId, Integer cacheTime);

    ApiInfoDto info(String apiId);

    ApiInfoDto info(String apiId, String version);


    /**
     * DefaultUdsApiService.fromDb calls this with the request's API name and data source key
     * whenever a cache refresh is requested.
     */
    void clearApiCache(String apiId,String dataSourceKey);

    FunctionInfo getFunInfo(String functionName);

    void recoveryApi(ApiRecoveryDto apiRecoveryDto);

}
