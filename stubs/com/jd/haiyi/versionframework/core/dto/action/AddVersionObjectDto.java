// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): a new version of an object.
package com.jd.haiyi.versionframework.core.dto.action;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class AddVersionObjectDto extends BaseVersionObjectDto {

    private String userName;

    private String remark;

    private String detail;
}
