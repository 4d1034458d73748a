// Stand-in for the version-record library com.jd.haiyi.versionframework.core (not obtainable): the application restores a version's content.
package com.jd.haiyi.versionframework.core.service;

import com.jd.haiyi.versionframework.core.dto.action.RollBackVersionDto;

public abstract class VersionConfService {

    public abstract Boolean rollback(RollBackVersionDto rollBackVersionDto);
}
