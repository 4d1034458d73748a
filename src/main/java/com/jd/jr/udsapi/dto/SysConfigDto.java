/*
 * Carries one system configuration item: id, code number, item number and value.
 */
package com.jd.jr.udsapi.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SysConfigDto implements Serializable {

    private Long id;
    private String codeNo;
    private String itemNo;
    private String itemValue;
}
