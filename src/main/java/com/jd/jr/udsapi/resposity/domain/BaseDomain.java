package com.jd.jr.udsapi.resposity.domain;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Ids are generated by the database on insert, so a new row is saved with id left null.
 */
@Data
public class BaseDomain implements Serializable {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Date createdDate;

    /** Every updateById stamps the row, so cached results keyed by this date are refreshed. */
    @TableField(update = "now(3)", updateStrategy = FieldStrategy.IGNORED)
    private Date modifiedDate;
}
