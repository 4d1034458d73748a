/*
 * Extends magic-api's default resource service so that saves, deletes and reads of groups and
 * files are mirrored into this application's own tables. File operations fetch a
 * MagicResourceAdapter from the factory by the entity's simple class name. That hook runs after
 * the base save, before the base delete and after the base read. Group saves copy non-function
 * groups into TApiGroup rows, and deletes of non-function groups are refused while child groups or
 * APIs still point at them. Listing the datasource:0 group reads data sources from the database
 * rather than from magic-api storage.
 */
package com.jd.jr.udsapi.magicapi;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;
import com.jd.jr.udsapi.resposity.domain.TDataSource;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.DataSourceDbService;
import com.jd.jr.udsapi.resposity.service.GroupDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;
import com.jd.jr.udsapi.system.enums.UdsExceptionEnum;
import com.jdjr.haiyi.route.ActionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.ssssssss.magicapi.core.exception.InvalidArgumentException;
import org.ssssssss.magicapi.core.model.ApiInfo;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.model.JsonCode;
import org.ssssssss.magicapi.core.model.MagicEntity;
import org.ssssssss.magicapi.core.resource.Resource;
import org.ssssssss.magicapi.core.service.MagicResourceService;
import org.ssssssss.magicapi.core.service.MagicResourceStorage;
import org.ssssssss.magicapi.core.service.impl.DefaultMagicResourceService;
import org.ssssssss.magicapi.datasource.model.DataSourceInfo;

/**
 * magicapi的资源管理adapter
 */
@Component
public class MagicResourceServiceAdapter extends DefaultMagicResourceService implements MagicResourceService {

    private static final Logger log = LoggerFactory.getLogger(MagicResourceServiceAdapter.class);

    /**
     * Resolves the per-type hook. Every lookup uses route key Route_Key together with a simple
     * class name such as ApiInfo.
     */
    @Autowired
    private MagicResourceAdapterFactory factory;

    @Autowired
    private ApiDbService apiDbService;

    @Autowired
    private GroupDbService groupDbService;

    @Autowired
    private DataSourceDbService dataSourceDbService;

    @Autowired
    private MagicApiFileDbService magicApiFileDbService;

    /**
     * The base service takes the storage resource, the per-type storages and the event publisher.
     * The other fields are injected after construction.
     */
    public MagicResourceServiceAdapter(Resource resource, List<MagicResourceStorage<? extends MagicEntity>> storages, ApplicationEventPublisher publisher) {
        super(resource, storages, publisher);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public <T extends MagicEntity> boolean saveFile(T entity) {
        if(null==entity){
            log.warn("保存失败！资源信息为空！");
            return false;
        }
        // The simple class name, such as ApiInfo for an API, is the key that selects the adapter
        // hook for this entity.
        String name = entity.getClass().getSimpleName();

        MagicResourceAdapter action = this.factory.getAction(new ActionModel(MagicResourceAdapter.Route_Key, name));

        // The group is fetched before the base save so the hook receives it along with the path.
        Group group = this.getGroup(entity.getGroupId());

        String groupPath = "";
        if (entity instanceof ApiInfo) {
            ApiInfo info = (ApiInfo) entity;
            // For APIs, the full path of the group chain is computed and only POST is accepted.
            // Any other method throws before anything is stored.
            groupPath = getGroupPath(info);
            if (!StringUtils.equals("POST", info.getMethod())) {
                throw new InvalidArgumentException(new JsonCode(UdsExceptionEnum.METHOD_ERROR.getCode(), "系统只支持POST请求,请求方法请选择POST"));
            }
        }

        // The hook runs only when the base save reports success, and its return value is not used.
        // The method's result is the base save's.
        boolean result = super.saveFile(entity);

        if (result) {
            action.save(entity, groupPath, group);
        }

        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean delete(String id) {
        // An empty or null id counts as a delete that has already succeeded.
        if (StringUtils.isEmpty(id)) {
            return true;
        }

        // An id that resolves to a group resource is handled as a group delete; otherwise it falls
        // through and is treated as a file id.
        Resource groupResource = this.getGroupResource(id);
        if (null != groupResource) {

            log.info("删除分组成功，[{}]", groupResource.getFilePath());

            Group group = this.getGroup(id);

            // Function groups skip these checks. Other groups are refused while any TApiGroup row
            // names this id as its parent or any TApi row belongs to it.
            if (!StringUtils.equals("function", group.getType())) {
                //需要验证分组下面是否有子分组和api

                long groupCount = groupDbService.count(new LambdaQueryWrapper<TApiGroup>().eq(TApiGroup::getParentId, id));
                if (groupCount > 0) {
                    throw new InvalidArgumentException(new JsonCode(UdsExceptionEnum.BIZ_ERROR.getCode(), "该目录存在子目录不能直接删除"));
                }

                long apiCount = apiDbService.count(new LambdaQueryWrapper<TApi>().eq(TApi::getApiGroupId, id));
                if (apiCount > 0) {
                    throw new InvalidArgumentException(new JsonCode(UdsExceptionEnum.BIZ_ERROR.getCode(), "该目录下存在API不能直接删除"));
                }
            }


            // The mirrored group rows are removed before the base delete. The transaction undoes
            // this if the base delete throws.
            groupDbService.removeBatchByApiGroupIds(Arrays.asList(id));

            return super.delete(id);
        }
        // For a file, the type-specific hook is called before the base delete, using the entity
        // returned by this class's own file method.
        MagicEntity file = this.file(id);
        if (file != null) {

            MagicResourceAdapter action = this.factory.getAction(new ActionModel(MagicResourceAdapter.Route_Key, file.getClass().getSimpleName()));

            action.delete(file);
        }


        return super.delete(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveGroup(Group group) {
        // The base save runs first. Only groups not of the function type are then copied into the
        // API group table, and the base result is returned.
        boolean flag = super.saveGroup(group);
        if (!StringUtils.equals("function", group.getType())) {
            saveApiGroup(group);
        }
        return flag;
    }

    public boolean move(String src, String groupId) {
        // Moving any resource is always refused with a business error.
        throw new InvalidArgumentException(new JsonCode(UdsExceptionEnum.BIZ_ERROR.getCode(), "该页面下禁止移动操作"));
    }

    @Override
    public <T extends MagicEntity> T file(String id) {
        // The base entity is loaded first to learn its class. If the hook returns its own version
        // of the resource, that one is returned; otherwise the base entity is.
        T file = super.file(id);
        if (file == null) {
            return null;
        }
        MagicResourceAdapter action = this.factory.getAction(new ActionModel(MagicResourceAdapter.Route_Key, file.getClass().getSimpleName()));

        T fileEntity = (T) action.getResource(id);
        if (null != fileEntity) {
            log.info("获取子类重写的资源详情:[{}]", fileEntity);
            return fileEntity;
        }

        return file;
    }

    @Override
    public <T extends MagicEntity> List<T> listFiles(String groupId) {
        List<T> result = new ArrayList<>();

        // The fixed group id datasource:0 is answered from the data source table, with one
        // DataSourceInfo built per row and its numeric id turned into text. Every other group id
        // goes to the base listing.
        if (StringUtils.equals(groupId, "datasource:0")) {
            List<TDataSource> list = dataSourceDbService.list();
            if (CollectionUtils.isNotEmpty(list)) {
                list.forEach(x -> {
                    DataSourceInfo entity = new DataSourceInfo();
                    entity.setId(x.getId().toString());
                    entity.setName(x.getDataSourceName());
                    entity.setGroupId("datasource:0");
                    entity.setDriverClassName(x.getDriverClass());
                    entity.setUrl(x.getDataSourceUrl());
                    entity.setKey(x.getDataSourceKey());
                    entity.setPassword(x.getPassword());
                    entity.setType(x.getPoolType());
                    entity.setUsername(x.getUserName());
                    entity.setMaxRows(x.getMaxRows());
                    result.add((T) entity);
                });
            }
        } else {
            result.addAll(super.listFiles(groupId));
        }


        return result;
    }

    private void saveApiGroup(Group group) {

        // Only groups that already have a magic-api file record under this id are mirrored; the
        // rest return without writing anything.
        MagicApiFile magicApiFile = magicApiFileDbService.getFromApiId(group.getId());

        if (magicApiFile == null) {
            return;
        }

        // A mirrored group path must start with a slash: "/orders" passes and "orders" throws.
        if (!group.getPath().startsWith("/")) {
            throw new InvalidArgumentException(new JsonCode(UdsExceptionEnum.BIZ_ERROR.getCode(), "目录应该以【/】开头"));
        }

        TApiGroup apiGroup = new TApiGroup();
        apiGroup.setApiGroupId(group.getId());
        apiGroup.setApiGroupName(group.getName());
        apiGroup.setParentId(group.getParentId());
        apiGroup.setMagicFilePath(magicApiFile.getFilePath());
        apiGroup.setMagicFileContent(magicApiFile.getFileContent());
        apiGroup.setType(ApiTypeEnum.MAGIC_API.getCode());

        // If a row with the same apiGroupId exists, it is updated in place by reusing its primary
        // key; otherwise a new row is inserted.
        TApiGroup oldGroup = groupDbService.getByApiGroupId(group.getId());

        if (oldGroup != null) {
            apiGroup.setId(oldGroup.getId());
            groupDbService.updateById(apiGroup);
        } else {
            groupDbService.save(apiGroup);
        }
    }


    /**
     * Prepends each group's path while walking up parent ids until getGroup yields null. A parent
     * with path "/api" and a child with "/orders" give "/api/orders".
     */
    private String getGroupPath(ApiInfo info) {
        String path = "";
        Group group = this.getGroup(info.getGroupId());
        while (null != group) {
            path = group.getPath() + path;
            group = this.getGroup(group.getParentId());
        }
        return path;
    }


    /**
     * Starting from the given id, feeds each batch returned by selectApiGroupParentIds back into
     * the next query until one comes back empty. Every batch is added to the result in order.
     */
    private List<String> getApiGroupId(String id) {
        List<String> result = new ArrayList<>();

        List<String> apiGroupParentIds = groupDbService.selectApiGroupParentIds(Collections.singletonList(id));

        while (apiGroupParentIds.size() > 0) {
            result.addAll(apiGroupParentIds);
            apiGroupParentIds = groupDbService.selectApiGroupParentIds(apiGroupParentIds);
        }


        return result;
    }


}
