package com.jd.jr.udsapi.export;

import com.jd.jr.udsapi.dto.export.ResourceExportDto;
import com.jd.jr.udsapi.dto.export.ResourceMetaDto;
import com.jd.jr.udsapi.dto.export.ResourceNodeDto;

import java.util.List;

/**
 * Each resource type is handled by the ResourceExport implementation that is registered under that
 * type name.
 */
public interface ResourceExportService {

    /**
     * 获取整棵树
     * @param apiStatus
     * @param apiType
     * @return
     */
    List<ResourceNodeDto> getResourceTree(String apiStatus,String apiType);

    /**
     * 导出
     * @param resourceMetaList 资源列表
     * @return
     */
    List<ResourceExportDto> export(List<ResourceMetaDto> resourceMetaList);

    /**
     * 导入
     * @param jsonString 导入的json字符串
     * @param mode 导入的模式
     */
    void importJson(String jsonString,String mode);
}
