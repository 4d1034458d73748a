// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): one saved version of an object.
package com.jd.haiyi.versionframework.core.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("version_record")
public class VersionRecord {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long objectId;

    private String commitId;

    private String detail;

    private String remark;

    private String createUser;

    private Date createTime;

    private Date updateTime;
}
