/*
 * Config table service: inherited IService CRUD plus a lookup by item and code.
 */
package com.jd.jr.udsapi.resposity.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.jd.jr.udsapi.resposity.domain.SysConfig;

public interface SysConfigDbService extends IService<SysConfig> {

    SysConfig getByItemNoAndCodeNo(String itemNo, String codeNo);
}
