/*
 * Exposes magic-api functions to the export and import routing under the FUNCTION key.
 * buildResourceNode walks the function group tree into a ResourceNodeDto tree. getResourceList
 * turns the ids a caller selected from that tree back into wrapped groups or function files.
 * importResource reads such wrapped entries from JSON and saves them through MagicResourceService.
 * The "GROUP|" and "FUNCTION|" prefixes written by buildNode are what getResourceList parses, so
 * the two methods must keep the same id format.
 */
package com.jd.jr.udsapi.export.impls;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jd.jr.udsapi.dto.export.ResourceNodeDto;
import com.jd.jr.udsapi.export.ResourceExport;
import com.jd.jr.udsapi.export.dto.FunctionResourceWrap;
import com.jd.jr.udsapi.utils.JsonUtil;
import com.jd.jr.udsapi.utils.StringUtils;
import com.jdjr.haiyi.route.Action;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.ssssssss.magicapi.core.model.Group;
import org.ssssssss.magicapi.core.model.MagicEntity;
import org.ssssssss.magicapi.core.model.TreeNode;
import org.ssssssss.magicapi.core.service.MagicResourceService;
import org.ssssssss.magicapi.function.model.FunctionInfo;

@Component
@Action(keyName = ResourceExport.routeKey, keyValue = "FUNCTION")
public class FunctionExport implements ResourceExport<Object> {

    private static final Logger log = LoggerFactory.getLogger(FunctionExport.class);

    @Autowired
    private MagicResourceService magicResourceService;


    @Override
    public ResourceNodeDto buildResourceNode(String status, String apiType) {

        // Fetches the whole group tree for the function type, and its root is passed to the
        // recursive builder.
        TreeNode<Group> functionTree = magicResourceService.tree("function");

        return buildNode(functionTree);
    }

    private ResourceNodeDto buildNode(TreeNode<Group> treeNode) {
        Group group = treeNode.getNode();

        // The root group gets a fixed display title in place of its own name, and every other
        // group keeps its name.
        String groupName = StringUtils.equals(group.getName(), "root") ? "函数" : group.getName();
        ResourceNodeDto resourceNode = new ResourceNodeDto();
        // Group ids are written as "GROUP|<id>", so group 42 becomes "GROUP|42". getResourceList
        // splits on the bar and treats any prefix other than FUNCTION as a group.
        String groupId = String.format("%s|%s", "GROUP", group.getId());
        resourceNode.setTitle(groupName);
        resourceNode.setResourceId(groupId);
        // Group nodes and function nodes both carry resource type FUNCTION, which routes them back
        // to this exporter. Only the id prefix tells them apart.
        resourceNode.setResourceType("FUNCTION");


        List<ResourceNodeDto> children = new ArrayList<>();

        List<MagicEntity> functionList = new ArrayList<>();

        // If listing the group's files throws, the list stays empty and the node is still returned
        // with only its subgroup children.
        try {
            functionList = magicResourceService.listFiles(group.getId());
        } catch (Exception e) {
            //do nothing
        }

        if (!CollectionUtils.isEmpty(functionList)) {

            for (MagicEntity entity : functionList) {

                ResourceNodeDto functionNode = new ResourceNodeDto();
                // Function ids take the "FUNCTION|<id>" form, which getResourceList matches
                // exactly.
                String functionId = String.format("%s|%s", "FUNCTION", entity.getId());
                functionNode.setTitle(entity.getName());
                functionNode.setResourceId(functionId);
                functionNode.setResourceType("FUNCTION");

                children.add(functionNode);
            }
        }


        // Recursion follows the depth of the tree. Function nodes are added before subgroup nodes,
        // so each group's children list its own functions first.
        for (TreeNode<Group> child : treeNode.getChildren()) {
            ResourceNodeDto resourceNodeDto = buildNode(child);
            children.add(resourceNodeDto);
        }


        resourceNode.setChildrenNode(children);

        return resourceNode;
    }


    @Override
    public List<Object> getResourceList(List<String> resourceIds) {

        List<Object> result = new ArrayList<>();

        for (String resourceId : resourceIds) {

            // The bar is escaped because split takes a regex. An id without a bar yields one
            // element and is skipped. Parts after the second are ignored, so "FUNCTION|a|b" reads
            // as type FUNCTION with id a.
            String[] split = resourceId.split("\\|");

            if (split.length < 2) {
                continue;
            }

            String type = split[0];
            String id = split[1];

            if (StringUtils.equals("FUNCTION", type)) {
                // A function whose file lookup returns null is left out of the result, so it is
                // never wrapped as null.
                MagicEntity file = magicResourceService.file(id);
                if (file != null) {
                    result.add(new FunctionResourceWrap(type, id, file));
                }

            } else {
                // Any prefix other than FUNCTION is looked up as a group and wrapped together with
                // its type and id.
                Group group = magicResourceService.getGroup(id);
                result.add(new FunctionResourceWrap(type, id, group));
            }
        }

        return result;
    }

    @Override
    public boolean importResource(String resource, String importMode) {
        // The input is a JSON list of the wrappers built by getResourceList. A null or empty list
        // returns true without saving anything.
        List<FunctionResourceWrap> resourceDataList = JsonUtil.deserializeJsonToObject(resource, new TypeReference<List<FunctionResourceWrap>>() {
        });
        if (CollectionUtils.isEmpty(resourceDataList)) {
            return true;
        }

        for (FunctionResourceWrap wrap : resourceDataList) {

            // Only the exact type GROUP is saved as a group. Every other type, FUNCTION included,
            // is read as a FunctionInfo.
            if (StringUtils.equals(wrap.getType(), "GROUP")) {
                // The wrapped value arrives as a generic JSON structure, so it is serialized again
                // and read back into the concrete Group or FunctionInfo type. An entry that reads
                // back as null is skipped.
                Group group = JsonUtil.deserializeJsonToObject(JsonUtil.serializeObjectToJson(wrap.getValue()), Group.class);
                if (group == null) {
                    continue;
                }
                magicResourceService.saveGroup(group);

            } else {

                FunctionInfo function = JsonUtil.deserializeJsonToObject(JsonUtil.serializeObjectToJson(wrap.getValue()), FunctionInfo.class);
                if (function == null) {
                    continue;
                }
                magicResourceService.saveFile(function);

            }

        }

        // Returns true whenever the loop finishes; a failing save shows up only as an exception.
        return true;
    }


}
