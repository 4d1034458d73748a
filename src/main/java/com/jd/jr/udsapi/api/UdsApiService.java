package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.dto.result.UdsBatchSqlExplainDtoInfo;
import com.jd.jr.udsapi.dto.result.UdsBatchSqlReqInfo;
import com.jd.jr.udsapi.dto.result.UdsDbRequestInfo;

import java.util.List;

import reactor.core.publisher.Flux;

/**
 * Boolean parameters are boxed, so implementations may receive null rather than false.
 */
public interface UdsApiService {
    /**
     * 执行
     *
     * @param requestInfo     uds请求dto
     * @param testFlag        是否执行测试
     * @param refreshCacheFlag 是否刷新缓存
     * @param needOptimizerFlag 是否执行时优化
     * @return 执行结果
     */
    Object fromDb(UdsDbRequestInfo requestInfo, Boolean testFlag, Boolean refreshCacheFlag, Boolean needOptimizerFlag);

    /**
     * 执行(使用reactor的方式)
     *
     * @param requestInfo uds请求dto
     * @return 执行结果
     */
    Flux fromDbNew(UdsDbRequestInfo requestInfo);

    /**
     * 批量执行sql
     */
    Object fromDbBatch(List<UdsBatchSqlReqInfo> requestInfos);

    /***
     * 批量执行前先做sql解析
     */
    Object batchSqlExplain(List<UdsBatchSqlReqInfo> requestInfos);

    /***
     * 根据解析结果执行sql
     */
    Object batchSqlExec(List<UdsBatchSqlExplainDtoInfo> explainInfos);
}
