/*
 * Looks up the ResourceExport implementation registered under the shared route key for a given
 * type key, such as API, API_VERSION or DATASOURCE, and turns any lookup failure into a null
 * return.
 */
package com.jd.jr.udsapi.export;

import com.jdjr.haiyi.route.AbstractSpringBootFactory;
import com.jdjr.haiyi.route.ActionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ResourceExportFactory extends AbstractSpringBootFactory<ResourceExport> {

    private Logger LOGGER = LoggerFactory.getLogger(ResourceExportFactory.class);

    public ResourceExport getExporter(String key){
        ResourceExport action;
        try{
             action = this.getAction(new ActionModel(ResourceExport.routeKey,key));
        }catch (Exception e){
            LOGGER.error("无法获取[{}]对应的资源导出实现类",key);
            return null;
        }
        return action;
    }
}
