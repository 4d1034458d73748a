/*
 * Row of t_api with an inherited id and timestamps, which Lombok's callSuper equality also
 * compares.
 */
package com.jd.jr.udsapi.resposity.domain;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_api")
public class TApi extends BaseDomain {

    private String apiId;
    private String apiName;
    private String apiGroupId;
    private String apiPath;
    private String apiType;
    private String comments;
    private String creator;
    private String lastModifyPerson;
    private String dataSourceKey;
    private String inputArgs;
    private String outputArgs;
    private String logicSql;
    private String magicFilePath;
    private String magicFileContent;
    private Integer apiStatus;
    private Integer cacheTime;
    private Boolean needOptimizer;
    /**
     * Logical-delete marker: ApiDbServiceImpl sets it true instead of deleting the row, and
     * selectByApiId returns a row only when it is false.
     */
    private Boolean deleteFlag;
}
