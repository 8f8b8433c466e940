/*
 * Serializable form payload: form values and extra values keyed by string, related pictures, and
 * an integer status.
 */
package com.garsadex.pocket.workflow.entity.request;

import com.garsadex.pocket.notepad.activity.TransTypeJsonParser;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WorkflowFormData implements Serializable {
    // 表单对应的值
    public Map<String, Object> formValues;

    // 其它不在表单内的值
    public Map<String, Object> extraValues;

    // 关联的图片
    public List<TransTypeJsonParser.TransTypePicture> pictures;

    public int status;
}
