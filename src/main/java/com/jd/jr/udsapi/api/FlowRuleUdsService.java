/*
 * Declares one operation that applies a whole FlowRuleDto in a single batch.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.dto.FlowRuleDto;

public interface FlowRuleUdsService {
    /**
     * 保存或批量下线
     */
    void batchSave(FlowRuleDto flowRuleDto);
}
