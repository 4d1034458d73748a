/*
 * Carries a user id with the old and new passwords for a change or reset.
 */
package com.jd.jr.udsapi.auth.domain.dto;

import lombok.Data;

/**
 * 修改/重置密码
 */
@Data
public class PassWordInfo {
    private Long id;
    private String oldPassWord;
    private String newPassWord;
}
