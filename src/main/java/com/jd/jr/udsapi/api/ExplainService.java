/*
 * Declares two operations that each take an ExplainDto and return a string.
 */
package com.jd.jr.udsapi.api;

import com.jd.jr.udsapi.dto.ExplainDto;

public interface ExplainService {
    String explain(ExplainDto explainDto);

    String rewrite(ExplainDto explainDto);
}
