// Stand-in for the flow limiter library com.bocloud.limiter (not obtainable): a flow rule as kept by FlowRuleService.
package com.bocloud.limiter.api.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class FlowRuleEntity implements Serializable {

    private Long id;

    private String app;

    private String limitApp;

    private String resource;

    /** Sentinel grade: 1 = QPS, 0 = threads. */
    private Integer grade = 1;

    private Double count;

    private LocalDateTime gmtModified;
}
