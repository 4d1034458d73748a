/*
 * Integration tests of magic-api script APIs stored through the application's
 * MagicResourceService. Saving a group or a script writes WEB_IDE rows to t_api_group and t_api.
 * Scripts put online run through UdsApiService.fromDb, with or without groups. A version commit
 * keeps the script's file content, and scripts can query registered data sources. The editor's
 * HTTP endpoint saves scripts and serves their routes, and change notifications travel between
 * Ignite nodes. group() lazily creates one API group per test instance, saveScript puts each
 * script in it, and onlineScript saves a script and then puts it online.
 */
package com.jd.jr.udsapi.magicapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.api.UdsApiService;
import com.jd.jr.udsapi.api.VersionManagerService;
import com.jd.jr.udsapi.auth.UserContext;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.magicapi.cluster.MagicNotifyDto;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.UdsExceptionEnum;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.ssssssss.magicapi.core.config.MagicConfiguration;
import org.ssssssss.magicapi.core.event.EventAction;
import org.ssssssss.magicapi.core.exception.InvalidArgumentException;
import org.ssssssss.magicapi.core.model.*;
import org.ssssssss.magicapi.core.service.MagicAPIService;
import org.ssssssss.magicapi.core.service.MagicResourceService;
import org.ssssssss.magicapi.datasource.model.DataSourceInfo;

import javax.servlet.Filter;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class MagicApiScriptTest extends IntegrationTestBase {

    @Autowired
    private MagicResourceService resourceService;
    @Autowired
    private MagicApiFileDbService magicApiFileDbService;
    @Autowired
    private UdsApiService udsApiService;
    @Autowired
    private VersionManagerService versionManagerService;
    @Autowired
    private Ignite ignite;
    @Autowired
    private WebApplicationContext context;

    /**
     * Created lazily by group(); JUnit makes a new instance for each test, so each test gets its
     * own group.
     */
    private Group group;

    @Test
    void resourceServiceKeepsApiAndGroupRows() {
        // The application's resource service is the same instance that magic-api's static
        // configuration hands out.
        assertSame(resourceService, MagicConfiguration.getMagicResourceService());
        ApiInfo api = saveScript("POST", "return 1");
        assertEquals(Map.of("type", "WEB_IDE", "parent_id", "0", "api_group_name", group.getName()), jdbcTemplate.queryForMap(
                "select type, parent_id, api_group_name from t_api_group where api_group_id = ?", group.getId()));
        Map<String, Object> row = jdbcTemplate.queryForMap("select * from t_api where api_id = ?", api.getId());
        // api_path joins the group path and the API path, such as "/g…" + "/magic_…", and a new
        // row is not marked deleted.
        assertEquals(List.of("WEB_IDE", group.getPath() + api.getPath(), false), List.of(row.get("api_type"), row.get("api_path"), row.get("delete_flag")));
        JSONObject input = JSONObject.parseObject((String) row.get("input_args"));
        // Parameter x comes from saveScript; no request body definition was set, so it is stored
        // as an empty array.
        assertEquals("x", input.getJSONArray("parameters").getJSONObject(0).getString("name"));
        assertEquals(new JSONArray(), input.getJSONArray("requestBodyDefinition"));
        // Output args come from the children of the response body definition, here v.
        assertEquals("v", JSONArray.parseArray((String) row.get("output_args")).getJSONObject(0).getString("name"));

        // Saving with GET fails with METHOD_ERROR, and moving an API to root "0" fails with
        // BIZ_ERROR.
        assertEquals(UdsExceptionEnum.METHOD_ERROR.getCode(), assertThrows(InvalidArgumentException.class, () -> saveScript("GET", "return 1")).getCode());
        assertEquals(UdsExceptionEnum.BIZ_ERROR.getCode(), assertThrows(InvalidArgumentException.class, () -> resourceService.move(api.getId(), "0")).getCode());

        // Deleting is soft: the service no longer returns the file, but the t_api row stays with
        // delete_flag set.
        assertTrue(resourceService.delete(api.getId()));
        assertNull(resourceService.file(api.getId()));
        assertEquals(true, jdbcTemplate.queryForObject("select delete_flag from t_api where api_id = ?", Boolean.class, api.getId()));

        String key = createDataSource();
        // A data source created through the application shows up in the resource service under
        // "datasource:0".
        assertTrue(resourceService.<DataSourceInfo>listFiles("datasource:0").stream().anyMatch(d -> key.equals(d.getKey())));
    }

    @Test
    void onlineScriptRunsThroughUdsApiService() {
        String apiName = onlineScript("return {v: x}");
        // Without groups the script's returned map comes back as it is, not inside a list.
        assertEquals(Map.of("v", 5), udsApiService.fromDb(request(apiName, Map.of("x", 5), null), false, false, false));
        List<Map<String, Object>> result = new ArrayList<>((List<Map<String, Object>>) udsApiService.fromDb(
                request(apiName, Map.of(), List.of(Map.of("x", 1), Map.of("x", 2))), false, false, false));
        // Sorted by __group__ because the order of group results is not part of the assertion.
        result.sort(Comparator.comparing(m -> (Integer) m.get("__group__")));
        assertEquals(List.of(Map.of("v", 1, "__group__", 0), Map.of("v", 2, "__group__", 1)), result);
    }

    @Test
    void commitInfoOfScriptVersionGivesItsFileContent() {
        ApiInfo api = saveScript("POST", "return 1");
        // Putting the script online creates its version record, which the query below expects to
        // be the only one.
        apiService.updateApiStatus(api.getId(), "tester", true, "online");
        String commitId = jdbcTemplate.queryForObject("select r.commit_id from version_record r join version_object o on o.id = r.object_id"
                + " where o.object_code = ?", String.class, api.getId());
        assertEquals(magicApiFileDbService.getFromApiId(api.getId()).getFileContent(), versionManagerService.commitInfo(commitId).getMagicFileContent());
    }

    @Test
    void scriptQueriesRegisteredDataSource() {
        // The script reaches the new data source as db.<key>; database() returns the schema name
        // uds_test.
        String apiName = onlineScript("return db." + createDataSource() + ".select('select database() as name')");
        assertEquals(List.of(Map.of("name", "uds_test")), udsApiService.fromDb(request(apiName, Map.of(), null), false, false, false));
    }

    @Test
    void editorSaveOverHttpStoresConfiguredUserAndRouteAnswers() throws Exception {
        String groupPath = group().getPath();
        // Clears the current user, so the save must record the configured user, admin; afterwards
        // the user must still be null.
        UserContext.setCurrentUser(null);
        // Registers every Filter bean, so the requests pass through the application's filters.
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBeansOfType(Filter.class).values().toArray(new Filter[0])).build();
        String name = unique("magic_");
        JSONObject api = new JSONObject(Map.of("groupId", group.getId(), "name", name, "path", "/" + name, "method", "POST", "script", "return 'hi'"));
        String saved = mvc.perform(post("/magic/web/resource/file/api/save?auto=0").contentType(MediaType.APPLICATION_JSON).content(api.toJSONString()))
                .andReturn().getResponse().getContentAsString();
        // Code 1 means the save succeeded; the raw body is the failure message.
        assertEquals(1, JSONObject.parseObject(saved).getIntValue("code"), saved);
        assertEquals(Map.of("api_type", "WEB_IDE", "creator", "admin"), jdbcTemplate.queryForMap("select api_type, creator from t_api where api_name = ?", name));
        assertNull(UserContext.getCurrentUser());
        // The route is the group path followed by "/" and the API name.
        String body = mvc.perform(post(groupPath + "/" + name).contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andReturn().getResponse().getContentAsString();
        assertEquals(JSONObject.parseObject("{\"code\":1,\"success\":true,\"message\":\"success\",\"data\":\"hi\"}"), JSONObject.parseObject(body));
    }

    @Test
    void notificationsReachTheOtherNodeOfTheSameSettings() throws Exception {
        // Each notification the peer gets, with whether its resource was then stored for the peer to read.
        List<String> received = new CopyOnWriteArrayList<>();
        // The lambda returns true only for processNotify, where it records the notification
        // together with whether the file row could already be read.
        MagicAPIService peerService = (MagicAPIService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MagicAPIService.class},
                (p, m, a) -> "processNotify".equals(m.getName()) && received.add(notified((MagicNotify) a[0], magicApiFileDbService.getFromApiId(((MagicNotify) a[0]).getId()) != null)));
        // One JVM runs one Ignite instance per name, so the peer's instance has its own name; it sends
        // as a node started from the same settings does, from the configured name (this node's).
        Ignite peer = Ignition.start(new IgniteConfiguration().setIgniteInstanceName("uds-api-peer").setLocalHost("127.0.0.1")
                .setWorkDirectory(System.getProperty("java.io.tmpdir") + "/uds-api-peer").setMetricsLogFrequency(0)
                .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:47500..47509")))));
        // The finally block closes the peer so the extra node leaves the cluster whatever the
        // outcome.
        try {
            // Puts the proxy in the peer's node-local map under the MagicAPIService class name;
            // the wait below passes only if notifications reach this proxy.
            peer.cluster().nodeLocalMap().put(MagicAPIService.class.getName(), peerService);
            ApiInfo api = saveScript("POST", "return 1");
            // Saving a script sends CREATE from this node's Ignite name, and the file row is
            // already stored when the peer receives it.
            await(() -> received.contains(notified(new MagicNotify(ignite.name(), api.getId(), EventAction.CREATE, "file"), true)));

            MagicApiFile file = magicApiFileDbService.getFromApiId(api.getId());
            // Changes the script directly in the file table, bypassing the resource service, so
            // only the notification can bring the change in.
            file.setFileContent(file.getFileContent().replace("return 1", "return 2"));
            magicApiFileDbService.updateByFilePath(file);
            MagicNotifyDto dto = new MagicNotifyDto();
            dto.setFrom(ignite.name());
            dto.setId(api.getId());
            dto.setAction(EventAction.SAVE);
            dto.setType("file");
            // The peer sends SAVE on the notify topic, naming this node as the sender; this node
            // must then reload the script as "return 2".
            peer.message().send("__UDS_MAGIC_API_NOTIFY_TOPIC__", dto);
            await(() -> "return 2".equals(resourceService.<ApiInfo>file(api.getId()).getScript()));
        } finally {
            peer.close();
        }
    }

    private static String notified(MagicNotify notify, boolean stored) {
        // Joins sender, id, action, type and the stored flag with spaces, giving a comparable key
        // such as "<node> <id> CREATE file true".
        return String.join(" ", notify.getFrom(), notify.getId(), notify.getAction().name(), notify.getType(), String.valueOf(stored));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about 10 seconds, then asserts the condition
        // once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Group group() {
        if (group == null) {
            group = new Group();
            group.setName(unique("g"));
            group.setType("api");
            group.setParentId("0");
            group.setPath("/" + group.getName());
            resourceService.saveGroup(group);
        }
        return group;
    }

    private ApiInfo saveScript(String method, String script) {
        ApiInfo api = new ApiInfo();
        api.setGroupId(group().getId());
        api.setName(unique("magic_"));
        api.setPath("/" + api.getName());
        api.setMethod(method);
        api.setScript(script);
        api.setParameters(List.of(new Parameter("x", "1")));
        // The response body "data" has a child "v", which ends up in output_args.
        BaseDefinition response = new BaseDefinition("data", null);
        response.setChildren(new ArrayList<>(List.of(new BaseDefinition("v", null))));
        api.setResponseBodyDefinition(response);
        resourceService.saveFile(api);
        return api;
    }

    private String onlineScript(String script) {
        ApiInfo api = saveScript("POST", script);
        apiService.updateApiStatus(api.getId(), "tester", true, "online");
        return api.getName();
    }

    private static UdsDbRequestInfo request(String apiName, Map<String, Object> params, List<Map<String, Object>> groups) {
        UdsDbRequestInfo request = new UdsDbRequestInfo();
        request.setApiName(apiName);
        // Script APIs are called with the data source key "WEB_IDE", the same value stored as
        // their api_type.
        request.setDataSourceKey("WEB_IDE");
        request.setParams(new HashMap<>(params));
        request.setGroups(groups);
        return request;
    }
}
