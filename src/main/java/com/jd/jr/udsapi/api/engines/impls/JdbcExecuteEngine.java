/*
 * Runs API calls routed under the "SQL" key by checking that the API names a data source, filling
 * paging defaults into the shared request, and then handing the whole context to the SqlExecutor
 * supplied by SqlExecutorFactory. The executor's result is returned unchanged.
 */
package com.jd.jr.udsapi.api.engines.impls;

import com.jd.jr.udsapi.api.ExecutionContext;
import com.jd.jr.udsapi.api.engines.ApiExecuteEngine;
import com.jd.jr.udsapi.api.engines.impls.jdbc.SqlExecutor;
import com.jd.jr.udsapi.api.engines.impls.jdbc.SqlExecutorFactory;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;
import com.jd.jr.udsapi.resposity.service.SysConfigDbService;
import com.jdjr.haiyi.route.Action;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.service.MagicAPIService;

/**
 * sql执行引擎
 *
 */
@Component
@Action(keyName = ApiExecuteEngine.ROUTE_KEY, keyValue = "SQL")
public class JdbcExecuteEngine implements ApiExecuteEngine {
    private static final Logger log = LoggerFactory.getLogger(JdbcExecuteEngine.class);

    @Resource
    private DataSourceManager dataSourceManager;

    @Autowired
    MagicAPIService magicAPIService;
    @Autowired
    private SysConfigDbService sysConfigDbService;
    @Autowired
    private SqlExecutorFactory sqlExecutorFactory;

    @Override
    public Object execute(ExecutionContext executionContext) {

        String apiName = executionContext.getApi().getApiName();
        String dataSourceKey = executionContext.getApi().getDataSourceKey();

        log.debug("apiName:[{}],dataSourceKey:[{}]", apiName, dataSourceKey);

        // A null or empty data source key is rejected with PARAMS_ERROR before the request is
        // touched.
        if (StringUtils.isEmpty(dataSourceKey)) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "api配置的dataSourceKey为空");
        }

        UdsDbRequestInfo request = executionContext.getRequestInfo();
        // Missing paging values are written back into the request object itself, so the
        // SqlExecutor reads them from the same context; for example, pageSize null and pageIndex 3
        // become 5000 and 3.
        request.setPageSize(request.getPageSize() == null ? 5000 : request.getPageSize());
        request.setPageIndex((request.getPageIndex() == null) ? 1 : request.getPageIndex());

        // The executor is fetched on every call rather than held in a field, so the factory
        // decides which one runs each time.
        SqlExecutor sqlExecutor = sqlExecutorFactory.getSqlExecutor();
        return sqlExecutor.executor(executionContext);
    }
}
