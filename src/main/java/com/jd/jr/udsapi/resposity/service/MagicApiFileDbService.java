package com.jd.jr.udsapi.resposity.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;

public interface MagicApiFileDbService extends IService<MagicApiFile> {

    /** The magic-api file (script or group.json) whose JSON header carries this id. */
    MagicApiFile getFromApiId(String id);

    /**
     * Overwrites only the content at the matching path; never inserts a row.
     */
    void updateByFilePath(MagicApiFile magicApiFile);
}
