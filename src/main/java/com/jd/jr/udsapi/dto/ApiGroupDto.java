/*
 * Carries an API group's id, name, parent id and type.
 */
package com.jd.jr.udsapi.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApiGroupDto implements Serializable {

    private String apiGroupId;
    private String apiGroupName;
    private String parentId;
    private String type;
}
