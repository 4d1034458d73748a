-- Tables of the service (MariaDB / MySQL). Runs at every start, so every statement is re-runnable.

CREATE TABLE IF NOT EXISTS t_api (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    api_id             VARCHAR(64)  NOT NULL,
    api_name           VARCHAR(255) NOT NULL,
    api_group_id       VARCHAR(64)  DEFAULT NULL,
    api_path           VARCHAR(512) DEFAULT NULL,
    api_type           VARCHAR(32)  DEFAULT NULL,
    comments           VARCHAR(1024) DEFAULT NULL,
    creator            VARCHAR(64)  DEFAULT NULL,
    last_modify_person VARCHAR(64)  DEFAULT NULL,
    data_source_key    VARCHAR(128) DEFAULT NULL,
    input_args         MEDIUMTEXT,
    output_args        MEDIUMTEXT,
    logic_sql          MEDIUMTEXT,
    magic_file_path    VARCHAR(512) DEFAULT NULL,
    magic_file_content MEDIUMTEXT,
    api_status         TINYINT(1)   NOT NULL DEFAULT 0,
    cache_time         INT          DEFAULT NULL,
    need_optimizer     TINYINT(1)   DEFAULT 0,
    delete_flag        TINYINT(1)   NOT NULL DEFAULT 0,
    created_date       DATETIME(3)  DEFAULT CURRENT_TIMESTAMP(3),
    modified_date      DATETIME(3)  DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    PRIMARY KEY (id),
    KEY idx_t_api_api_id (api_id),
    KEY idx_t_api_name_key (api_name, data_source_key),
    KEY idx_t_api_group (api_group_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
-- An API saved without needOptimizer is not optimized; tables made before this default get it too.
ALTER TABLE t_api ALTER COLUMN need_optimizer SET DEFAULT 0;

CREATE TABLE IF NOT EXISTS t_api_group (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    api_group_id       VARCHAR(64)  NOT NULL,
    api_group_name     VARCHAR(255) NOT NULL,
    parent_id          VARCHAR(64)  NOT NULL DEFAULT '0',
    type               VARCHAR(32)  DEFAULT NULL,
    magic_file_path    VARCHAR(512) DEFAULT NULL,
    magic_file_content MEDIUMTEXT,
    created_date       DATETIME(3)  DEFAULT CURRENT_TIMESTAMP(3),
    modified_date      DATETIME(3)  DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    PRIMARY KEY (id),
    UNIQUE KEY uk_t_api_group_id (api_group_id),
    KEY idx_t_api_group_parent (parent_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS t_data_source (
    id               BIGINT        NOT NULL AUTO_INCREMENT,
    data_source_key  VARCHAR(128)  NOT NULL,
    data_source_name VARCHAR(255)  DEFAULT NULL,
    data_source_url  VARCHAR(1024) DEFAULT NULL,
    user_name        VARCHAR(128)  DEFAULT NULL,
    password         VARCHAR(255)  DEFAULT NULL,
    pool_type        VARCHAR(255)  DEFAULT NULL,
    driver_class     VARCHAR(255)  DEFAULT NULL,
    params           MEDIUMTEXT,
    comments         VARCHAR(1024) DEFAULT NULL,
    db_type          VARCHAR(32)   DEFAULT NULL,
    creator          VARCHAR(64)   DEFAULT NULL,
    max_rows         INT           NOT NULL DEFAULT -1,
    created_date     DATETIME(3)   DEFAULT CURRENT_TIMESTAMP(3),
    modified_date    DATETIME(3)   DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    PRIMARY KEY (id),
    UNIQUE KEY uk_t_data_source_key (data_source_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sys_config (
    id            BIGINT        NOT NULL AUTO_INCREMENT,
    code_no       VARCHAR(64)   NOT NULL,
    item_no       VARCHAR(64)   NOT NULL,
    item_value    VARCHAR(2048) DEFAULT NULL,
    created_date  DATETIME(3)   DEFAULT CURRENT_TIMESTAMP(3),
    modified_date DATETIME(3)   DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    PRIMARY KEY (id),
    UNIQUE KEY uk_sys_config_code_item (code_no, item_no)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS t_user (
    id             BIGINT       NOT NULL AUTO_INCREMENT,
    acc            VARCHAR(64)  NOT NULL,
    acc_creator    VARCHAR(64)  DEFAULT NULL,
    pwd            VARCHAR(255) DEFAULT NULL,
    user_full_name VARCHAR(128) DEFAULT NULL,
    user_mail      VARCHAR(255) DEFAULT NULL,
    expire_date    DATETIME     DEFAULT NULL,
    yn             TINYINT(1)   NOT NULL DEFAULT 1,
    is_admin       TINYINT(1)   NOT NULL DEFAULT 0,
    created_date   DATETIME(3)  DEFAULT CURRENT_TIMESTAMP(3),
    modified_date  DATETIME(3)  DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3),
    PRIMARY KEY (id),
    UNIQUE KEY uk_t_user_acc (acc)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- magic-api's own resource table (magic-api.resource.type: database)
CREATE TABLE IF NOT EXISTS magic_api_file (
    file_path    VARCHAR(512) NOT NULL,
    file_content MEDIUMTEXT,
    PRIMARY KEY (file_path)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS version_object (
    id             BIGINT       NOT NULL AUTO_INCREMENT,
    object_code    VARCHAR(64)  NOT NULL,
    object_type    VARCHAR(32)  DEFAULT NULL,
    curr_commit_id VARCHAR(64)  DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_version_object_code (object_code, object_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS version_record (
    id          BIGINT        NOT NULL AUTO_INCREMENT,
    object_id   BIGINT        NOT NULL,
    commit_id   VARCHAR(64)   NOT NULL,
    detail      MEDIUMTEXT,
    remark      VARCHAR(1024) DEFAULT NULL,
    create_user VARCHAR(64)   DEFAULT NULL,
    create_time DATETIME      DEFAULT NULL,
    update_time DATETIME      DEFAULT NULL,
    PRIMARY KEY (id),
    KEY idx_version_record_commit (commit_id),
    KEY idx_version_record_object (object_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- App-key grants: resource_key is '<apiId>_API' or '<dataSourceKey>_DATASOURCE'
CREATE TABLE IF NOT EXISTS t_auth_app (
    id           BIGINT       NOT NULL AUTO_INCREMENT,
    app_key      VARCHAR(128) NOT NULL,
    resource_key VARCHAR(255) NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_t_auth_app (app_key, resource_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- Paging templates per database type (JdbcUrlUtils.getDbType) for ApiAnalyzeServiceImpl; mysql/mariadb append the limit so columns keep their table names
INSERT IGNORE INTO sys_config (id, code_no, item_no, item_value) VALUES
    (1, 'LIMIT_SQL', 'mysql', '#{querySql} limit #{limitSize}'),
    (2, 'LIMIT_SQL', 'mariadb', '#{querySql} limit #{limitSize}'),
    (3, 'LIMIT_SQL', 'postgresql', 'select * from (#{querySql}) t limit #{limitSize}'),
    (4, 'LIMIT_SQL', 'h2', 'select * from (#{querySql}) t limit #{limitSize}'),
    (5, 'LIMIT_SQL', 'oracle', 'select * from (#{querySql}) where rownum <= #{limitSize}');

-- Administrator: acc admin, pwd = BCrypt(md5Hex('123456')), the same scheme UserMangerServiceImpl uses for new users
INSERT IGNORE INTO t_user (id, acc, acc_creator, pwd, user_full_name, yn, is_admin) VALUES
    (1, 'admin', 'admin', '$2a$10$K8tDLo0ybhVSPo4mYT5ZBOWTXG8iek90JGt3ggv0e4izNhDSyjmoO', 'admin', 1, 1);
