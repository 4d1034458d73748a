/*
 * Manages API groups stored through GroupDbService as a tree linked by parent ids. It looks groups
 * up by id list, type or name, creates or updates them with cycle and name checks, deletes them
 * only under guards, and builds a nested node tree for display. A parent id of "0" or an empty one
 * marks a root: save stores "0" for a missing parent, and getGroupTree treats both forms as roots.
 * Saving relies on checkCircleGroup walking the stored parent links. getGroupTree relies on
 * buildNode recursing over one list loaded once by getGroupList(type), and GroupBeanUtils.INSTANCE
 * turns entities into DTOs.
 */
package com.jd.jr.udsapi.api.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.jd.jr.udsapi.api.GroupService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.dto.ApiGroupDto;
import com.jd.jr.udsapi.dto.GroupNodeDto;
import com.jd.jr.udsapi.dto.export.GroupExportDto;
import com.jd.jr.udsapi.magicapi.MagicResourceServiceAdapter;
import com.jd.jr.udsapi.resposity.beanutils.GroupBeanUtils;
import com.jd.jr.udsapi.resposity.domain.TApi;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;
import com.jd.jr.udsapi.resposity.service.ApiDbService;
import com.jd.jr.udsapi.resposity.service.GroupDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupServiceImpl implements GroupService {

    private static final Logger log = LoggerFactory.getLogger(GroupServiceImpl.class);

    @Resource
    private GroupDbService groupDbService;

    @Autowired
    private ApiDbService apiDbService;

    @Autowired
    private MagicApiFileDbService magicApiFileDbService;

    @Autowired
    private MagicResourceServiceAdapter magicResourceServiceAdapter;

    @Override
    public List<ApiGroupDto> getGroupList(List<String> groupIds) {
        // A null or empty id list returns an empty list before any query, so no IN clause with
        // zero values is ever built.
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyList();
        }

        List<TApiGroup> list = groupDbService.list(new LambdaQueryWrapper<TApiGroup>().in(TApiGroup::getApiGroupId, groupIds));
        return GroupBeanUtils.INSTANCE.toDto(list);
    }

    @Override
    public List<ApiGroupDto> getGroupList(String type) {

        LambdaQueryWrapper<TApiGroup> queryWrapper = new LambdaQueryWrapper<>();
        // The type filter is added only when type is non-empty, so a null or empty type returns
        // every group.
        queryWrapper.eq(StrUtil.isNotEmpty(type),TApiGroup::getType, type);
        List<TApiGroup> list = groupDbService.list(queryWrapper);

        return GroupBeanUtils.INSTANCE.toDto(list);
    }

    @Override
    public ApiGroupDto getGroup(String groupName) {
        LambdaQueryWrapper<TApiGroup> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TApiGroup::getApiGroupName, groupName);
        // Matches the exact name; save rejects a second group with a name already taken, so at
        // most one row is expected here.
        TApiGroup one = groupDbService.getOne(queryWrapper);
        return GroupBeanUtils.INSTANCE.toDto(one);
    }

    @Override
    public void save(ApiGroupDto groupDto) {
        String apiGroupId = groupDto.getApiGroupId();
        String apiGroupName = groupDto.getApiGroupName();

        // The cycle check runs only when both an id and an explicit parent are given, and it runs
        // before the name check below. For example, saving A under B when B's stored parent is A
        // returns true and throws GROUP_EXIT_CIRCLE.
        if(StrUtil.isNotEmpty(apiGroupId)&&StrUtil.isNotEmpty(groupDto.getParentId())){
            List<TApiGroup> tApiGroups = groupDbService.list();
            if(checkCircleGroup(apiGroupId, groupDto.getParentId(),tApiGroups)){
               throw new ServiceException(ResultCode.GROUP_EXIT_CIRCLE);
            }
        }

        // A missing parent is stored as the root marker "0".
        String parentId = StrUtil.isEmpty(groupDto.getParentId())?"0":groupDto.getParentId();

        if (StrUtil.isEmpty(groupDto.getApiGroupName())) {
            throw new ServiceException(ResultCode.GROUP_NAME_REQUIRED);
        }

        // Catches a group made its own parent, which checkCircleGroup does not report because it
        // starts from the parent's stored parent.
        if (parentId.equals(apiGroupId)) {
            throw new ServiceException(ResultCode.GROUP_PARENT_ERROR);
        }

        // The name lookup picks the branch. A hit on the same group updates its parent, a hit on
        // another group is a duplicate, and no hit means rename or create.
        List<TApiGroup> groupList = groupDbService.list(new LambdaQueryWrapper<TApiGroup>().eq(TApiGroup::getApiGroupName, apiGroupName));

        if (CollUtil.isNotEmpty(groupList)) {
            TApiGroup tApiGroup = groupList.get(0);
            // With no id given this compares against null and is false, so any existing name
            // raises GROUP_NAME_EXIST.
            if (tApiGroup.getApiGroupId().equals(apiGroupId)) {
                tApiGroup.setApiGroupName(apiGroupName);
                tApiGroup.setParentId(parentId);
                groupDbService.updateById(tApiGroup);
            } else {
                throw new ServiceException(ResultCode.GROUP_NAME_EXIST);
            }
        } else {
            // An existing group saved under a new name is renamed in place.
            TApiGroup existing = StrUtil.isEmpty(apiGroupId) ? null : groupDbService.getByApiGroupId(apiGroupId);
            if (existing != null) {
                existing.setApiGroupName(apiGroupName);
                existing.setParentId(parentId);
                groupDbService.updateById(existing);
                return;
            }
            // A new group always gets a fresh dashless UUID and the UDS_API type, whatever id or
            // type the DTO carried.
            TApiGroup tApiGroup = GroupBeanUtils.INSTANCE.toEntity(groupDto);
            tApiGroup.setApiGroupId(IdUtil.fastSimpleUUID());
            tApiGroup.setParentId(parentId);
            tApiGroup.setType(ApiTypeEnum.UDS_API.getCode());
            groupDbService.save(tApiGroup);
        }

    }

    /**
     * Walks upward from parentId over the preloaded list and scans the whole list at each level;
     * with duplicate ids the last match wins. It returns true once a stored parent equals groupId,
     * and false when the chain reaches an empty parent, "0" or an id not in the list.
     */
    private boolean checkCircleGroup(String groupId,String parentId,List<TApiGroup> tApiGroups){
        TApiGroup apiGroup = null;
        for(TApiGroup temp:tApiGroups){
            if(parentId.equals(temp.getApiGroupId())){
                apiGroup = temp;
            }
        }
        // A parent id that names no stored group (the root marker "0" names none), an empty parent
        // or "0" ends the walk with no cycle.
        if(apiGroup == null || StrUtil.isEmpty(apiGroup.getParentId())||"0".equals(apiGroup.getParentId())){
            return Boolean.FALSE;
        }else if(groupId.equals(apiGroup.getParentId())){
            return Boolean.TRUE;
        }else {
            return checkCircleGroup(groupId,apiGroup.getParentId(), tApiGroups);
        }
    }

    @Override
    public List<GroupNodeDto> getGroupTree(String type) {
        // Loads the groups of this type once; buildNode filters this same list instead of querying
        // for each node.
        List<ApiGroupDto> groupList = getGroupList(type);

        if (CollectionUtils.isEmpty(groupList)) {
            log.warn("未查询到任何分组信息！");
            return Collections.emptyList();
        }

        // 先找到根组
        List<ApiGroupDto> rootList = groupList.stream().filter(x -> StringUtils.isEmpty(x.getParentId()) || StringUtils.equals("0", x.getParentId())).collect(Collectors.toList());

        // Groups are reached only from a root. A list with no root gives an empty tree, and groups
        // whose parent chain never reaches a root are left out.
        if (CollectionUtils.isEmpty(rootList)) {
            log.warn("未找到任何根分组！");
            return Collections.emptyList();
        }

        List<GroupNodeDto> result = new ArrayList<>();

        // 循环遍历各个根节点
        rootList.forEach(x -> {
            // Root nodes get no parentId; only nodes added by buildNode carry one.
            GroupNodeDto rootNode = new GroupNodeDto();
            rootNode.setId(x.getApiGroupId());
            rootNode.setName(x.getApiGroupName());
            rootNode.setType(x.getType());
            // 开始构建根节点下的树
            buildNode(rootNode, groupList);
            result.add(rootNode);
        });
        return result;
    }

    /**
     * 根据组id查询导出需要的groupDto
     */
    @Override
    public List<GroupExportDto> getGroupByGroupIds(List<String> groupIdList) {

        List<GroupExportDto> result = new ArrayList<>();

        // A null or empty result returns the empty, mutable list created above rather than null.
        List<TApiGroup> list = groupDbService.selectListByGroupIds(groupIdList);

        if (CollectionUtils.isEmpty(list)) {
            return result;
        }

        result = GroupBeanUtils.INSTANCE.toExportList(list);

        return result;
    }

    @Override
    public void deleteGroup(String groupId) {
        //验证当前分组下是否有子分组和接口
        TApiGroup apiGroup = groupDbService.getByApiGroupId(groupId);
        // An unknown id is a silent no-op, not an error.
        if (apiGroup == null) {
            return;
        }
        // Groups of the magic type cannot be deleted through this method.
        if (ApiTypeEnum.MAGIC_API.getCode().equals(apiGroup.getType())) {
            throw new ServiceException(ResultCode.GROUP_IS_MAGIC);
        }
        LambdaQueryWrapper<TApiGroup> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TApiGroup::getParentId, groupId);
        // The group must have no child groups and no APIs; each check throws before anything is
        // removed.
        long childNum = groupDbService.count(queryWrapper);
        if (childNum > 0) {
            throw new ServiceException(ResultCode.GROUP_HAS_CHILD);
        }
        LambdaQueryWrapper<TApi> apiLambdaQueryWrapper = new LambdaQueryWrapper<>();
        apiLambdaQueryWrapper.eq(TApi::getApiGroupId, groupId);
        long count = apiDbService.count(apiLambdaQueryWrapper);
        if (count > 0) {
            throw new ServiceException(ResultCode.GROUP_HAS_API);
        }
        groupDbService.remove(new LambdaQueryWrapper<TApiGroup>().eq(TApiGroup::getApiGroupId, groupId));

    }

    /**
     * 获取分组及所有上层分组
     */
    private List<String> getApiGroupId(String id) {
        // Calls selectApiGroupParentIds on each round's result until it returns an empty list,
        // adds every round in order, then appends id last. If each call returns the parents of the
        // ids given, C under B under A gives [B, A, C].
        List<String> result = new ArrayList<>();
        List<String> groupList = groupDbService.selectApiGroupParentIds(Collections.singletonList(id));
        while (groupList.size() > 0) {
            result.addAll(groupList);
            groupList = groupDbService.selectApiGroupParentIds(groupList);
        }
        result.add(id);
        return result;
    }

    /**
     * 构建分组树
     */
    public void buildNode(GroupNodeDto currentNode, List<ApiGroupDto> groupList) {
        // A node's children are the groups whose parentId equals its id. Each child is attached,
        // then expanded depth-first, and leaves return here on an empty match. Every node rescans
        // the full list, so n groups cost about n squared comparisons.
        List<ApiGroupDto> subGroupList = groupList.stream().filter(x -> StringUtils.equals(currentNode.getId(), x.getParentId())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(subGroupList)) {
            return;
        }

        subGroupList.forEach(node -> {
            GroupNodeDto item = new GroupNodeDto();
            item.setId(node.getApiGroupId());
            item.setName(node.getApiGroupName());
            item.setParentId(currentNode.getId());
            item.setType(node.getType());
            currentNode.getChildrenNode().add(item);

            buildNode(item, groupList);
        });
    }
}
