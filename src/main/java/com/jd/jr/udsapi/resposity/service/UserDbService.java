package com.jd.jr.udsapi.resposity.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.jd.jr.udsapi.resposity.domain.TUser;

import java.util.List;

public interface UserDbService extends IService<TUser> {

    /** All users, or those whose login name contains loginName. */
    List<TUser> getAllUser(String loginName);

    /**
     * Exact match on acc; null when no user has it.
     */
    TUser findByUsername(String acc);
}
