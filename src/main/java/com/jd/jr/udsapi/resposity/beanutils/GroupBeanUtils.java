/*
 * MapStruct mapper for API groups: entity to DTO and back, and entity lists to DTO lists or export
 * lists. Target fields with no match are left unset, with no warning.
 */
package com.jd.jr.udsapi.resposity.beanutils;

import com.jd.jr.udsapi.dto.ApiGroupDto;
import com.jd.jr.udsapi.dto.export.GroupExportDto;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface GroupBeanUtils {

    GroupBeanUtils INSTANCE = Mappers.getMapper(GroupBeanUtils.class);

    ApiGroupDto toDto(TApiGroup group);

    List<ApiGroupDto> toDto(List<TApiGroup> groups);

    TApiGroup toEntity(ApiGroupDto dto);

    List<GroupExportDto> toExportList(List<TApiGroup> groups);
}
