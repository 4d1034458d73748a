// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): page query of an object's versions.
package com.jd.haiyi.versionframework.core.dto;

import lombok.Data;

@Data
public class ListQueryDto {

    private Integer pageNum;

    private Integer pageSize;

    private String objectCode;

    private String objectType;

    private Boolean detailFlag;
}
