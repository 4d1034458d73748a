/*
 * Implements user management on top of the user table service and maps stored user rows to the
 * user info objects that callers see. Most writes first look up the logged-in user by name and
 * proceed only when that row exists with a nonzero admin flag; otherwise they fail with an
 * authorization error. Deleting and listing skip that check. Passwords are stored only as BCrypt
 * hashes, and updates build a fresh row that holds just the id and the changed fields.
 */
package com.jd.jr.udsapi.user.impl;

import cn.hutool.core.util.IdUtil;

import com.jd.jr.udsapi.auth.UserContext;
import com.jd.jr.udsapi.auth.domain.dto.PassWordInfo;
import com.jd.jr.udsapi.auth.domain.dto.UserInfo;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.resposity.domain.TUser;
import com.jd.jr.udsapi.resposity.service.UserDbService;
import com.jd.jr.udsapi.user.UserMangerService;
import com.jdjr.haiyi.pms.api.support.utils.DateTimeUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * @fileName: UserMangerServiceImpl.java
 * @Description: 用户管理
 */
@Service
public class UserMangerServiceImpl implements UserMangerService {
    private static final Logger log = LoggerFactory.getLogger(UserMangerServiceImpl.class);

    @Autowired
    private UserDbService userDbService;

    @Override
    public List<UserInfo> getAllUser(String loginName) {
        List<TUser> userList  = userDbService.getAllUser(loginName);
        // An empty or null result yields null, not an empty list, so callers must handle null.
        if(CollectionUtils.isEmpty(userList)){
            return null;
        }
        return userList.stream().map(user -> {
            UserInfo dto = new UserInfo();
            dto.setId(user.getId());
            // The stored account name becomes the login name, and both dates are formatted into
            // strings here.
            dto.setLoginName(user.getAcc());
            dto.setRealName(user.getUserFullName());
            dto.setMail(user.getUserMail());
            dto.setCreateTime(DateTimeUtils.formatLegacy(user.getCreatedDate()));
            dto.setCreator(user.getAccCreator());
            dto.setDueDate(DateTimeUtils.formatLegacyDate(user.getExpireDate()));
            return dto;
        }).collect(Collectors.toList());
    }

    @Override
    public void addUser(UserInfo userInfo) {
        //判断用户是否存在
        TUser user = userDbService.findByUsername(userInfo.getLoginName());
        // Existence is checked before permissions, so an existing name raises the user-exists
        // error even when the caller is not an admin.
        if (user != null) {
            throw new ServiceException(ResultCode.USER_EXIST);
        }

        String userName = UserContext.getCurrentUser().getUsername(); //当前登录用户

        TUser tLoginUser = userDbService.findByUsername(userName);//登录用户信息

        // Any nonzero admin flag counts as admin here, and a caller whose row is missing is
        // rejected the same way as a non-admin.
        if (tLoginUser != null && tLoginUser.getIsAdmin() != 0) { //管理员 可以添加用户

            TUser tUser = new TUser();
            tUser.setAcc(userInfo.getLoginName()); //账号
            tUser.setAccCreator(userName); //创建人
            // The stored hash is BCrypt over the MD5 hex of a random UUID, and the plain value is
            // never kept or returned.
            tUser.setPwd(new BCryptPasswordEncoder().encode(DigestUtils.md5Hex(IdUtil.simpleUUID())));//随机初始密码，由管理员重置后告知用户
            tUser.setUserFullName(userInfo.getRealName()); //用户姓名
            tUser.setUserMail(userInfo.getMail()); //邮箱
            tUser.setExpireDate(DateTimeUtils.parseLegacyDate(userInfo.getDueDate()));
            tUser.setYn(1); //默认启用
            tUser.setIsAdmin(0); //非管理
            userDbService.save(tUser);
        } else {
            throw new ServiceException(ResultCode.USER_AUTH_ERROR);
        }
    }

    @Override
    public void editUser(UserInfo userInfo) {

        String userName = UserContext.getCurrentUser().getUsername(); //当前登录用户
        TUser tLoginUser = userDbService.findByUsername(userName);//登录用户信息

        if (tLoginUser != null && tLoginUser.getIsAdmin() != 0) { //管理员 可以编辑用户

            // Only id, full name, mail and expiry are set, so the account name, password and flags
            // are not written from this object.
            TUser tUser = new TUser();
            tUser.setId(userInfo.getId());
            tUser.setUserFullName(userInfo.getRealName()); //用户姓名
            tUser.setUserMail(userInfo.getMail()); //邮箱
            tUser.setExpireDate(DateTimeUtils.parseLegacyDate(userInfo.getDueDate()));
            userDbService.updateById(tUser);
        } else {
            throw new ServiceException(ResultCode.USER_AUTH_ERROR);
        }
    }

    @Override
    public void deleteUser(Long id) {
        // Removes by id with no admin check and no existence check.
        userDbService.removeById(id);
    }

    @Override
    public void resetPassWord(PassWordInfo dto) {
        String userName = UserContext.getCurrentUser().getUsername(); //当前登录用户
        TUser tLoginUser = userDbService.findByUsername(userName);//登录用户信息

        if (tLoginUser != null && tLoginUser.getIsAdmin() != 0) { //管理员 可以重置用户密码

            TUser tUser = new TUser();
            tUser.setId(dto.getId());
            // No old password is asked for; the new one is hashed and stored for the target id.
            tUser.setPwd(new BCryptPasswordEncoder().encode(dto.getNewPassWord())); //重置密码
            userDbService.updateById(tUser);
        } else {
            throw new ServiceException(ResultCode.USER_AUTH_ERROR);
        }
    }

    @Override
    public void updatePassWord(PassWordInfo dto) {
        String userName = UserContext.getCurrentUser().getUsername(); //当前登录用户
        TUser tLoginUser = userDbService.findByUsername(userName);//登录用户信息
        if (tLoginUser != null && tLoginUser.getIsAdmin() != 0) { //管理员 可以修改自己用户密码

            // The caller must be an admin, yet the old password is checked against the stored hash
            // of the row with the given id, which may belong to a different user.
            TUser old = userDbService.getById(dto.getId());
            //用户不存在或原密码不正确
            if (old == null || !new BCryptPasswordEncoder().matches(dto.getOldPassWord(), old.getPwd())) {
                throw new ServiceException(ResultCode.USER_PASSWORD_ERROR);
            }
            TUser tUser = new TUser();
            tUser.setId(dto.getId());
            tUser.setPwd(new BCryptPasswordEncoder().encode(dto.getNewPassWord())); //修改密码
            userDbService.updateById(tUser);
        } else {
            throw new ServiceException(ResultCode.USER_AUTH_ERROR);
        }
    }


    @Override
    public boolean isAdmin() {
        String userName = UserContext.getCurrentUser().getUsername(); //当前登录用户
        TUser tLoginUser = userDbService.findByUsername(userName);//登录用户信息

        // Only a flag of exactly 1 returns true; a missing row, 0 or any other value returns
        // false.
        if (tLoginUser == null || tLoginUser.getIsAdmin() == 0) {
            return false;
        }
        if (tLoginUser.getIsAdmin() == 1) { //管理员
            return true;
        }
        return false;
    }
}
