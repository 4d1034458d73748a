/*
 * Holds a user's account fields for display; the creation time and due date are kept as strings.
 */
package com.jd.jr.udsapi.auth.domain.dto;

import lombok.Data;

/**
 * 用户信息
 */
@Data
public class UserInfo {
    private Long id;
    private String loginName;
    private String realName;
    private String mail;
    private String createTime;
    private String creator;
    private String dueDate;
}
