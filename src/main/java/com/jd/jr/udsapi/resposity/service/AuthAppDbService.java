/*
 * Turns the resource keys granted to an app, read through AuthAppMapper, into a map for membership
 * checks.
 */
package com.jd.jr.udsapi.resposity.service;

import com.jd.jr.udsapi.resposity.mapper.AuthAppMapper;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthAppDbService {

    @Autowired
    private AuthAppMapper authAppMapper;

    /** Resource keys granted to the app (`<apiId>_API`, `<dataSourceKey>_DATASOURCE`), or null when it has none. */
    public Map<String, String> getAppResource(String appKey) {
        List<String> keys = authAppMapper.selectResourceKeys(appKey);
        // Both a null and an empty query result end here, so callers must check for null rather
        // than expect an empty map.
        if (CollectionUtils.isEmpty(keys)) {
            return null;
        }
        // Each key is also its own value, and duplicate rows keep the first; for example, [k_API,
        // k_API, d_DATASOURCE] gives {k_API=k_API, d_DATASOURCE=d_DATASOURCE}.
        return keys.stream().collect(Collectors.toMap(Function.identity(), Function.identity(), (a, b) -> a));
    }
}
