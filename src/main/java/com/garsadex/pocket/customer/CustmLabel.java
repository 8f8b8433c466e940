/*
 * Holds one label category and the labels picked under it, and converts a list of these into a
 * CustomerLabelDoc for mass-texting filters. The conversion copies each category into a new
 * record, so the CustmLabel objects and their source records are left unchanged.
 */
package com.garsadex.pocket.customer;

import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发筛选里的一个标签分类(record)及其中选中的标签(children)
 */
public class CustmLabel {

    public CustomerLabelRecord record;

    public List<CustomerLabelRecord> children = new ArrayList<CustomerLabelRecord>();

    /**
     * 转成筛选用的标签: 选中 ID 为 allLabelId 的"全部"时, 取该分类下的全部标签
     */
    public static CustomerLabelDoc toLabelDoc(List<CustmLabel> labels, long allLabelId) {
        CustomerLabelDoc doc = new CustomerLabelDoc();
        if (labels == null) {
            return doc;
        }
        for (CustmLabel label : labels) {
            // Entries without a category record are dropped. A category with no picked children
            // still yields a record, with no children.
            if (label == null || label.record == null || label.record.customerLabel == null) {
                continue;
            }
            CustomerLabelRecord r = new CustomerLabelRecord();
            r.customerLabel = label.record.customerLabel;
            if (label.children != null) {
                for (CustomerLabelRecord child : label.children) {
                    // Picking the "all" label expands to every label in the category: with
                    // children [all], the record gets the whole childCustomerLabels list and not
                    // the "all" entry itself. The contains checks keep repeats out.
                    if (child.customerLabel != null && child.customerLabel.id == allLabelId) {
                        if (label.record.childCustomerLabels != null) {
                            for (CustomerLabelRecord c : label.record.childCustomerLabels) {
                                if (!r.childCustomerLabels.contains(c)) {
                                    r.childCustomerLabels.add(c);
                                }
                            }
                        }
                    } else if (!r.childCustomerLabels.contains(child)) {
                        r.childCustomerLabels.add(child);
                    }
                }
            }
            doc.labelRecords.add(r);
        }
        return doc;
    }
}
