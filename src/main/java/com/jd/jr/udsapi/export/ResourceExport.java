package com.jd.jr.udsapi.export;

import com.jd.jr.udsapi.dto.export.ResourceNodeDto;

import java.util.List;

/**
 * 资源导出接口
 *
 * @param <T>
 */
public interface ResourceExport<T> {

    /**
     * Each implementation registers under this route key with its own keyValue, which is the
     * resourceType string; the factory looks implementations up by that pair.
     */
    String routeKey = "ResourceExport";
    /**
     * 获取资源树
     *
     * @param status 可选参数
     * @param apiType 可选参数
     * @return
     */
     ResourceNodeDto buildResourceNode(String status,String apiType);

    /**
     * 获取资源列表
     * @param resourceIds
     * @return
     */
    List<T> getResourceList(List<String> resourceIds);

    /**
     * 导入资源
     * @param resource 资源列表序列化后的字符串
     * @param importMode 导入模式
     * @return
     */
     boolean importResource(String resource,String importMode);
}
