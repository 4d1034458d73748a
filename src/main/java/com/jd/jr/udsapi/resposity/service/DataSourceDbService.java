/*
 * Data-source table service: inherited IService CRUD plus a lookup by dataSourceKey.
 */
package com.jd.jr.udsapi.resposity.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.jd.jr.udsapi.resposity.domain.TDataSource;

public interface DataSourceDbService extends IService<TDataSource> {

    TDataSource getByKey(String dataSourceKey);
}
