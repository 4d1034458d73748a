/*
 * Applies one flow-limiting rule to every API whose id is listed.
 */
package com.jd.jr.udsapi.dto;

import com.bocloud.limiter.api.dto.FlowRuleEntity;

import java.util.List;

import lombok.Data;

/**
 * 为一批API设置限流规则
 */
@Data
public class FlowRuleDto {
    private List<String> apiIds;
    private FlowRuleEntity flowRule;
}
