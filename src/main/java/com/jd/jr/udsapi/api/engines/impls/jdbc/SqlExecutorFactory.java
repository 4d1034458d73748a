/*
 * Returns the SqlExecutor implementation named by the uds.engine.jdbc.excutor property, using
 * DefaultSqlExecutor when the property is absent or empty.
 */
package com.jd.jr.udsapi.api.engines.impls.jdbc;

import com.jdjr.haiyi.route.AbstractSpringBootFactory;
import com.jdjr.haiyi.route.ActionModel;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SqlExecutorFactory extends AbstractSpringBootFactory<SqlExecutor> {

    @Value("${uds.engine.jdbc.excutor:}")
    private String sqlExecutorName;


    public SqlExecutor getSqlExecutor() {
        // An empty name is overwritten in the field itself, so later calls skip this branch.
        if (StringUtils.isEmpty(sqlExecutorName)) {
            sqlExecutorName = "DefaultSqlExecutor";
        }
        // Route_Key plus the name is the same pair that SqlOptimizerExecutor declares in its
        // @Action annotation.
        return getAction(new ActionModel(SqlExecutor.Route_Key, sqlExecutorName));
    }
}
