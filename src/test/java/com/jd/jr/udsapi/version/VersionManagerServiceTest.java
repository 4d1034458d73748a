/*
 * Tests of API version history, built on APIs that go online twice with different content.
 * apiWithTwoVersions sets the apiName and dsKey fields that listed uses, so each test calls it
 * first. In the lists that versions and rows return, index 0 is the newer version (remark v2) and
 * index 1 is the first (remark online). The tests check the stored version detail, comparison,
 * commitInfo, rollback, and deletion of the history.
 */
package com.jd.jr.udsapi.version;

import com.alibaba.fastjson.JSONObject;
import com.jd.haiyi.versionframework.core.dto.PageResultDto;
import com.jd.haiyi.versionframework.core.dto.VersionRecordListDto;
import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.api.VersionManagerService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.dto.VersionCompareDto;
import com.jd.jr.udsapi.dto.pagination.Pagination;
import com.jd.jr.udsapi.dto.query.VersionQueryDto;
import com.jd.jr.udsapi.vo.VersionCompareVo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class VersionManagerServiceTest extends IntegrationTestBase {

    /**
     * Every content field differs between the two versions, so each assertion shows which version
     * it read.
     */
    private static final String SQL1 = "select 1 as a", SQL2 = "select 2 as b";
    private static final String IN1 = "{\"x\":\"int\"}", IN2 = "{\"y\":\"str\"}";
    private static final String OUT1 = "[{\"name\":\"a\"}]", OUT2 = "[{\"name\":\"b\"}]";

    @Autowired
    private VersionManagerService versionManagerService;

    private String apiName;
    private String dsKey;

    /** Puts one API online twice (SQL1 with remark "online", then SQL2 with remark "v2"); returns its apiId. */
    private String apiWithTwoVersions() {
        dsKey = createDataSource();
        apiName = unique("ver_");
        String apiId = onlineApi(apiName, dsKey, SQL1, IN1, OUT1);
        ApiDto api = apiService.getApiByAPiId(apiId);
        api.setLogicSql(SQL2);
        api.setInputArgs(IN2);
        api.setOutputArgs(OUT2);
        // The edit is saved while the API is online; the second status update then records a
        // version that holds SQL2.
        apiService.saveApi(api);
        apiService.updateApiStatus(apiId, "tester", true, "v2");
        return apiId;
    }

    /**
     * Page 1 with size 10 holds both versions.
     */
    private PageResultDto versions(String apiId) {
        VersionQueryDto q = new VersionQueryDto();
        q.setApiId(apiId);
        Pagination<VersionQueryDto> p = new Pagination<>();
        p.setPageNum(1);
        p.setPageSize(10);
        p.setFilters(q);
        return versionManagerService.findVersionList(p);
    }

    private List<VersionRecordListDto> rows(String apiId) {
        return versions(apiId).getRows();
    }

    /**
     * Reads the API through the paged query because that is where the version field is filled in.
     */
    private ApiDto listed() {
        return apiService.queryByParams(new ApiSearchParams(apiName, dsKey)).getRecords().get(0);
    }

    @Test
    void onlineTwiceListsTwoVersionsNewestFirstWithStoredDetail() {
        String apiId = apiWithTwoVersions();
        PageResultDto page = versions(apiId);
        assertEquals(2L, page.getTotal());
        assertEquals(Arrays.asList("v2", "online"), page.getRows().stream().map(VersionRecordListDto::getRemark).collect(Collectors.toList()));
        // getVersion returns JSON in which inputArgs is an object and outputArgs an array, not
        // strings.
        JSONObject detail = JSONObject.parseObject(versionManagerService.getVersion(page.getRows().get(1).getCommitId()));
        assertEquals(JSONObject.parseObject(IN1), detail.getJSONObject("inputArgs"));
        assertEquals(OUT1, detail.getJSONArray("outputArgs").toJSONString());
        assertEquals(SQL1, detail.getString("logicSql"));
    }

    @Test
    void compareShowsBothSidesAndRejectsUnknownTarget() {
        String apiId = apiWithTwoVersions();
        List<VersionRecordListDto> rows = rows(apiId);
        VersionCompareDto dto = new VersionCompareDto();
        dto.setCurrentApiId(apiId);
        dto.setTargetCommitId(rows.get(1).getCommitId());
        // With only a target set, compare returns the live API first, under a fixed label instead
        // of a commit id, then the target version.
        List<VersionCompareVo> live = versionManagerService.compare(dto);
        assertEquals("最新版本", live.get(0).getCommitId());
        assertEquals(SQL2, JSONObject.parseObject(live.get(0).getContent()).getString("logicSql"));
        assertEquals(rows.get(1).getCommitId(), live.get(1).getCommitId());
        assertEquals(SQL1, JSONObject.parseObject(live.get(1).getContent()).getString("logicSql"));

        dto.setSourceCommitId(rows.get(0).getCommitId());
        // With a source set as well, both sides come from stored commits, source first.
        List<VersionCompareVo> two = versionManagerService.compare(dto);
        assertEquals(rows.get(0).getCommitId(), two.get(0).getCommitId());
        assertEquals(JSONObject.parseObject(IN2), JSONObject.parseObject(two.get(0).getContent()).getJSONObject("inputArgs"));
        assertEquals(JSONObject.parseObject(IN1), JSONObject.parseObject(two.get(1).getContent()).getJSONObject("inputArgs"));

        dto.setTargetCommitId("no-such-commit");
        // An unknown target commit is refused.
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> versionManagerService.compare(dto)));
    }

    @Test
    void commitInfoReturnsApiAsInThatVersion() {
        String apiId = apiWithTwoVersions();
        // commitInfo rebuilds the API as it was in that commit, with its arguments back as strings
        // equal to the originals.
        ApiDto old = versionManagerService.commitInfo(rows(apiId).get(1).getCommitId());
        assertEquals(apiId, old.getApiId());
        assertEquals(SQL1, old.getLogicSql());
        assertEquals(IN1, old.getInputArgs());
        assertEquals(OUT1, old.getOutputArgs());
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> versionManagerService.commitInfo("no-such-commit")));
    }

    @Test
    void rollbackRefusedOnlineAndRestoresVersionOffline() {
        String apiId = apiWithTwoVersions();
        String first = rows(apiId).get(1).getCommitId();
        // Rollback is refused while the API is online and leaves SQL2 in place.
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> versionManagerService.rollbackVersion(first)));
        assertEquals(SQL2, apiService.getApiByAPiId(apiId).getLogicSql());

        apiService.updateApiStatus(apiId, "tester", false, null);
        // Once offline, rollback returns true and restores all three fields; the status stays 0.
        assertTrue(versionManagerService.rollbackVersion(first));
        ApiDto api = apiService.getApiByAPiId(apiId);
        assertEquals(Arrays.asList(SQL1, IN1, OUT1, 0), Arrays.asList(api.getLogicSql(), api.getInputArgs(), api.getOutputArgs(), api.getApiStatus()));
        // After a rollback the listed version is the commit that was restored.
        assertEquals(first, listed().getVersion());
    }

    @Test
    void queryByParamsShowsCurrentCommitAndDeleteRemovesVersions() {
        String apiId = apiWithTwoVersions();
        // Before deletion the listed version is the newest commit.
        assertEquals(rows(apiId).get(0).getCommitId(), listed().getVersion());
        // Deleting the history removes every version record, so the total drops to 0 and the
        // listed version becomes null.
        versionManagerService.deleteVerion(apiId);
        assertEquals(0L, versions(apiId).getTotal());
        assertNull(listed().getVersion());
    }
}
