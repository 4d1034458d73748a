// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): one version record as listed.
package com.jd.haiyi.versionframework.core.dto;

import java.util.Date;

import lombok.Data;

@Data
public class VersionRecordListDto {

    private String commitId;

    private String objectCode;

    private String detail;

    private String remark;

    private String createUser;

    private Date createTime;
}
