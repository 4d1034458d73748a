/*
 * Row of sys_config; SysConfigDbServiceImpl looks entries up by the itemNo and codeNo pair, not by
 * id.
 */
package com.jd.jr.udsapi.resposity.domain;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_config")
public class SysConfig extends BaseDomain {

    private String codeNo;
    private String itemNo;
    private String itemValue;
}
