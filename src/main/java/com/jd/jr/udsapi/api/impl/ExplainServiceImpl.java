/*
 * Runs the external SOAR tool against a stored MySQL data source to explain or rewrite one SQL
 * statement, and returns the tool's text output. Both public methods share execSoar and differ
 * only in the command template read from configuration. Connection details come from
 * DataSourceManager, and the command runs in the soar.path directory.
 */
package com.jd.jr.udsapi.api.impl;

import cn.hutool.core.util.StrUtil;

import com.google.common.io.CharStreams;
import com.jd.jr.udsapi.api.ExplainService;
import com.jd.jr.udsapi.common.enums.ResultCode;
import com.jd.jr.udsapi.common.exception.ServiceException;
import com.jd.jr.udsapi.datasource.DataSourceManager;
import com.jd.jr.udsapi.dto.ExplainDto;
import com.jd.jr.udsapi.dto.datasource.DataSourceDto;
import com.jd.jr.udsapi.system.enums.UdsDBTypeEnum;
import com.jd.jr.udsapi.utils.JdbcUrlUtils;

import java.io.File;
import java.io.InputStreamReader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @desc 执行SOAR 分析SQL 语句
 */
@Service
public class ExplainServiceImpl implements ExplainService {

    @Autowired
    private DataSourceManager dataSourceManager;

    /**
     * The command templates use {} placeholders, which execSoar fills with ${1}..${4} so that the
     * shell reads the values from its positional arguments.
     */
    @Value("${soar.explain}")
    private String soarExplainString;

    @Value("${soar.rewrite}")
    private String soarRewriteString;

    @Value("${soar.path}")
    private String soarPath;


    @Override
    public String explain(ExplainDto explainDto) {
        return execSoar(explainDto, soarExplainString);

    }

    @Override
    public String rewrite(ExplainDto explainDto) {
        return execSoar(explainDto, soarRewriteString);

    }

    private String execSoar(ExplainDto explainDto, String soarExecString) {
        if (StrUtil.isEmpty(explainDto.getDataSourceKey())) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "请输入正确的dataSourceKey");
        }
        if (StrUtil.isEmpty(explainDto.getSql())) {
            throw new ServiceException(ResultCode.PARAMS_ERROR, "请输入正确的SQL ");

        }
        // The key must name a data source known to DataSourceManager, whose URL, user name and
        // password feed the command.
        DataSourceDto dataSourceInfo = dataSourceManager.getDataSourceInfo(explainDto.getDataSourceKey());
        String dbType = JdbcUrlUtils.getDbType(dataSourceInfo.getUrl());

        // Any type other than mysql is refused before a process is started.
        if (!UdsDBTypeEnum.mysql.name().equals(dbType)) {
            throw new ServiceException(ResultCode.SOAR_ONLY_SUPPORT_MYSQL);
        }
        String dbUrl = dataSourceInfo.getUrl().split("\\?")[0].replaceAll("jdbc:mysql://", "")
                .replaceAll("jdbc:cobar://", "").replaceAll("jdbc:log4jdbc:mysql://", "");

        // 参数以位置参数传入 shell，命令模板中仅引用 ${1}..${4}
        String soarStr = StrUtil.format(soarExecString, "${1}", "${2}", "${3}", "${4}");

        String str = "";
        Process process = null;
        try {
            // The tool's error output is read with its output, so its messages are part of the result.
            process = new ProcessBuilder("/bin/sh", "-c", soarStr, "soar",
                                         String.valueOf(explainDto.getSql()),
                                         String.valueOf(dataSourceInfo.getUserName()),
                                         String.valueOf(dataSourceInfo.getPassword()),
                                         dbUrl)
                    .directory(new File(soarPath)).redirectErrorStream(true).start();
            // Output is read to the end before waitFor, so a full pipe buffer cannot stall the
            // tool while this thread waits.
            try (InputStreamReader ir = new InputStreamReader(process.getInputStream())) {
                str = CharStreams.toString(ir);
            }
            process.waitFor();
        } catch (Exception e) {
            // Any failure, such as an interrupt or a failed start, is rethrown as a
            // ServiceException with ResultCode.ERROR and the original message.
            throw new ServiceException(ResultCode.ERROR, e.getMessage());
        } finally {
            // The process is destroyed on every path, including after a normal exit.
            if (process != null) {
                process.destroy();
            }
        }
        return str;
    }
}
