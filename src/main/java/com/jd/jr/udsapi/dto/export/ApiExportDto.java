/*
 * Holds the fields of one API written to an export; the numeric id, status, delete flag and dates
 * are not among them, so an export does not carry them.
 */
package com.jd.jr.udsapi.dto.export;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApiExportDto implements Serializable {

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
    private Integer cacheTime;
}
