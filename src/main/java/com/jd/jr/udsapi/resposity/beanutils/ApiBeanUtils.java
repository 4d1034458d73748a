/*
 * MapStruct mapper between the API entity and its DTOs; target fields with no source are ignored
 * rather than reported.
 */
package com.jd.jr.udsapi.resposity.beanutils;

import com.jd.jr.udsapi.dto.ApiDto;
import com.jd.jr.udsapi.dto.export.ApiExportDto;
import com.jd.jr.udsapi.resposity.domain.TApi;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ApiBeanUtils {

    ApiBeanUtils INSTANCE = Mappers.getMapper(ApiBeanUtils.class);

    /**
     * enableCache is true only for a positive cache time: 60 gives true, while null, 0 or -1 give
     * false.
     */
    @Mapping(target = "enableCache", expression = "java(api.getCacheTime() != null && api.getCacheTime() > 0)")
    ApiDto toDto(TApi api);

    List<ApiDto> toDto(List<TApi> apis);

    TApi toEntity(ApiDto dto);

    List<ApiExportDto> toExporDtoList(List<TApi> apis);
}
