/*
 * MyBatis-Plus mapper giving inherited CRUD on magic_api_file, whose primary key is filePath.
 */
package com.jd.jr.udsapi.resposity.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MagicApiFileMapper extends BaseMapper<MagicApiFile> {
}
