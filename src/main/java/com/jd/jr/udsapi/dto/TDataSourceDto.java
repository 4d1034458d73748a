/*
 * Carries a stored data source's URL, credentials, pool and driver, row limit and status.
 */
package com.jd.jr.udsapi.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TDataSourceDto implements Serializable {

    private Long id;
    private String dataSourceKey;
    private String dataSourceName;
    private String dataSourceUrl;
    private String userName;
    private String password;
    private String poolType;
    private String driverClass;
    private String params;
    private String comments;
    private String dbType;
    private String creator;
    private Integer maxRows;
    private String status;

    /**
     * Sets only the key; all other fields stay null.
     */
    public TDataSourceDto(String dataSourceKey) {
        this.dataSourceKey = dataSourceKey;
    }
}
