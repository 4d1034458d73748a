/*
 * MapStruct mapper that converts data source entities to DTOs and back, one at a time or as lists,
 * through the generated INSTANCE. Target fields with no source are ignored.
 */
package com.jd.jr.udsapi.resposity.beanutils;

import com.jd.jr.udsapi.dto.TDataSourceDto;
import com.jd.jr.udsapi.resposity.domain.TDataSource;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface DataSourceBeanUtils {

    DataSourceBeanUtils INSTANCE = Mappers.getMapper(DataSourceBeanUtils.class);

    TDataSourceDto toDto(TDataSource dataSource);

    List<TDataSourceDto> toDto(List<TDataSource> dataSources);

    TDataSource toEntity(TDataSourceDto dto);
}
