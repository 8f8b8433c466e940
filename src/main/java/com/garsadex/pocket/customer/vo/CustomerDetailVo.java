/*
 * Builds a flat view of one customer for the detail screen. CustomerVoFactory.fromCustomer copies
 * a Customer's fields and contacts into a new CustomerDetailVo. Multi-valued contact fields keep
 * only their first entry, except mobiles and phones, which are copied whole. fromCustomer leaves
 * isBoss, members and props at their defaults, and sets no contact weixin, weibo, sex, birthday,
 * hobby or address.
 */
package com.garsadex.pocket.customer.vo;

import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerProperty;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Sex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 客户详情
 */
public class CustomerDetailVo {

    /** 客户的一个联系人 */
    public static class ContactVo {
        public String name;
        public String position;
        /**
         * These start empty and stay empty when the source contact's list is null.
         */
        public List<String> mobiles = new ArrayList<String>();
        public List<String> phones = new ArrayList<String>();
        public String email;
        public String qq;
        public String weixin;
        public String weibo;
        public String fax;
        public Sex sex;
        public Date birthday;
        public String hobby;
        public String address;
        public String note;
    }

    /** 客户的 serverId */
    public long sid;
    public String name;
    public String address;
    public MapPosition location;
    public String number;
    public String website;
    public String note;
    public long createdTime;
    public boolean deleted;
    /** 当前用户是负责人 */
    public boolean isBoss;
    public CustomerLabelDoc labelDoc;
    /** 负责人与跟进人 */
    public List<Contact> members = new ArrayList<Contact>();
    public List<CustomerProperty> props = new ArrayList<CustomerProperty>();
    public List<ContactVo> contacts = new ArrayList<ContactVo>();

    public static class CustomerVoFactory {

        /**
         * A null customer gives an empty vo, with sid 0 and empty lists, instead of null.
         */
        public static CustomerDetailVo fromCustomer(Customer c) {
            CustomerDetailVo vo = new CustomerDetailVo();
            if (c == null) {
                return vo;
            }
            vo.sid = c.serverId;
            vo.name = c.name;
            vo.address = c.addr;
            // A position is made only when the customer reports being located, and the address is
            // passed along with the coordinates.
            vo.location = c.isLocated() ? new MapPosition(c.latitude, c.longitude, c.addr) : null;
            vo.number = c.number;
            vo.website = c.website;
            vo.note = c.note;
            vo.createdTime = c.createTime;
            // Only IsDelete.YES counts as deleted; any other value, including null, gives false.
            vo.deleted = c.isDelete == IsDelete.YES;
            vo.labelDoc = c.labelDoc;
            if (c.contacts != null) {
                for (Customer.CusContact cc : c.contacts) {
                    ContactVo contact = new ContactVo();
                    contact.name = cc.name;
                    contact.position = first(cc.titles);
                    if (cc.mobiles != null) {
                        // addAll copies the entries into the vo's own list, so later changes to
                        // the vo's list leave the customer's list untouched.
                        contact.mobiles.addAll(cc.mobiles);
                    }
                    if (cc.phones != null) {
                        contact.phones.addAll(cc.phones);
                    }
                    contact.email = first(cc.emails);
                    contact.qq = first(cc.qqs);
                    contact.fax = first(cc.faxes);
                    contact.note = cc.note;
                    vo.contacts.add(contact);
                }
            }
            return vo;
        }

        static String first(List<String> list) {
            // Gives null for a null or empty list and the first element otherwise; for example,
            // ["a","b"] gives "a".
            return list == null || list.isEmpty() ? null : list.get(0);
        }
    }
}
