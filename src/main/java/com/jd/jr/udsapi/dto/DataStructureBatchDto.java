/*
 * Asks for the structures under several keys of one data source.
 */
package com.jd.jr.udsapi.dto;

import java.util.List;

import lombok.Data;

/**
 * 批量查询数据结构（库、表、字段）
 */
@Data
public class DataStructureBatchDto {
    private String dataSourceKey;
    private List<String> keys;
}
