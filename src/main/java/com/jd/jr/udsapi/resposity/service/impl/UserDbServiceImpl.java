/*
 * Reads t_user rows by login name, either as a substring filter over all users or as an exact
 * match.
 */
package com.jd.jr.udsapi.resposity.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.jd.jr.udsapi.resposity.domain.TUser;
import com.jd.jr.udsapi.resposity.mapper.TUserMapper;
import com.jd.jr.udsapi.resposity.service.UserDbService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UserDbServiceImpl extends ServiceImpl<TUserMapper, TUser> implements UserDbService {

    @Override
    public List<TUser> getAllUser(String loginName) {
        // The like condition applies only when loginName is non-empty, so null or "" lists every
        // user, while ad becomes acc LIKE '%ad%'.
        return list(new LambdaQueryWrapper<TUser>().like(StringUtils.isNotEmpty(loginName), TUser::getAcc, loginName));
    }

    @Override
    public TUser findByUsername(String acc) {
        // Exact match on acc; returns null when absent and the first row when several rows share
        // it.
        return getOne(new LambdaQueryWrapper<TUser>().eq(TUser::getAcc, acc), false);
    }
}
