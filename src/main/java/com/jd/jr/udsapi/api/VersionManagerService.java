package com.jd.jr.udsapi.api;

import com.jd.haiyi.versionframework.core.dto.PageResultDto;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.VersionCompareDto;
import com.jd.jr.udsapi.dto.pagination.Pagination;
import com.jd.jr.udsapi.dto.query.VersionQueryDto;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.vo.VersionCompareVo;

import java.util.List;

/**
 * 提交服务
 */
public interface VersionManagerService {
    /**
     * 版本列表
     */
    PageResultDto findVersionList(Pagination<VersionQueryDto> page);

    /**
     * Returns the version content as a string, looked up by id.
     */
    String getVersion(String versionId);

    /**
     * The boolean result reports whether the rollback happened.
     */
    boolean rollbackVersion(String versionId);

    void deleteVerion(String versionId);


    /**
     * Stores the given API entity as a new version, recorded under the given user with its remark.
     */
    void saveVersionFromUds(TApi tApi, String updateBy, String remark);

    List<VersionCompareVo> compare(VersionCompareDto compareDto);

    /**
     * Rebuilds the API definition recorded in one commit.
     */
    ApiDto commitInfo(String commitId);
}
