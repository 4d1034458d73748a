/*
 * MapStruct mapper that turns system config entities into DTOs, reached through the INSTALCE
 * constant; target fields with no source are ignored.
 */
package com.jd.jr.udsapi.resposity.beanutils;

import com.jd.jr.udsapi.dto.SysConfigDto;
import com.jd.jr.udsapi.resposity.domain.SysConfig;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SysConfigBeanUtils {

    SysConfigBeanUtils INSTALCE = Mappers.getMapper(SysConfigBeanUtils.class);

    List<SysConfigDto> toDto(List<SysConfig> configs);
}
