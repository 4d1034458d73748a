/*
 * Handles the GROUP route of the export and import mechanism for API groups. Export passes
 * straight to GroupService, and import recreates TApiGroup rows from GroupExportDto JSON inside
 * one transaction. For magic-api groups the import also writes the group's file record and a
 * directory record into the magic-api file table. buildResourceNode returns null, so this route
 * adds no node to a resource tree.
 */
package com.jd.jr.udsapi.export.impls;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.jd.jr.udsapi.api.GroupService;
import com.jd.jr.udsapi.dto.export.GroupExportDto;
import com.jd.jr.udsapi.dto.export.ResourceNodeDto;
import com.jd.jr.udsapi.export.ResourceExport;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;
import com.jd.jr.udsapi.resposity.domain.TApiGroup;
import com.jd.jr.udsapi.resposity.service.GroupDbService;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;
import com.jd.jr.udsapi.system.enums.ApiTypeEnum;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jdjr.haiyi.route.Action;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Action(keyName = ResourceExport.routeKey, keyValue = "GROUP")
public class GroupExport implements ResourceExport<GroupExportDto> {

    @Autowired
    private GroupService groupService;

    @Autowired
    private GroupDbService groupDbService;

    @Autowired
    private MagicApiFileDbService magicApiFileDbService;

    @Override
    public ResourceNodeDto buildResourceNode(String status, String apiType) {

        return null;
    }

    @Override
    public List<GroupExportDto> getResourceList(List<String> resourceIds) {

        // Resource ids here are plain group ids handed straight to GroupService, with no "TYPE|"
        // prefix.
        return groupService.getGroupByGroupIds(resourceIds);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean importResource(String resource, String importMode) {

        List<GroupExportDto> resourceDataList = JsonUtil.deserializeJsonToObject(resource, new TypeReference<List<GroupExportDto>>() {
        });

        for (GroupExportDto data : resourceDataList) {

            String apiGroupId = data.getApiGroupId();

            // A group whose apiGroupId already has a row is skipped, not updated, so importing the
            // same export a second time adds nothing for it.
            LambdaQueryWrapper<TApiGroup> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(TApiGroup::getApiGroupId, apiGroupId);
            Long count = groupDbService.count(queryWrapper);
            if (count > 0) {
                continue;
            }

            TApiGroup group = new TApiGroup();

            group.setApiGroupId(apiGroupId);
            group.setApiGroupName(data.getApiGroupName());
            group.setType(data.getType());
            group.setParentId(data.getParentId());
            // The magic file path and content are copied only for groups of the magic-api type;
            // other types leave them unset.
            if (ApiTypeEnum.MAGIC_API.getCode().equals(data.getType())) {
                group.setMagicFilePath(data.getMagicFilePath());
                group.setMagicFileContent(data.getMagicFileContent());
            }

            groupDbService.save(group);

            // Magic-api groups get two file records: the group file itself and an entry for its
            // directory.
            if (ApiTypeEnum.MAGIC_API.getCode().equals(data.getType())) {
                MagicApiFile magicApiFile = new MagicApiFile();
                magicApiFile.setFilePath(data.getMagicFilePath());
                magicApiFile.setFileContent(data.getMagicFileContent());

                magicApiFileDbService.save(magicApiFile);

                MagicApiFile directoryFile = new MagicApiFile();
                // The directory path is the group file path with "group.json" removed, so
                // "/api/orders/group.json" becomes "/api/orders/". It is saved with fixed
                // placeholder content.
                directoryFile.setFilePath(data.getMagicFilePath().replace("group.json", ""));
                directoryFile.setFileContent("this is directory");
                magicApiFileDbService.save(directoryFile);

            }

        }


        return Boolean.TRUE;
    }
}
