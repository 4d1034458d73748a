/*
 * Finds and rewrites magic-api file rows, with one lookup by id text inside the stored content and
 * one content update keyed by filePath.
 */
package com.jd.jr.udsapi.resposity.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.jd.jr.udsapi.resposity.domain.MagicApiFile;
import com.jd.jr.udsapi.resposity.mapper.MagicApiFileMapper;
import com.jd.jr.udsapi.resposity.service.MagicApiFileDbService;

import org.springframework.stereotype.Service;

@Service
public class MagicApiFileDbServiceImpl extends ServiceImpl<MagicApiFileMapper, MagicApiFile> implements MagicApiFileDbService {

    /**
     * MyBatis-Plus like wraps the pattern in %, so id abc searches fileContent for %"id" : "abc"%;
     * JSON written without the spaces around the colon would not match, and the first matching row
     * wins.
     */
    @Override
    public MagicApiFile getFromApiId(String id) {
        // magic-api writes its JSON with Jackson's default pretty printer: "id" : "<id>"
        return getOne(new LambdaQueryWrapper<MagicApiFile>().like(MagicApiFile::getFileContent, "\"id\" : \"" + id + "\""), false);
    }

    @Override
    public void updateByFilePath(MagicApiFile magicApiFile) {
        // Only fileContent is set; a filePath with no row updates nothing and inserts nothing.
        update(new LambdaUpdateWrapper<MagicApiFile>().set(MagicApiFile::getFileContent, magicApiFile.getFileContent())
                .eq(MagicApiFile::getFilePath, magicApiFile.getFilePath()));
    }
}
