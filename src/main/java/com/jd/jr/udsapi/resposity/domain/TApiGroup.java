/*
 * Row of t_api_group; equality also compares the inherited id and timestamps.
 */
package com.jd.jr.udsapi.resposity.domain;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_api_group")
public class TApiGroup extends BaseDomain {

    private String apiGroupId;
    private String apiGroupName;
    /**
     * Holds another group's apiGroupId; GroupDbServiceImpl matches on it to find child groups.
     */
    private String parentId;
    private String type;
    private String magicFilePath;
    private String magicFileContent;
}
