/*
 * One annotated query that returns every resource_key of t_auth_app for an app_key, duplicates
 * included, or an empty list when none match.
 */
package com.jd.jr.udsapi.resposity.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AuthAppMapper {

    @Select("select resource_key from t_auth_app where app_key = #{appKey}")
    List<String> selectResourceKeys(@Param("appKey") String appKey);
}
