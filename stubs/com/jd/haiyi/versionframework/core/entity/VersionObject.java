// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): a versioned object.
package com.jd.haiyi.versionframework.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("version_object")
public class VersionObject {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String objectCode;

    private String objectType;

    private String currCommitId;
}
