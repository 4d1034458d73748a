/*
 * Declares SQL analysis operations: extracting the parameters a SQL string uses, building response
 * field definitions from a SQL result request, and fetching data structure descriptions in batch.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.dto.AnalyzeSqlResultDto;
import com.jd.jr.udsapi.dto.DataStructureBatchDto;
import com.jd.jr.udsapi.dto.DataStructureBatchVo;
import com.jd.jr.udsapi.dto.ResponseBodyDefinition;
import com.jd.jr.udsapi.dto.query.Parameter;

import java.util.List;

public interface ApiAnalyzeService {

    List<Parameter> analyzeSql(String sql);

    //java sql返回结果关系转换表
    List<ResponseBodyDefinition> analyzeSqlResult(AnalyzeSqlResultDto analyzeSqlResultDto);

    List<DataStructureBatchVo> getStructureBatch(DataStructureBatchDto dataStructureBatchDto);

}
