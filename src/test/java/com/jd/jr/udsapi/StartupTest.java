/*
 * Boots the full application context and checks three startup results: the execution chain's
 * handlers and their order, a working default data source, and the Ignite instance name.
 */
package com.jd.jr.udsapi;

import com.jd.jr.udsapi.api.chain.ApiExecuteChain;
import com.jd.jr.udsapi.api.chain.ExecuteChainHandler;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import org.apache.ignite.Ignite;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

@SpringBootTest
class StartupTest {

    @Autowired
    private ApiExecuteChain apiExecuteChain;

    @Autowired
    private DataSourceManager dataSourceManager;

    @Autowired
    private Ignite ignite;

    @Test
    void contextStartsWithChainHandlersDefaultDataSourceAndIgnite() {
        // Compared as one string, so adding, removing or reordering a handler breaks this
        // assertion; order is checked by simple class name.
        assertEquals("[AuthenticationHandler, SentinelHandler, NewParameterCheckHandler, ParameterConvertHandler]",
                apiExecuteChain.getHandlerList().stream().map(h -> h.getClass().getSimpleName()).collect(Collectors.toList()).toString());
        // Runs select 1 on the data source registered as default to prove that its pool connects.
        assertNotNull(dataSourceManager.getDataSourceInfo("default").getJdbcTemplate().queryForObject("select 1", Integer.class));
        assertEquals("uds-api", ignite.name());
    }
}
