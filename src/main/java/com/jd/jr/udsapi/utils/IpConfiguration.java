package com.jd.jr.udsapi.utils;

import org.springframework.stereotype.Component;

/**
 * 本机地址配置
 */
@Component
public class IpConfiguration {
}
