/*
 * Converts customer attribute data from protobuf into CustomerAttr lists and puts them into a
 * fixed display order with default names. The static attrNames table drives this: normalizeAttrs
 * and normalizeAttrVo both sort by its order, overwrite names with its names and drop any
 * attribute whose type it does not list. mergeUserLabels overlays the user's saved attribute
 * configuration with the customer's label records, and splitPropertiesByType separates properties
 * by fieldType. All members are static and share attrNames, so changing its order or content
 * changes the output of every normalizing call.
 */
package com.garsadex.pocket.customer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.customer.net.CustomerAttrConfig;
import com.garsadex.pocket.customer.net.CustomerAttrResponse;
import com.garsadex.pocket.customer.net.CustomerPropertyConverter;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerProperty;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;
import com.garsadex.pocket.protobuf.PB_CustmAttrType;
import com.garsadex.pocket.protobuf.PB_CustmAttrs;
import com.garsadex.pocket.protobuf.PB_CustmAttrsDoc;
import com.garsadex.pocket.utils.CollectionUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CustomerAttrHelper {

    //客户 联系人 属性的默认名称
    private static class AttrTypeName {
        int type;
        String name;

        private AttrTypeName(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * Order matters: normalizing sorts attributes into this sequence, so customer entries come
     * first and contact entries follow. A type missing from the table is removed by normalizing.
     * Two different types share 地址 and two share 备注; only the types are compared, so names need
     * not be unique.
     */
    public static ArrayList<AttrTypeName> attrNames = new ArrayList<AttrTypeName>();

    static {
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CUSTM_NAME.ordinal(), "名称"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CUSTM_ADDR.ordinal(), "地址"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CUSTM_NO.ordinal(), "编号"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CUSTM_INTRODUCTION.ordinal(), "备注"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_NAME.ordinal(), "姓名"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_MOBILE.ordinal(), "手机"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_PHONE.ordinal(), "座机"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_TITLE.ordinal(), "职务"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_MAIL.ordinal(), "邮箱"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_IM.ordinal(), "QQ"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_WECHAT.ordinal(), "微信"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_WEIBO.ordinal(), "微博"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_FAX.ordinal(), "传真"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_GENDER.ordinal(), "性别"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_BIRTHDAY.ordinal(), "生日"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_HOBBY.ordinal(), "兴趣"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_ADDRESS.ordinal(), "地址"));
        attrNames.add(new AttrTypeName(PB_CustmAttrType.CM_CONTACT_NOTE.ordinal(), "备注"));
    }

    /**
     * 类型转换
     */
    public static List<CustomerAttr> toCustomerAttrs(PB_CustmAttrsDoc pb) {
        // Entries from pb.attrs are copied and normalized on their own, and only afterwards are
        // pb.user_attrs appended, so user-defined entries keep their own names, order and types. A
        // null protobuf field leaves CustomerAttr's default value in place, and null list entries
        // are skipped.
        List<CustomerAttr> result = new ArrayList<CustomerAttr>();
        if (CollectionUtils.isNotEmpty(pb.attrs)) {
            for (PB_CustmAttrs tempPB : pb.attrs) {
                if (tempPB == null) {
                    continue;
                }
                CustomerAttr tempAttr = new CustomerAttr();
                if (tempPB.attrtype != null) {
                    tempAttr.attrType = tempPB.attrtype;
                }
                if (tempPB.disabled != null) {
                    tempAttr.disable = tempPB.disabled;
                }
                if (tempPB.name != null) {
                    tempAttr.name = tempPB.name;
                }
                if (tempPB.off_on != null) {
                    tempAttr.onOff = tempPB.off_on;
                }
                if (tempPB.user_def != null) {
                    tempAttr.userDef = tempPB.user_def;
                }
                result.add(tempAttr);
            }

            // Runs before the user attrs are added; moving this call below the second loop would
            // sort and drop them too.
            normalizeAttrs(result);
        }

        if (CollectionUtils.isNotEmpty(pb.user_attrs)) {
            for (PB_CustmAttrs tempPB : pb.user_attrs) {
                if (tempPB == null) {
                    continue;
                }
                CustomerAttr tempAttr = new CustomerAttr();
                if (tempPB.attrtype != null) {
                    tempAttr.attrType = tempPB.attrtype;
                }
                if (tempPB.disabled != null) {
                    tempAttr.disable = tempPB.disabled;
                }
                if (tempPB.name != null) {
                    tempAttr.name = tempPB.name;
                }
                if (tempPB.off_on != null) {
                    tempAttr.onOff = tempPB.off_on;
                }
                if (tempPB.user_def != null) {
                    tempAttr.userDef = tempPB.user_def;
                }
                result.add(tempAttr);
            }
        }

        return result;
    }

    /**
     * Property conversion is handed entirely to CustomerPropertyConverter on pb.properties.
     */
    public static List<CustomerProperty> toCustomerProperties(PB_CustmAttrsDoc pb) {
        return CustomerPropertyConverter.convert(pb.properties);
    }

    /**
     * 对列表进行排序,设置默认名称，并移除未知类型的字段
     */
    public static void normalizeAttrs(List<CustomerAttr> list) {
        // The first pass is a selection sort keyed on attrNames order: for each table entry, the
        // first matching attribute at or after pos is renamed and swapped into pos, and then pos
        // advances. Only the first attribute of each type is moved, so later duplicates stay
        // behind the sorted prefix with their own names. Example: types [CONTACT_MOBILE,
        // CUSTM_NAME, 999] become [CUSTM_NAME, CONTACT_MOBILE, 999], and the second pass then
        // drops 999.
        if (CollectionUtils.isNotEmpty(list)) {
            int pos = 0;
            for (int i = 0; i < attrNames.size(); i++) {
                for (int j = pos; j < list.size(); j++) {
                    if (attrNames.get(i).type != list.get(j).attrType) {
                        continue;
                    }
                    CustomerAttr temp = list.get(pos);
                    CustomerAttr matched = list.get(j);
                    matched.name = attrNames.get(i).name;
                    list.set(pos, matched);
                    list.set(j, temp);
                    pos++;
                    break;
                }
            }

            // Removes entries whose type appears nowhere in attrNames; the index steps back after
            // a removal so the element shifted into slot i is checked too.
            for (int i = 0; i < list.size(); i++) {
                boolean check = false;
                for (AttrTypeName attrName : attrNames) {
                    if (list.get(i).attrType == attrName.type) {
                        check = true;
                    }
                }
                if (!check) {
                    list.remove(i);
                    --i;
                }
            }
        }
    }

    /**
     * Applies the same sort, rename and filter as normalizeAttrs in place to vo.attrs; a null vo
     * or an empty list returns unchanged.
     */
    public static void normalizeAttrVo(CustomerAttrVo vo) {
        if (vo == null || !CollectionUtils.isNotEmpty(vo.attrs)) {
            return;
        }

        int pos = 0;
        for (int i = 0; i < attrNames.size(); i++) {
            for (int j = pos; j < vo.attrs.size(); j++) {
                if (attrNames.get(i).type != vo.attrs.get(j).attrType) {
                    continue;
                }
                CustomerAttr temp = vo.attrs.get(pos);
                CustomerAttr matched = vo.attrs.get(j);
                matched.name = attrNames.get(i).name;
                vo.attrs.set(pos, matched);
                vo.attrs.set(j, temp);
                pos++;
                break;
            }
        }


        for (int i = 0; i < vo.attrs.size(); i++) {
            boolean check = false;
            for (AttrTypeName attrName : attrNames) {
                if (vo.attrs.get(i).attrType == attrName.type) {
                    check = true;
                }
            }
            if (!check) {
                vo.attrs.remove(i);
                --i;
            }
        }


    }

    /**
     * Does nothing unless labelDoc has at least one record and a saved CUSTOMER_ATTR configuration
     * exists; otherwise vo.attrConfig is left as it was.
     */
    public static void mergeUserLabels(CustomerAttrResponse vo) {
        // 合并用户角标
        if (vo.labelDoc != null) {
            if (CollectionUtils.isNotEmpty(vo.labelDoc.labelRecords)) {
                //开始合并
                PersonalConfigure label = PersonalConfigureService.get(ConfigureModule.CUSTOMER_ATTR, null);
                if (label != null) {
                    String customerLableString = label.configureJson;
                    // The saved configuration JSON is parsed into a fresh list, and vo.attrConfig
                    // is replaced by a new config that carries this list and the saved version.
                    Type labelListType = new TypeToken<List<CustomerAttr>>() {
                    }.getType();
                    List<CustomerAttr> labelList = new Gson().fromJson(customerLableString, labelListType);
                    vo.attrConfig = new CustomerAttrConfig();
                    vo.attrConfig.version = label.version;
                    vo.attrConfig.attrs = labelList;

                    //合并用户的角标
                    for (CustomerLabelDoc.CustomerLabelRecord lr : vo.labelDoc.labelRecords) {
                        if(lr.customerLabel == null){
                            continue;
                        }

                        // Each label becomes a user-defined attribute whose attrType is the label
                        // id.
                        CustomerAttr sdLabel = new CustomerAttr();
                        sdLabel.userDef = 1;
                        sdLabel.name = lr.customerLabel.name;
                        sdLabel.attrType = lr.customerLabel.id;

                        boolean flag = false;

                        //检查用户的角标是否存在于原有的标签中
                        if(CollectionUtils.isNotEmpty(vo.attrConfig.attrs)){
                            // Only entries with userDef 1 and the same id match. The first match
                            // is replaced by the new label entry, which keeps the stored onOff and
                            // disable so the user's switch state survives a rename. Example:
                            // stored {id 7, onOff 0} and label {id 7, name "VIP"} give {id 7, name
                            // "VIP", onOff 0}.
                            for (int i = 0; i < vo.attrConfig.attrs.size(); i++) {
                                //用户自定义
                                if(vo.attrConfig.attrs.get(i).userDef==1){
                                    //找到了
                                    if(lr.customerLabel.id==vo.attrConfig.attrs.get(i).attrType){
                                        flag=true;
                                        sdLabel.onOff = vo.attrConfig.attrs.get(i).onOff;
                                        sdLabel.disable = vo.attrConfig.attrs.get(i).disable;
                                        vo.attrConfig.attrs.set(i,sdLabel);
                                        break;
                                    }
                                }
                            }
                        }

                        //如果没有找到，添加进去，默认状态为开启
                        if(!flag){
                            // Labels absent from the saved configuration are appended switched on
                            // and enabled.
                            sdLabel.onOff = 1;
                            sdLabel.disable = 0;
                            vo.attrConfig.attrs.add(sdLabel);
                        }
                    }
                }
            }
        }
    }

    /**
     * 把客户信息属性按照 系统字段，用户自定义字段
     * 分成两个集合
     */
    public static void splitPropertiesByType(List<CustomerProperty> detailAttrs
            , List<CustomerProperty> systemList, List<CustomerProperty> userList) {
        // The caller supplies both output lists. fieldType 0 goes to systemList, 1 goes to
        // userList, and any other value is dropped. Null or empty input adds nothing.
        if (CollectionUtils.isNotEmpty(detailAttrs)) {
            for (CustomerProperty attr : detailAttrs) {
                if (attr.fieldType == 0) {
                    systemList.add(attr);
                } else if (attr.fieldType == 1) {
                    userList.add(attr);
                }
            }
        }
    }
}
