/*
 * Event for API changes: an action plus either a single ApiDto or a list, set by the chosen
 * constructor, with the other field left null.
 */
package com.jd.jr.udsapi.system.event;

import com.jd.jr.udsapi.dto.ApiDto;

import java.util.List;

import lombok.Data;

@Data
public class ApiEvent extends AbstractEvent {
    private ApiDto apiInfo;
    private List<ApiDto> apiInfoList;

    public ApiEvent() {
    }

    public ApiEvent(ActionEnum actionEnum, ApiDto apiInfo) {
        this.setAction(actionEnum);
        this.setApiInfo(apiInfo);
    }

    public ApiEvent(ActionEnum actionEnum, List<ApiDto> apiInfoList) {
        this.setAction(actionEnum);
        this.setApiInfoList(apiInfoList);
    }
}
