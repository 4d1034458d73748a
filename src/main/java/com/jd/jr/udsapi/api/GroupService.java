/*
 * Declares operations on API groups: listing groups by id list or by user name, fetching one group
 * for a user, building a node tree, producing export records by ids, saving and deleting a group.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.dto.ApiGroupDto;
import com.jd.jr.udsapi.dto.GroupNodeDto;
import com.jd.jr.udsapi.dto.export.GroupExportDto;

import java.util.List;

public interface GroupService {
    /**
     * 查询uds树
     */
    List<ApiGroupDto> getGroupList(List<String> groupIds);

    List<ApiGroupDto> getGroupList(String userName);

    /**
     * 获取uds树
     */
    ApiGroupDto getGroup(String userName);

    /**
     * 修改newUds树
     */
    void save(ApiGroupDto apiGroupDtos);

    List<GroupNodeDto> getGroupTree(String userErp);

    List<GroupExportDto> getGroupByGroupIds(List<String> groupIds);

    void deleteGroup(String groupId);
}
