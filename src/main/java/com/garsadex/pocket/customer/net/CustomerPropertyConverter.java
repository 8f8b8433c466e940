/*
 * Static mapper from protobuf property messages to CustomerProperty objects, one for each non-null
 * message, in input order.
 */
package com.garsadex.pocket.customer.net;

import com.garsadex.pocket.customer.pojo.CustomerProperty;
import com.garsadex.pocket.protobuf.PB_CustmProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义属性: 协议消息转本地对象
 */
public class CustomerPropertyConverter {

    public static List<CustomerProperty> convert(List<PB_CustmProperty> list) {
        List<CustomerProperty> result = new ArrayList<CustomerProperty>();
        // A null input list yields an empty list, never null.
        if (list != null) {
            for (PB_CustmProperty pb : list) {
                if (pb == null) {
                    continue;
                }
                CustomerProperty p = new CustomerProperty();
                // Unset numeric fields default to 0; the name is copied as it is and may be null.
                p.id = pb.id == null ? 0 : pb.id;
                p.name = pb.name;
                p.fieldType = pb.field_type == null ? 0 : pb.field_type;
                p.formType = pb.form_type == null ? 0 : pb.form_type;
                p.ownerType = pb.owner_type == null ? 0 : pb.owner_type;
                p.status = pb.status == null ? 0 : pb.status;
                result.add(p);
            }
        }
        return result;
    }
}
