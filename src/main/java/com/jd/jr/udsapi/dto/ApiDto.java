/*
 * Carries one API's definition and metadata between layers, including its SQL or magic-api script,
 * status, cache time, group and version.
 */
package com.jd.jr.udsapi.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApiDto implements Serializable {

    private Long id;
    private String apiId;
    private String apiName;
    private String apiGroupId;
    private String apiGroupName;
    private String apiPath;
    private String apiType;
    private String apiTypeDesc;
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
    private Boolean deleteFlag;
    private Date createdDate;
    private Date modifiedDate;
    /**
     * A primitive boolean, so it defaults to false; ApiBeanUtils sets it true only when cacheTime
     * is above zero.
     */
    private boolean enableCache;
    private ApiGroupDto groupInfo;
    private String version;

    /**
     * Sets only the name and data source key; every other field stays null, or false for
     * enableCache.
     */
    public ApiDto(String apiName, String dataSourceKey) {
        this.apiName = apiName;
        this.dataSourceKey = dataSourceKey;
    }
}
