/*
 * Holds one group's export fields, including a magic-api file path and its content.
 */
package com.jd.jr.udsapi.dto.export;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GroupExportDto implements Serializable {

    private String apiGroupId;
    private String apiGroupName;
    private String type;
    private String parentId;
    private String magicFilePath;
    private String magicFileContent;
}
