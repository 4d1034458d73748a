/*
 * Row of t_user; equality also compares the inherited id and timestamps.
 */
package com.jd.jr.udsapi.resposity.domain;

import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@TableName("t_user")
public class TUser extends BaseDomain {

    /**
     * Login name: findByUsername matches it exactly and getAllUser matches it by substring.
     */
    private String acc;
    private String accCreator;
    private String pwd;
    private String userFullName;
    private String userMail;
    private Date expireDate;
    private Integer yn;
    private Integer isAdmin;
}
