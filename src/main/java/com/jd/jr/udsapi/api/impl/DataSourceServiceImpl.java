/*
 * Manages stored data-source records: it checks and saves them through DataSourceDbService, and
 * after a save or a successful delete it publishes a DataSourceEvent marked MODIFY or DELETE.
 * Connection tests and the health status shown in paged results both come from DataSourceManager,
 * which is asked once for each record on the page. A delete is refused while ApiDbService still
 * counts any API bound to the record's key. Keys must be unique across records, and that check
 * runs before the JDBC URL is parsed.
 */
package com.jd.jr.udsapi.api.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jd.jr.udsapi.api.DataSourceNewService;
import com.jd.jr.udsapi.common.enums.DataSourceStatusEnum;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.DataSourceSearchParams;
import com.jd.jr.udsapi.dto.JdbcUrlDto;
import com.jd.jr.udsapi.dto.TDataSourceDto;
import com.jd.jr.udsapi.dto.datasource.DataSourceConfigDto;
import com.jd.jr.udsapi.resposity.beanutils.DataSourceBeanUtils;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.domain.TDataSource;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.DataSourceDbService;
import com.jd.jr.udsapi.system.event.ActionEnum;
import com.jd.jr.udsapi.system.event.DataSourceEvent;
import com.jd.jr.udsapi.system.event.EventPublish;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;
import com.jd.jr.udsapi.utils.PageUtil;
import com.jd.jr.udsapi.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceServiceImpl implements DataSourceNewService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);

    @Resource
    private DataSourceDbService dataSourceDbService;

    @Autowired
    private DataSourceManager dataSourceManager;

    @Autowired
    private EventPublish eventPublish;

    @Autowired
    private ApiDbService apiDbService;

    @Override
    public String testConnect(TDataSourceDto dataSourceDto) {
        if (Objects.isNull(dataSourceDto)) {
            return "数据源信息不能为空！";
        }
        if (StringUtils.isEmpty(dataSourceDto.getDataSourceUrl())) {
            return "数据库连接url不能为空！";
        }
        if (StringUtils.isEmpty(dataSourceDto.getUserName())) {
            return "用户名不能为空！";
        }
        if (StringUtils.isEmpty(dataSourceDto.getPoolType())) {
            return "数据库连接池类型不能为空！";
        }

        // Only the URL, user name and pool type are checked above, so a null driver class or
        // password is passed on unchanged.
        DataSourceConfigDto dataSourceConfigDto = new DataSourceConfigDto();
        dataSourceConfigDto.setUrl(dataSourceDto.getDataSourceUrl());
        dataSourceConfigDto.setUserName(dataSourceDto.getUserName());
        dataSourceConfigDto.setDriverClassName(dataSourceDto.getDriverClass());
        dataSourceConfigDto.setPassword(dataSourceDto.getPassword());
        dataSourceConfigDto.setDataSourceType(dataSourceDto.getPoolType());

        try {
            dataSourceManager.testConnect(dataSourceConfigDto);
        } catch (Exception e) {
            return e.getMessage();
        }
        return String.valueOf(200);


    }

    @Override
    public List<TDataSourceDto> getDataSourceList() {
        List<TDataSource> list = dataSourceDbService.list();
        return DataSourceBeanUtils.INSTANCE.toDto(list);
    }

    @Override
    public List<TDataSourceDto> getDataSourceList(List<String> dataSourceKeys) {
        // A null or empty key list returns at once, which avoids building an IN clause with no
        // values.
        if (CollectionUtils.isEmpty(dataSourceKeys)) {
            return Collections.emptyList();
        }
        List<TDataSource> tDataSources = dataSourceDbService.list(new LambdaQueryWrapper<TDataSource>().in(TDataSource::getDataSourceKey, dataSourceKeys));
        return DataSourceBeanUtils.INSTANCE.toDto(tDataSources);
    }

    @Override
    public IPage<TDataSourceDto> queryByParams(DataSourceSearchParams searchParams) {
        QueryWrapper queryWrapper = searchParams.queryWrapper();

        // The query returns a page of entities, and each one is mapped to a DTO below so its
        // status can be filled in.
        IPage<TDataSource> page = dataSourceDbService.page(PageUtil.initPage(searchParams), queryWrapper);

        List<TDataSourceDto> list = new ArrayList<>();
        page.getRecords().forEach(x -> {
            TDataSourceDto dto = DataSourceBeanUtils.INSTANCE.toDto(x);
            // The status is computed live for each record on the page, so its cost grows with the
            // page size.
            dto.setStatus(dataSourceManager.isHealth(x.getDataSourceKey()) ? DataSourceStatusEnum.normal.getCode() : DataSourceStatusEnum.abnormal.getCode());
            list.add(dto);
        });
        // A new Page is built with the original current page, size and total, so only the record
        // type changes and the paging figures stay the same.
        Page<TDataSourceDto> pageResult = new Page<>(page.getCurrent(), page.getSize(), page.getTotal());
        pageResult.setRecords(list);

        return pageResult;
    }

    @Override
    public void saveDataSource(TDataSourceDto dataSource) {

        TDataSource domain = DataSourceBeanUtils.INSTANCE.toEntity(dataSource);
        // key已存在
        String dataSourceKey = domain.getDataSourceKey();
        TDataSource dbExistEntity = dataSourceDbService.getByKey(dataSourceKey);
        // A key clash is refused for a new record (no id) and for an update whose id differs, for
        // example an existing row with id 5 and incoming id 7; an incoming id of 5 with that key
        // is allowed through as an update.
        if (Objects.nonNull(dbExistEntity) && (dataSource.getId() == null
                || dbExistEntity.getId().intValue() != dataSource.getId().intValue())) {
            throw new ServiceException(ResultCode.RESOURCE_SOURCE_KEY_EXIST);
        }

        // jdbc 不合法
        JdbcUrlDto urlDto = JdbcUrlUtils.analyzeJdbcUrl(domain.getDataSourceUrl());
        // A URL that JdbcUrlUtils cannot parse is rejected before anything is written, and the
        // parsed result also supplies dbType.
        if (Objects.isNull(urlDto)) {
            throw new ServiceException(ResultCode.RESOURCE_URL_ERROR);
        }
        domain.setDbType(urlDto.getDbType());
        domain.setCreator(dataSource.getCreator());
        if (Objects.nonNull(dataSource.getId())) {

            // This is reached only with an id, and it throws when no row holds the new key, so an
            // update cannot move a record to a key that is not stored yet.
            if (dataSource.getId() != null && dbExistEntity == null) {
                throw new ServiceException(ResultCode.DATA_SOURCE_EXIT_API);
            }
            dataSourceDbService.updateById(domain);
        } else {

            dataSourceDbService.save(domain);
        }
        // The event carries the incoming DTO rather than the saved entity.
        eventPublish.publishEvent(new DataSourceEvent(ActionEnum.MODIFY, dataSource));
    }

    @Override
    public void deleteDataSource(Long id) {
        TDataSource dbEntity = dataSourceDbService.getById(id);
        if (dbEntity == null) {
            throw new ServiceException(ResultCode.DATA_SOURCE_NOT_FOUND);
        }

        // 存在关联API
        long apiCount = apiDbService.count(
                new LambdaQueryWrapper<TApi>().eq(TApi::getDataSourceKey, dbEntity.getDataSourceKey()));
        // Any API still referencing the key blocks the delete, so those APIs must be moved or
        // removed first.
        if (apiCount > 0) {
            throw new ServiceException(ResultCode.DATA_SOURCE_EXIT_API);
        }

        boolean success = dataSourceDbService.removeById(id);
        // The DELETE event is published only when a row was removed, and it carries just the key.
        if (success) {
            eventPublish.publishEvent(new DataSourceEvent(ActionEnum.DELETE,
                                                          new TDataSourceDto(dbEntity.getDataSourceKey())));
        }
    }

}
