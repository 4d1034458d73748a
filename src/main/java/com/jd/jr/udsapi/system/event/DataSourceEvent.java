/*
 * Event pairing an action with one data source DTO; the no-argument constructor leaves both to the
 * Lombok setters.
 */
package com.jd.jr.udsapi.system.event;

import com.jd.jr.udsapi.dto.TDataSourceDto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DataSourceEvent extends AbstractEvent {
    private TDataSourceDto dataSource;

    public DataSourceEvent(ActionEnum actionEnum, TDataSourceDto dataSource) {
        this.dataSource = dataSource;
        this.setAction(actionEnum);
    }

    public DataSourceEvent() {
    }
}
