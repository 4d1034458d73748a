/*
 * Row of magic_api_file keyed by filePath, which IdType.INPUT never generates, so callers set it
 * before insert; it has no BaseDomain id or timestamps.
 */
package com.jd.jr.udsapi.resposity.domain;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

@Data
@TableName("magic_api_file")
public class MagicApiFile implements Serializable {

    @TableId(value = "file_path", type = IdType.INPUT)
    private String filePath;

    private String fileContent;
}
