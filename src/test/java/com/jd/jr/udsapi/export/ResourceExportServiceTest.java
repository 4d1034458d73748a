/*
 * Integration tests for ResourceExportService. They build the resource tree, export selected
 * resources grouped by type, and import the exported JSON back. fixture() creates two nested SQL
 * API groups, one API put online and one only saved, a data source, the version record of the
 * online API, and a function group with one function created through MagicResourceService. The
 * import test deletes all of these, re-imports them, and checks that the rows return with the same
 * ids and are not duplicated on repeated imports. It also checks that an unreadable payload leaves
 * nothing behind.
 */
package com.jd.jr.udsapi.export;

import static org.junit.jupiter.api.Assertions.*;

import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.TDataSourceDto;
import com.jd.jr.udsapi.dto.export.*;
import com.jd.jr.udsapi.export.dto.FunctionResourceWrap;
import com.jd.jr.udsapi.utils.JsonUtil;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.service.MagicResourceService;
import org.ssssssss.magicapi.function.model.FunctionInfo;

class ResourceExportServiceTest extends IntegrationTestBase {

    @Autowired
    private ResourceExportService exportService;
    @Autowired
    private MagicResourceService magicResourceService;

    /**
     * Filled by fixture(): the data source key, groups g1 and g2 (g2 is a child of g1), API ids a1
     * and a2, their names n1 and n2, the commit of a1, and the function group fg and function fn.
     */
    private String ds, g1, g2, a1, a2, n1, n2, commit, fg, fn;

    private void fixture() {
        ds = createDataSource();
        g1 = unique("g1_");
        g2 = unique("g2_");
        String sql = "insert into t_api_group (api_group_id, api_group_name, parent_id, type) values (?, ?, ?, 'SQL')";
        // Parent "0" makes g1 a root group; g2 is placed under g1.
        jdbcTemplate.update(sql, g1, g1, "0");
        jdbcTemplate.update(sql, g2, g2, g1);
        n1 = unique("a1_");
        n2 = unique("a2_");
        // a1 is put online and a2 is only saved; the filtered tree below depends on this
        // difference.
        a1 = onlineApi(n1, ds, "select 1 as n", "{}", "[]");
        a2 = saveApi(n2, ds, "select 2 as n", "{}", "[]").getApiId();
        jdbcTemplate.update("update t_api set api_group_id = ? where api_id = ?", g1, a1);
        jdbcTemplate.update("update t_api set api_group_id = ? where api_id = ?", g2, a2);
        // queryForObject requires exactly one version record for a1, which is the one created when
        // it was put online.
        commit = jdbcTemplate.queryForObject("select r.commit_id from version_record r join version_object o on o.id = r.object_id"
                + " where o.object_code = ?", String.class, a1);
        Group group = new Group();
        group.setName(unique("fg"));
        group.setPath(group.getName());
        group.setType("function");
        group.setParentId("0");
        magicResourceService.saveGroup(group);
        // saveGroup assigns the id, so it is read only after saving; the same holds for the
        // function.
        fg = group.getId();
        FunctionInfo function = new FunctionInfo();
        function.setName(unique("fn"));
        function.setPath(function.getName());
        function.setScript("return 1");
        function.setGroupId(fg);
        magicResourceService.saveFile(function);
        fn = function.getId();
    }

    private static ResourceMetaDto meta(String type, String id) {
        ResourceMetaDto meta = new ResourceMetaDto();
        meta.setResourceType(type);
        meta.setResourceId(id);
        return meta;
    }

    private List<ResourceExportDto> exportAll() {
        // Selects every resource from the fixture; functions are addressed as "GROUP|id" or
        // "FUNCTION|id".
        return exportService.export(Arrays.asList(meta("ROOT", "API"), meta("GROUP", g1), meta("GROUP", g2), meta("API", a1),
                meta("API", a2), meta("DATASOURCE", ds), meta("API_VERSION", commit),
                meta("FUNCTION", "GROUP|" + fg), meta("FUNCTION", "FUNCTION|" + fn)));
    }

    private static ResourceNodeDto child(ResourceNodeDto node, String id) {
        // Returns null when no child has that id.
        return node.getChildrenNode().stream().filter(x -> id.equals(x.getResourceId())).findFirst().orElse(null);
    }

    private static List<String> ids(ResourceNodeDto node) {
        return node.getChildrenNode().stream().map(ResourceNodeDto::getResourceId).collect(Collectors.toList());
    }

    @Test
    void resourceTreeHasApiDataSourceAndFunctionRoots() {
        fixture();
        // Null arguments give the full tree with no filtering.
        List<ResourceNodeDto> tree = exportService.getResourceTree(null, null);
        Map<String, ResourceNodeDto> roots = tree.stream().collect(Collectors.toMap(ResourceNodeDto::getResourceId, x -> x));
        ResourceNodeDto group1 = child(roots.get("API"), g1);
        // Under g1 its API is listed before its child group g2.
        assertEquals(Arrays.asList(a1, g2), ids(group1));
        assertEquals(Collections.singletonList(a2), ids(child(group1, g2)));
        assertEquals("DATASOURCE", child(roots.get("DATASOURCE"), ds).getResourceType());
        ResourceNodeDto functions = tree.stream().filter(x -> "FUNCTION".equals(x.getResourceType())).findFirst().get();
        assertEquals("函数", functions.getTitle());
        assertEquals(Collections.singletonList("FUNCTION|" + fn), ids(child(functions, "GROUP|" + fg)));

        // With these arguments g2 is still listed, but a2 is dropped because it was never put
        // online.
        ResourceNodeDto online = exportService.getResourceTree("1", "SQL").stream()
                .filter(x -> "API".equals(x.getResourceId())).findFirst().get();
        assertEquals(Arrays.asList(a1, g2), ids(child(online, g1)));
        assertEquals(Collections.emptyList(), ids(child(child(online, g1), g2)));
    }

    @Test
    void exportGivesOneEntryPerTypeWithTheSelectedRows() {
        fixture();
        // toMap throws on a repeated type, so this asserts one export entry per resource type.
        Map<String, List> byType = exportAll().stream()
                .collect(Collectors.toMap(ResourceExportDto::getResourceType, ResourceExportDto::getResourceList));
        assertEquals(new HashSet<>(Arrays.asList("API", "GROUP", "DATASOURCE", "API_VERSION", "FUNCTION")), byType.keySet());
        assertEquals(new HashSet<>(Arrays.asList(a1, a2)), byType.get("API").stream().map(x -> ((ApiExportDto) x).getApiId()).collect(Collectors.toSet()));
        assertEquals(new HashSet<>(Arrays.asList(g1, g2)), byType.get("GROUP").stream().map(x -> ((GroupExportDto) x).getApiGroupId()).collect(Collectors.toSet()));
        assertEquals(ds, ((TDataSourceDto) byType.get("DATASOURCE").get(0)).getDataSourceKey());
        ApiVersionExportDto version = (ApiVersionExportDto) byType.get("API_VERSION").get(0);
        assertEquals(Arrays.asList(1, a1, commit), Arrays.asList(byType.get("API_VERSION").size(), version.getApiId(), version.getCommitId()));
        // Function entries come as the group first and then the function, each written here as its
        // type followed by its id.
        assertEquals(Arrays.asList("GROUP" + fg, "FUNCTION" + fn), ((List<Object>) byType.get("FUNCTION")).stream()
                .map(x -> ((FunctionResourceWrap) x).getType() + ((FunctionResourceWrap) x).getId()).collect(Collectors.toList()));

        // An empty selection is rejected as PARAMS_ERROR.
        ServiceException e = assertThrows(ServiceException.class, () -> exportService.export(new ArrayList<>()));
        assertEquals(ResultCode.PARAMS_ERROR, e.getResultCode());
    }

    private void assertImported() {
        // Both APIs are back with their ids, groups and data source, and with api_status 0 even
        // though a1 had been online; the unique prefixes a1_ and a2_ fix the order.
        assertEquals(Arrays.asList(a1 + g1 + ds + "0", a2 + g2 + ds + "0"), jdbcTemplate.queryForList(
                "select concat(api_id, api_group_id, data_source_key, api_status) from t_api where api_name in (?, ?) order by api_name",
                String.class, n1, n2));
        // Parents are restored: g1 under "0" and g2 under g1.
        assertEquals(Arrays.asList(g1 + "0", g2 + g1), jdbcTemplate.queryForList(
                "select concat(api_group_id, parent_id) from t_api_group where api_group_id in (?, ?) order by api_group_id", String.class, g1, g2));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from t_data_source where data_source_key = ?", Integer.class, ds));
        // The version record is recreated under "import-" plus the original commit id, with
        // create_user tester.
        assertEquals(Collections.singletonList(a1 + "tester"), jdbcTemplate.queryForList("select concat(o.object_code, r.create_user)"
                + " from version_record r join version_object o on o.id = r.object_id where r.commit_id = ?", String.class, "import-" + commit));
        // Exactly one version_object for a1, so importing repeatedly does not add new ones.
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from version_object where object_code = ?", Integer.class, a1));
        assertEquals(Collections.singletonList(fn), magicResourceService.listFiles(fg).stream().map(x -> x.getId()).collect(Collectors.toList()));
    }

    @Test
    void importBringsRemovedRowsBackOnceAndRollsBackOnUnreadableJson() {
        fixture();
        // Serialised before anything is deleted, so the JSON holds the full fixture.
        String json = JsonUtil.serializeObjectToJson(exportAll());
        jdbcTemplate.update("delete from t_api where api_id in (?, ?)", a1, a2);
        jdbcTemplate.update("delete from t_api_group where api_group_id in (?, ?)", g1, g2);
        jdbcTemplate.update("delete from t_data_source where data_source_key = ?", ds);
        jdbcTemplate.update("delete r from version_record r join version_object o on o.id = r.object_id where o.object_code = ?", a1);
        jdbcTemplate.update("delete from version_object where object_code = ?", a1);
        // Removes the function group; after import listFiles(fg) has to find fn again.
        magicResourceService.delete(fg);
        assertNull(magicResourceService.getGroup(fg));

        exportService.importJson(json, null);
        assertImported();
        // After a1 has been set online, importing again returns it to status 0.
        jdbcTemplate.update("update t_api set api_status = 1 where api_id = ?", a1);
        exportService.importJson(json, null);
        assertImported();
        // A soft-deleted API is also brought back, and it keeps its name.
        jdbcTemplate.update("update t_api set delete_flag = 1 where api_id = ?", a1);
        exportService.importJson(json, null);
        assertImported();
        assertEquals(n1, apiService.getApiByAPiId(a1).getApiName());

        String fresh = unique("ds_");
        // The DATASOURCE entry is valid, but the API list holds a bare string that cannot be read
        // as an API entry.
        String bad = "[{\"resourceType\":\"DATASOURCE\",\"resourceList\":[{\"dataSourceKey\":\"" + fresh + "\"}]},"
                + "{\"resourceType\":\"API\",\"resourceList\":[\"x\"]}]";
        ServiceException e = assertThrows(ServiceException.class, () -> exportService.importJson(bad, null));
        assertEquals(ResultCode.RESOURCE_IMPORT_ERROR, e.getResultCode());
        // The data source from the first entry is gone too, so the whole import was rolled back.
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from t_data_source where data_source_key = ?", Integer.class, fresh));
    }
}
