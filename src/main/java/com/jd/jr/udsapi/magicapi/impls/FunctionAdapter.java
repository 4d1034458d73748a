/*
 * Registers a FunctionInfo adapter under MagicResourceAdapter's route key with ADAPTER_NAME as the
 * value. save and delete return false and getResource returns null, and no data is read or
 * written.
 */
package com.jd.jr.udsapi.magicapi.impls;

import com.jd.jr.udsapi.magicapi.MagicResourceAdapter;
import com.jdjr.haiyi.route.Action;

import org.springframework.stereotype.Component;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.function.model.FunctionInfo;

@Component
@Action(keyName = MagicResourceAdapter.Route_Key, keyValue = FunctionAdapter.ADAPTER_NAME)
public class FunctionAdapter implements MagicResourceAdapter<FunctionInfo> {

    /**
     * The route value equals the simple name of the handled model class.
     */
    public static final String ADAPTER_NAME = "FunctionInfo";

    @Override
    public boolean save(FunctionInfo functionInfo, String groupPath, Group group) {
        return false;
    }

    @Override
    public boolean delete(FunctionInfo functionInfo) {
        return false;
    }

    @Override
    public FunctionInfo getResource(String id) {
        return null;
    }
}
