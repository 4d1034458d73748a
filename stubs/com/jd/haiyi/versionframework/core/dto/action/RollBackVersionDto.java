// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): the version to roll back to.
package com.jd.haiyi.versionframework.core.dto.action;

import lombok.Data;

@Data
public class RollBackVersionDto {

    private String commitId;
}
