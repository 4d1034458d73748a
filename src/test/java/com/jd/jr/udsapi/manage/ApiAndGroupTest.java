/*
 * Integration tests for API and group management, run against the database and services inherited
 * from IntegrationTestBase. Helpers create a group and read its id back by name, create an SQL API
 * inside a group, and call an API by name and data-source key through the runtime query path.
 * Every name comes from unique, so the name-uniqueness rules under test never clash between tests.
 * The tests cover error codes, list and page filters, the online and offline lifecycle, delete and
 * recovery, function lookup, and the rules of the group tree.
 */
package com.jd.jr.udsapi.manage;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.api.GroupService;
import com.jd.jr.udsapi.api.UdsApiService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.ApiGroupDto;
import com.jd.jr.udsapi.dto.ApiRecoveryDto;
import com.jd.jr.udsapi.dto.ApiSearchParams;
import com.jd.jr.udsapi.dto.GroupNodeDto;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.service.MagicResourceService;
import org.ssssssss.magicapi.function.model.FunctionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ApiAndGroupTest extends IntegrationTestBase {

    /**
     * Input-argument JSON with an empty parameter list, so the APIs built here take no request
     * parameters.
     */
    private static final String IN = "{\"parameters\":[]}";

    @Autowired
    private GroupService groupService;
    @Autowired
    private UdsApiService udsApiService;
    @Autowired
    private MagicResourceService magicResourceService;

    /**
     * Runs the API through fromDb with an empty parameter map and the three flags passed as false.
     * It returns what the runtime path yields, for example a list of row maps for an online API.
     */
    private Object call(String name, String key) {
        UdsDbRequestInfo request = new UdsDbRequestInfo();
        request.setApiName(name);
        request.setDataSourceKey(key);
        request.setParams(new HashMap<>());
        return udsApiService.fromDb(request, false, false, false);
    }

    /**
     * Saves the group, then finds it by name to get the generated id. This works only because
     * group names are unique, which groupsSaveFindTreeAndDelete checks.
     */
    private String group(String name, String parentId) {
        ApiGroupDto dto = new ApiGroupDto();
        dto.setApiGroupName(name);
        dto.setParentId(parentId);
        groupService.save(dto);
        return groupService.getGroup(name).getApiGroupId();
    }

    /**
     * Saves an SQL API whose query returns one row with column x. It then reads the API back by
     * name and key to get the stored DTO with its generated id. The API is left offline.
     */
    private ApiDto api(String key, String groupId) {
        ApiDto dto = new ApiDto(unique("api_"), key);
        dto.setLogicSql("select 1 as x");
        dto.setInputArgs(IN);
        dto.setOutputArgs("[]");
        dto.setApiGroupId(groupId);
        apiService.saveApi(dto);
        return apiService.getApiList(new ApiSearchParams(dto.getApiName(), key)).get(0);
    }

    @Test
    void saveRefusesDuplicateNames() {
        String key = createDataSource();
        ApiDto api = saveApi(unique("api_"), key, "select 1 as x", IN, "[]");
        // A new API gets a 32-character id, creator "tester", status 0 and type SQL.
        assertEquals(32, api.getApiId().length());
        assertEquals(List.of("tester", 0, "SQL"), List.of(api.getCreator(), api.getApiStatus(), api.getApiType()));
        ApiDto again = new ApiDto(api.getApiName(), key);
        again.setLogicSql("select 2");
        // A second API with the same name and key is refused even though its SQL differs.
        assertEquals(ResultCode.API_NAME_EXIST, codeOf(() -> apiService.saveApi(again)));
        apiService.delApiBatch(List.of(api.getApiId()));
        // The deleted record still holds the name, so the refusal switches to
        // API_NAME_EXIST_RECOVERY instead of being lifted.
        assertEquals(ResultCode.API_NAME_EXIST_RECOVERY, codeOf(() -> apiService.saveApi(again)));
    }

    @Test
    void listsPagesAndExports() {
        String key = createDataSource();
        String parent = group(unique("g_"), null);
        String child = group(unique("g_"), parent);
        ApiDto top = api(key, parent);
        ApiDto sub = api(key, child);
        // Only sub is put online, with remark v1, so only sub gets a version. The assertions at
        // the end of this test rely on that.
        apiService.updateApiStatus(sub.getApiId(), "tester", true, "v1");
        // A key-only search with no name returns both APIs because the data source is new.
        assertEquals(2, apiService.getApiList(new ApiSearchParams(null, key)).size());

        ApiSearchParams params = new ApiSearchParams(null, key);
        params.setApiGroupId(parent);
        // The parent group filter alone matches direct members only, so it returns top and not
        // sub, which is in the child group.
        assertEquals(List.of(top.getApiId()), apiService.queryByParams(params).getRecords().stream().map(ApiDto::getApiId).collect(Collectors.toList()));
        // With groupParentFlag set, the filter also takes in descendant groups, so the total rises
        // from 1 to 2.
        params.setGroupParentFlag(true);
        IPage<ApiDto> page = apiService.queryByParams(params);
        assertEquals(2, page.getTotal());
        Map<String, ApiDto> byId = page.getRecords().stream().collect(Collectors.toMap(ApiDto::getApiId, x -> x));
        ApiDto found = byId.get(sub.getApiId());
        assertEquals(groupService.getGroupList(List.of(child)).get(0).getApiGroupName(), found.getApiGroupName());
        assertEquals("SQL", found.getApiType());
        assertNotNull(found.getApiTypeDesc());
        assertNotNull(found.getVersion());
        // top never went online, so it has no version.
        assertNull(byId.get(top.getApiId()).getVersion());

        assertEquals(sub.getApiName(), apiService.getApiByAPiId(sub.getApiId()).getApiName());
        assertEquals(List.of(top.getApiName()), apiService.getApiList(List.of(top.getApiId())).stream().map(x -> x.getApiName()).collect(Collectors.toList()));
    }

    @Test
    void statusCacheTimeInfoAndCalls() {
        String key = createDataSource();
        String groupId = group(unique("g_"), null);
        ApiDto api = api(key, groupId);
        String id = api.getApiId();
        String name = api.getApiName();
        // Going online with an empty remark is refused. Before this, info and clearApiCache by
        // name and key report the API as missing and a call fails, so an offline API cannot be
        // reached by name.
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> apiService.updateApiStatus(id, "tester", true, "")));
        assertEquals(ResultCode.API_NOT_ERROR_EXIST, codeOf(() -> apiService.info(name, key)));
        assertEquals(ResultCode.API_NOT_ERROR_EXIST, codeOf(() -> apiService.clearApiCache(name, key)));
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> call(name, key)));

        apiService.updateApiStatus(id, "tester", true, "first");
        // Once online, "select 1 as x" returns a single row map {x=1}.
        assertEquals(List.of(Map.of("x", 1)), call(name, key));
        assertEquals(1, apiService.info(name, key).getStatus());
        assertEquals(name, apiService.info(id).getName());
        assertEquals(groupId, apiService.info(id).getApiGroupId());
        apiService.clearApiCache(name, key);
        // Setting a cache time of 60 also turns enableCache on, as the listed record shows.
        apiService.setApiCacheTime(id, 60);
        ApiDto cached = apiService.getApiList(new ApiSearchParams(name, key)).get(0);
        assertEquals(60, cached.getCacheTime());
        assertTrue(cached.isEnableCache());

        // A null remark is accepted when going offline, unlike the empty remark refused for going
        // online above.
        apiService.updateApiStatus(id, "tester", false, null);
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> call(name, key)));
        apiService.updateApiStatus(id, "tester", true, "again");
        assertEquals(List.of(Map.of("x", 1)), call(name, key));

        // After deletion the API cannot be called or found by name, and the ordinary list leaves
        // it out.
        apiService.delApiBatch(List.of(id));
        assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> call(name, key)));
        assertEquals(ResultCode.API_NOT_ERROR_EXIST, codeOf(() -> apiService.info(name, key)));
        assertTrue(apiService.getApiList(new ApiSearchParams(name, key)).isEmpty());
        String other = group(unique("g_"), null);
        // Recovery puts the API back into the group named in the DTO, which may differ from the
        // group it was deleted from.
        apiService.recoveryApi(recoveryTo(id, other));
        assertEquals(other, apiService.getApiByAPiId(id).getApiGroupId());
    }

    @Test
    void funInfoById() {
        // A blank id gives null rather than an error.
        assertNull(apiService.getFunInfo(" "));
        Group group = new Group();
        group.setName(unique("fg_"));
        group.setPath(group.getName());
        group.setType("function");
        // The function group sits under parent "0". The function created in it is then found
        // through getFunInfo by the id it has after saveFile.
        group.setParentId("0");
        magicResourceService.saveGroup(group);
        FunctionInfo fun = new FunctionInfo();
        fun.setName(unique("fn_"));
        fun.setPath(fun.getName());
        fun.setScript("return 1");
        fun.setGroupId(group.getId());
        magicResourceService.saveFile(fun);
        assertEquals(fun.getName(), apiService.getFunInfo(fun.getId()).getName());
    }

    @Test
    void groupsSaveFindTreeAndDelete() {
        // A group without a name is refused before anything is stored.
        assertEquals(ResultCode.GROUP_NAME_REQUIRED, codeOf(() -> groupService.save(new ApiGroupDto())));
        String rootName = unique("g_");
        String root = group(rootName, null);
        ApiGroupDto saved = groupService.getGroup(rootName);
        // A null parent is stored as "0", and a new group gets a 32-character id and type SQL.
        assertEquals(List.of(32, "0", "SQL"), List.of(root.length(), saved.getParentId(), saved.getType()));
        assertEquals(ResultCode.GROUP_NAME_EXIST, codeOf(() -> group(rootName, null)));
        saved.setApiGroupName(unique("g_"));
        // Saving an existing DTO that keeps its id renames the group in place: the same id appears
        // under the new name and the old name no longer resolves.
        groupService.save(saved);
        assertEquals(root, groupService.getGroup(saved.getApiGroupName()).getApiGroupId());
        assertNull(groupService.getGroup(rootName));
        String mid = group(unique("g_"), root);
        String leaf = group(unique("g_"), mid);
        ApiGroupDto move = groupService.getGroup(saved.getApiGroupName());
        move.setParentId(leaf);
        // Moving root under leaf, its own grandchild, would make a cycle root→mid→leaf→root and is
        // refused.
        assertEquals(ResultCode.GROUP_EXIT_CIRCLE, codeOf(() -> groupService.save(move)));
        move.setParentId(root);
        // Setting root as its own parent is refused with a different code.
        assertEquals(ResultCode.GROUP_PARENT_ERROR, codeOf(() -> groupService.save(move)));

        assertEquals(3, groupService.getGroupList(List.of(root, mid, leaf)).size());
        assertTrue(groupService.getGroupList("SQL").stream().anyMatch(x -> root.equals(x.getApiGroupId())));
        GroupNodeDto node = groupService.getGroupTree("SQL").stream().filter(x -> root.equals(x.getId())).findFirst().get();
        // Each level has exactly one child, so the first child of the first child of root is leaf.
        assertEquals(leaf, node.getChildrenNode().get(0).getChildrenNode().get(0).getId());
        assertEquals(List.of(mid), groupService.getGroupByGroupIds(List.of(mid)).stream().map(x -> x.getApiGroupId()).collect(Collectors.toList()));

        // mid cannot be deleted while it has a child, leaf.
        assertEquals(ResultCode.GROUP_HAS_CHILD, codeOf(() -> groupService.deleteGroup(mid)));
        ApiDto api = api(createDataSource(), leaf);
        // leaf cannot be deleted while it holds an API.
        assertEquals(ResultCode.GROUP_HAS_API, codeOf(() -> groupService.deleteGroup(leaf)));
        // The API is still live here; recoveryApi is used to move it to root, which empties leaf
        // so that the deletion at the end succeeds.
        apiService.recoveryApi(recoveryTo(api.getApiId(), root));
        String magic = unique("mg_");
        // A group row of type WEB_IDE is inserted straight into the table, and deleting it is
        // refused with GROUP_IS_MAGIC.
        jdbcTemplate.update("insert into t_api_group (api_group_id, api_group_name, parent_id, type) values (?, ?, '0', 'WEB_IDE')", magic, magic);
        assertEquals(ResultCode.GROUP_IS_MAGIC, codeOf(() -> groupService.deleteGroup(magic)));
        // Deleting an id that does not exist raises no error.
        groupService.deleteGroup(unique("none"));
        groupService.deleteGroup(leaf);
        assertTrue(groupService.getGroupList(List.of(leaf)).isEmpty());
    }

    private static ApiRecoveryDto recoveryTo(String apiId, String groupId) {
        ApiRecoveryDto dto = new ApiRecoveryDto();
        dto.setApiId(apiId);
        dto.setApiGroupId(groupId);
        return dto;
    }
}
