// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): one page of version records.
package com.jd.haiyi.versionframework.core.dto;

import java.util.List;

import lombok.Data;

@Data
public class PageResultDto {

    private Long total;

    private List<VersionRecordListDto> rows;
}
