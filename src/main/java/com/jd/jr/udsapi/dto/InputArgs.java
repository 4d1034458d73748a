/*
 * Wraps the list of parameter definitions an API accepts; it is serializable with a fixed version
 * id.
 */
package com.jd.jr.udsapi.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * API入参定义
 */
@Data
public class InputArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RequestBodyDefinition> parameters;
}
