/*
 * Declares user management operations: listing users, adding and editing them, deleting by id,
 * resetting or changing passwords, and checking whether the current user is an administrator.
 */
package com.jd.jr.udsapi.user;

import com.jd.jr.udsapi.auth.domain.dto.PassWordInfo;
import com.jd.jr.udsapi.auth.domain.dto.UserInfo;

import java.util.List;

/**
 * 用户管理
 *
 * @fileName: UserMangerService.java
 * @Description: 用户管理 添加 修改 删除
 */
public interface UserMangerService {
    List<UserInfo> getAllUser(String loginName);

    void addUser(UserInfo userInfo);

    void editUser(UserInfo userInfo);

    void deleteUser(Long id);

    void resetPassWord(PassWordInfo dto);

    void updatePassWord(PassWordInfo dto);

    boolean isAdmin();
}
