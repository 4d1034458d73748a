/*
 * Row of t_data_source; DataSourceDbServiceImpl finds rows by dataSourceKey rather than by numeric
 * id, and equality also compares the inherited id and timestamps.
 */
package com.jd.jr.udsapi.resposity.domain;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_data_source")
public class TDataSource extends BaseDomain {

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
}
