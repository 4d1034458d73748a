// Stand-in for the flow limiter library com.bocloud.limiter (not obtainable): keeps flow rules in memory and loads them into Sentinel.
package com.bocloud.limiter.api;

import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.bocloud.limiter.api.dto.FlowRuleEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Service;

@Service
public class FlowRuleService {

    private final Map<Long, FlowRuleEntity> rules = new LinkedHashMap<>();

    private final AtomicLong ids = new AtomicLong();

    public synchronized List<FlowRuleEntity> listAll() {
        return new ArrayList<>(rules.values());
    }

    public synchronized void removeRule(Long... ruleIds) {
        for (Long id : ruleIds) {
            rules.remove(id);
        }
        publish();
    }

    public synchronized void batchAddRules(List<FlowRuleEntity> entities) {
        for (FlowRuleEntity entity : entities) {
            entity.setId(ids.incrementAndGet());
            rules.put(entity.getId(), entity);
        }
        publish();
    }

    private void publish() {
        List<FlowRule> flowRules = new ArrayList<>();
        for (FlowRuleEntity entity : rules.values()) {
            FlowRule rule = new FlowRule(entity.getResource());
            rule.setGrade(entity.getGrade());
            rule.setCount(entity.getCount());
            rule.setLimitApp(entity.getLimitApp());
            flowRules.add(rule);
        }
        FlowRuleManager.loadRules(flowRules);
    }
}
