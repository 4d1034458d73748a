/*
 * Replaces the flow-limit rules for a set of APIs. It removes every rule held by FlowRuleService
 * whose app equals one of the given API ids. It then adds one rule per API found in the database,
 * each built from the single template rule in the request.
 */
package com.jd.jr.udsapi.api.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.bocloud.limiter.api.FlowRuleService;
import com.bocloud.limiter.api.dto.FlowRuleEntity;
import com.jd.jr.udsapi.api.FlowRuleUdsService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.FlowRuleDto;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.service.ApiDbService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowRuleUdsServiceImpl implements FlowRuleUdsService {

    @Autowired
    private FlowRuleService flowRuleService;

    @Autowired
    private ApiDbService apiDbService;

    @Override
    public void batchSave(FlowRuleDto flowRuleDto) {
        // The APIs are looked up first, so unknown ids fail before any existing rule is removed.
        List<TApi> apiList = apiDbService.list(new LambdaQueryWrapper<TApi>().in(TApi::getApiId, flowRuleDto.getApiIds()));
        // This stops only when none of the ids exist, and ids that are not found are skipped in
        // the loop below.
        if (CollUtil.isEmpty(apiList)) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "请输入准确的apiId");
        }
        //删除该应用已有限流规则
        List<FlowRuleEntity> flowRuleEntities = flowRuleService.listAll();
        List<Long> ids = new ArrayList<>();
        for (FlowRuleEntity flowRuleEntity : flowRuleEntities) {
            // A rule's app field holds the API id that it belongs to, which is why it is compared
            // with the requested ids.
            if (flowRuleDto.getApiIds().contains(flowRuleEntity.getApp())) {
                //收集待批量删除的规则ID
                ids.add(flowRuleEntity.getId());
            }
        }
        if (CollUtil.isNotEmpty(ids)) {
            flowRuleService.removeRule(ids.toArray(new Long[ids.size()]));
        }

        List<FlowRuleEntity> flowRuleEntityList = new ArrayList<>();
        for (String apiId : flowRuleDto.getApiIds()) {
            // The same template object is overwritten on each pass, so it must be copied before it
            // is stored.
            flowRuleDto.getFlowRule().setApp(apiId);
            flowRuleDto.getFlowRule().setLimitApp("default");

            // The lookup is a linear scan of apiList, so a repeated id in apiIds yields one rule
            // for each time it appears.
            TApi api = apiList.stream().filter(item->item.getApiId().equals(apiId)).findFirst().orElse(null);
            if (api == null) {
                continue;
            }
            // Resource names join the API name and data source key, for example API "orders" on
            // key "ds1" gives "orders_ds1".
            flowRuleDto.getFlowRule().setResource(StrUtil.format("{}_{}", api.getApiName(), api.getDataSourceKey()));
            flowRuleDto.getFlowRule().setGmtModified(LocalDateTime.now());
            // Copying here gives each entry its own app, resource and timestamp, because the
            // template changes on the next pass.
            FlowRuleEntity flowRuleEntity = ObjectUtil.clone(flowRuleDto.getFlowRule());
            flowRuleEntityList.add(flowRuleEntity);
        }
        // The list holds at least one rule here, because every API returned by the query matches a
        // requested id.
        flowRuleService.batchAddRules(flowRuleEntityList);
    }


}
