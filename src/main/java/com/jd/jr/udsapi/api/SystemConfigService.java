/*
 * Declares one lookup returning system configuration entries for a set of environment keys.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.dto.SysConfigDto;

import java.util.List;
import java.util.Set;

public interface SystemConfigService {
    List<SysConfigDto> getSystemConfig(Set<String> envKeys);

}
