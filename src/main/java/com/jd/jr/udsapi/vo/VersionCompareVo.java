/*
 * Plain Lombok data pair of a commit id and its content text.
 */
package com.jd.jr.udsapi.vo;

import lombok.Data;

/**
 * 版本比对的一侧
 */
@Data
public class VersionCompareVo {
    private String commitId;
    private String content;
}
