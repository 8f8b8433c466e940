/*
 * Turns a ProcessParam that callers fill through the public process field into a create-process
 * JSON body. buildRequestJson copies the scalar fields and converts the steps, copy-to list and
 * form design through Gson. It then adds the given department array and wraps the result as
 * {"data": {...}}.
 */
package com.garsadex.pocket.workflow.entity.request;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsadex.pocket.workflow.manager.param.ProcessParam;

public class ProcessRequestBuilder {

    public ProcessParam process = null;

    public ProcessRequestBuilder() {
        process = new ProcessParam();
    }

    public String buildRequestJson(JsonArray array) {
        JsonObject processJson = new JsonObject();

        processJson.addProperty("id",       process.getId());         // id
        processJson.addProperty("name",     process.getName());       // name
        processJson.addProperty("desc",     process.getDesc());       // desc
        processJson.addProperty("allowSkip",process.getAllowSkip());  // allowSkip
        // Status is always sent as the string "0", whatever the ProcessParam holds.
        processJson.addProperty("status",   "0");                     // status

        JsonParser jp = new JsonParser();
        Gson gson = new Gson();

        // Each nested value is serialized by Gson and parsed back into a tree; a null list becomes
        // JSON null, on which getAsJsonArray throws IllegalStateException.
        processJson.add("activities",
                jp.parse(gson.toJson(process.getSteps())).getAsJsonArray());

        processJson.add("perm-departments",
                array);

        processJson.add("copyto",
                jp.parse(gson.toJson(process.getCopyTo())).getAsJsonArray());

        processJson.add("formDesign",
                jp.parse(gson.toJson(process.getFormDesign())).getAsJsonObject());

        JsonObject data = new JsonObject();
        data.add("data", processJson);
        return data.toString();
    }
}
