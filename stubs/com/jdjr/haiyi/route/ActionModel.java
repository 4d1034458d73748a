// Stand-in for the route library com.jdjr.haiyi.route (not obtainable): a routing key to look up.
package com.jdjr.haiyi.route;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ActionModel {

    private final String keyName;

    private final String keyValue;
}
