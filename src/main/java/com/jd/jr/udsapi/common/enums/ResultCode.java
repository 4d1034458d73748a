/*
 * Lists business result codes, each a number paired with a Chinese message. The numbers group by
 * area: 1 and -1 are general, 1001 covers parameters, 2xxx APIs, 3xxx data sources, 4xxx groups
 * and 5xxx users.
 */
package com.jd.jr.udsapi.common.enums;

/**
 * 业务结果码
 */
public enum ResultCode {
    /**
     * Success is 1, not 0, and the general error is -1, so callers must compare with code() rather
     * than test for zero.
     */
    SUCCESS(1, "成功"),
    ERROR(-1, "系统异常"),
    PARAMS_ERROR(1001, "参数错误"),

    API_NOT_EXIST(2001, "API不存在"),
    API_NOT_ERROR_EXIST(2002, "API不存在或未上线"),
    API_NAME_EXIST(2003, "该数据源下API名称已存在"),
    API_NAME_EXIST_RECOVERY(2004, "同名API已被删除，请恢复该API"),
    API_EXEC_ERROR(2005, "API执行异常"),
    API_ANALYZE_ERROR(2006, "解析异常"),
    API_LIMITER_ERROR(2007, "请求过于频繁，已被限流"),
    API_NOT_FOUND_EXECUTE_ENGINE(2008, "未找到API执行引擎"),
    APP_NOT_AUTH(2009, "应用未授权"),
    MAGIC_API_ERROR(2010, "magic-api接口处理异常"),
    MAGIC_API_EXEC_ERROR(2011, "magic-api脚本执行异常"),
    MAGIC_FUN_EXEC_ERROR(2012, "magic-api函数执行异常"),
    SOAR_ONLY_SUPPORT_MYSQL(2013, "SQL分析只支持mysql数据源"),
    DATA_STRUCTURE_LEVEL_ERROR(2014, "数据结构层级错误"),

    DATA_SOURCE_NOT_FOUND(3001, "数据源不存在"),
    DATA_SOURCE_EXIT_API(3002, "数据源下存在API，不能删除"),
    DATA_TYPE_CONFIG_ERROR(3003, "数据源配置错误"),
    RESOURCE_SOURCE_KEY_EXIST(3004, "数据源key已存在"),
    RESOURCE_URL_ERROR(3005, "数据库连接url不正确"),
    RESOURCE_IMPORT_ERROR(3006, "资源导入失败"),

    GROUP_NAME_REQUIRED(4001, "分组名称不能为空"),
    GROUP_NAME_EXIST(4002, "分组名称已存在"),
    GROUP_PARENT_ERROR(4003, "上级分组不能是自己"),
    GROUP_EXIT_CIRCLE(4004, "分组之间存在循环引用"),
    GROUP_HAS_CHILD(4005, "分组下存在子分组，不能删除"),
    GROUP_HAS_API(4006, "分组下存在API，不能删除"),
    GROUP_IS_MAGIC(4007, "magic-api分组不能在此删除"),

    USER_EXIST(5001, "用户已存在"),
    USER_AUTH_ERROR(5002, "没有操作权限"),
    USER_PASSWORD_ERROR(5003, "用户不存在或原密码错误");

    private final Integer code;
    private final String message;

    ResultCode(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * The accessors are named code() and message(), not getCode() and getMessage().
     */
    public Integer code() {
        return code;
    }

    public String message() {
        return message;
    }
}
