/*
 * Integration tests for flow-rule limits on API calls and for user management with an admin check.
 * batchSave builds a rule with a given count for one API id and saves it through
 * FlowRuleUdsService. rulesOf reads the stored rules back from FlowRuleService by matching the app
 * field to the API id. signInAs sets the current user in UserContext; the user service then
 * records that user as creator and decides what they may do, so each call must follow the right
 * sign-in.
 */
package com.jd.jr.udsapi.rule;

import com.bocloud.limiter.api.FlowRuleService;
import com.bocloud.limiter.api.dto.FlowRuleEntity;
import com.jd.jr.udsapi.IntegrationTestBase;
import com.jd.jr.udsapi.api.FlowRuleUdsService;
import com.jd.jr.udsapi.api.UdsApiService;
import com.jd.jr.udsapi.auth.UserContext;
import com.jd.jr.udsapi.auth.domain.dto.PassWordInfo;
import com.jd.jr.udsapi.auth.domain.dto.UserInfo;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.dto.FlowRuleDto;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.resposity.service.UserDbService;
import com.jd.jr.udsapi.user.UserMangerService;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class FlowRuleAndUserTest extends IntegrationTestBase {

    @Autowired
    private FlowRuleUdsService flowRuleUdsService;
    @Autowired
    private FlowRuleService flowRuleService;
    @Autowired
    private UdsApiService udsApiService;
    @Autowired
    private UserMangerService userMangerService;
    @Autowired
    private UserDbService userDbService;

    @Test
    void batchSaveLimitsAndReplacesRulesOfAnApi() {
        String table = unique("t_rule_");
        // A fresh table holding two rows gives the API a result whose size is easy to check.
        jdbcTemplate.execute("create table uds_test." + table + " (v int)");
        jdbcTemplate.update("insert into uds_test." + table + " values (1), (2)");
        String dsKey = createDataSource();
        String apiName = unique("rule_api_");
        String apiId = onlineApi(apiName, dsKey, "select v from " + table, "{\"parameters\":[]}", "[]");
        UdsDbRequestInfo request = new UdsDbRequestInfo();
        request.setApiName(apiName);
        request.setDataSourceKey(dsKey);
        try {
            batchSave(apiId, 0);
            // With a count of 0 every call is blocked, and fromDb returns the limiter message as
            // its result instead of throwing.
            assertEquals(ResultCode.API_LIMITER_ERROR.message(), udsApiService.fromDb(request, false, false, false));
            batchSave(apiId, 1000);
            // A second batch save for the same API replaces the rule instead of adding one, so a
            // single rule is left, and its count of 1000 lets the two rows through.
            assertEquals(1, rulesOf(apiId).size());
            assertEquals(2, ((List<?>) udsApiService.fromDb(request, false, false, false)).size());
            // A rule for an API id that does not exist is refused.
            assertEquals(ResultCode.PARAMS_ERROR, codeOf(() -> batchSave(unique("no_api_"), 1)));
        } finally {
            // Runs even when an assertion fails, so neither the rules nor the table outlive the
            // test.
            flowRuleService.removeRule(rulesOf(apiId).stream().map(FlowRuleEntity::getId).toArray(Long[]::new));
            jdbcTemplate.execute("drop table uds_test." + table);
        }
    }

    @Test
    void adminManagesUsersAndOthersAreRefused() {
        signInAs("admin");
        String acc = unique("user_");
        UserInfo info = new UserInfo();
        info.setLoginName(acc);
        info.setRealName("Tom");
        info.setDueDate("2030-01-31");
        userMangerService.addUser(info);
        // Adding the same login name again is refused.
        assertEquals(ResultCode.USER_EXIST, codeOf(() -> userMangerService.addUser(info)));

        UserInfo listed = userMangerService.getAllUser(acc).get(0);
        assertEquals(acc, listed.getLoginName());
        // The creator is the signed-in user, not a value from the DTO.
        assertEquals("admin", listed.getCreator());
        assertEquals("2030-01-31", listed.getDueDate());
        // createTime is formatted as "yyyy-MM-dd HH:mm:ss".
        assertTrue(listed.getCreateTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        Long id = listed.getId();
        assertFalse(new BCryptPasswordEncoder().matches(DigestUtils.md5Hex("123456"), userDbService.getById(id).getPwd()));

        listed.setRealName("Jerry");
        listed.setDueDate("2031-02-28");
        userMangerService.editUser(listed);
        UserInfo edited = userMangerService.getAllUser(acc).get(0);
        assertEquals("Jerry", edited.getRealName());
        assertEquals("2031-02-28", edited.getDueDate());

        // A reset needs no old password (null here) and stores a bcrypt hash of the new one.
        userMangerService.resetPassWord(password(id, null, "reset"));
        assertTrue(new BCryptPasswordEncoder().matches("reset", userDbService.getById(id).getPwd()));
        // An update checks the old password first and refuses a wrong one.
        assertEquals(ResultCode.USER_PASSWORD_ERROR, codeOf(() -> userMangerService.updatePassWord(password(id, "wrong", "x"))));
        userMangerService.updatePassWord(password(id, "reset", "changed"));
        assertTrue(new BCryptPasswordEncoder().matches("changed", userDbService.getById(id).getPwd()));
        assertTrue(userMangerService.isAdmin());

        signInAs(acc);
        UserInfo other = new UserInfo();
        other.setLoginName(unique("user_"));
        // A non-admin user cannot add users.
        assertEquals(ResultCode.USER_AUTH_ERROR, codeOf(() -> userMangerService.addUser(other)));
        assertFalse(userMangerService.isAdmin());

        signInAs("admin");
        userMangerService.deleteUser(id);
        // Once the only match is deleted, getAllUser returns null, not an empty list.
        assertNull(userMangerService.getAllUser(acc));
    }

    /**
     * Only the count and the API id list are set; count is the rule's threshold, a double.
     */
    private void batchSave(String apiId, double count) {
        FlowRuleEntity rule = new FlowRuleEntity();
        rule.setCount(count);
        FlowRuleDto dto = new FlowRuleDto();
        dto.setApiIds(List.of(apiId));
        dto.setFlowRule(rule);
        flowRuleUdsService.batchSave(dto);
    }

    private List<FlowRuleEntity> rulesOf(String apiId) {
        return flowRuleService.listAll().stream().filter(r -> apiId.equals(r.getApp())).collect(Collectors.toList());
    }

    private static PassWordInfo password(Long id, String oldPassWord, String newPassWord) {
        PassWordInfo dto = new PassWordInfo();
        dto.setId(id);
        dto.setOldPassWord(oldPassWord);
        dto.setNewPassWord(newPassWord);
        return dto;
    }

    private static void signInAs(String acc) {
        UserContext.setCurrentUser(new UserContext.CurrentUser(acc));
    }

}
