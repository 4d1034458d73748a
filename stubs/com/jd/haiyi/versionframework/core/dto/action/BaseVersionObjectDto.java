// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): identifies a versioned object.
package com.jd.haiyi.versionframework.core.dto.action;

import lombok.Data;

@Data
public class BaseVersionObjectDto {

    private String objectCode;

    private String objectType;
}
