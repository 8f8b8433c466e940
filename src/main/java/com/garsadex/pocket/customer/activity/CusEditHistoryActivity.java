/*
 * Shows a customer's edit history as a paged, pull-to-refresh list of readable change
 * descriptions. onCreate builds the list around the shared historyItems list and its adapter, then
 * loadHistory asks CustomerService for up to 10 entries after the cursor lastSid. The request
 * callback passes each response to buildHistoryItems, which turns every entry's raw field changes
 * into description strings and an optional edit reason. It uses describeField for field labels and
 * appendVisibleRangeChanges for visible-range changes. New items are appended, or replace the list
 * on pull-down refresh, and lastSid then moves to the response's cursor, with pull-up loading
 * turned off once that cursor is not positive.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.customer.net.CustomerHistoryRsp;
import com.garsadex.pocket.customer.net.CustomerHistoryRsp.HistoryEntry;
import com.garsadex.pocket.customer.net.CustomerHistoryRsp.HistoryEntry.HistoryChange;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.salesopp.activity.HistoryAdapter;
import com.garsadex.pocket.salesopp.vo.HistoryItemVo;
import com.garsadex.pocket.salesopp.vo.HistoryReasonVo;
import com.garsadex.pocket.salesopp.vo.VisibleRangeVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户编辑历史
 */
public class CusEditHistoryActivity extends BaseUmengStatisActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private PullListView pullListView;

    /**
     * Customer whose history is requested; read from the launching intent, and 0 when the extra is
     * absent.
     */
    private long customerSid;

    private ListView listView;
    /**
     * The adapter reads historyItems directly, so that list is changed in place and followed by
     * notifyDataSetChanged rather than being replaced.
     */
    private HistoryAdapter adapter;
    private List<HistoryItemVo> historyItems;

    private TextView emptyText;
    /**
     * Paging cursor sent with each request: 0 asks for the first page, and after each response it
     * holds the server's lastSid for the next pull-up load.
     */
    private long lastSid = 0;

    @Override
    public String getPageName() {
        return getString(R.string.umengpage_history_comunicate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_cus_history);

        // The activity is passed as click listener, so the left title button reaches onClick and
        // closes the screen.
        TitleBar.createTitleWithListener(CusEditHistoryActivity.this, R.string.history_customer_detail, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        initCustomerSid();
        historyItems = new ArrayList<HistoryItemVo>();
        pullListView = (PullListView) findViewById(R.id.pull);
        pullListView.setPullRefreshEnabled(true);
        pullListView.setPullLoadEnabled(true);
        pullListView.setOnRefreshListener(this);
        emptyText = (TextView) findViewById(R.id.txt_null_fresh);
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty or error text retries with the current cursor as a normal,
                // non-refresh load.
                loadHistory(false);
            }
        });

        listView = (ListView) findViewById(android.R.id.list);
        listView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ededed")));
        adapter = new HistoryAdapter(this, historyItems);
        adapter.setConfig(new HistoryAdapter.Config(true));
        listView.setAdapter(adapter);
        // First page request; lastSid is still 0 here, so the progress dialog is shown.
        loadHistory(false);
        // Pull-down restarts paging from the first page and re-enables pull-up, which an exhausted
        // earlier list may have disabled; pull-up fetches the page after the current cursor.
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                lastSid = 0;
                pullListView.setPullLoadEnabled(true);
                // isRefresh true makes the callback clear the old items before adding the new
                // page, and no progress dialog is shown for it.
                loadHistory(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadHistory(false);

            }
        });

    }

    /**
     * 字段名的描述
     */
    public String describeField(Resources rs, String key, String prop) {
        // Builds a label for a change key from string resources. For keys starting with "contacts"
        // whose props JSON has contact_name, the contact label and that name in parentheses come
        // first; e.g. key "contacts.mobiles" with props {"contact_name":"Li"} gives the contact
        // label, then "(Li)", then the mobile label. Props that fail to parse are ignored and only
        // the field label is used.
        StringBuffer sb = new StringBuffer();
        if (key.startsWith("contacts") && !TextUtils.isEmpty(prop)) {
            try {
                JSONObject o = new JSONObject(prop);
                if (o.has("contact_name")) {
                    sb.append(rs.getString(R.string.contact));
                    sb.append("(").append(o.getString("contact_name")).append(")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // An unknown key adds no field label; with no contact prefix the result is empty and
        // buildHistoryItems then skips that change.
        if ("name".equals(key)) {
            sb.append(rs.getString(R.string.customer_his_name));
        } else if ("addr".equals(key)) {
            sb.append(rs.getString(R.string.address));
        } else if ("post".equals(key)) {
            sb.append(rs.getString(R.string.map_locate));
        } else if ("contacts.name".equals(key)) {
            sb.append(rs.getString(R.string.name));
        } else if ("contacts.mobiles".equals(key)) {
            sb.append(rs.getString(R.string.mobile));
        } else if ("contacts.phones".equals(key)) {
            sb.append(rs.getString(R.string.telephone));
        } else if ("contacts.titles".equals(key)) {
            sb.append(rs.getString(R.string.contact_post));
        } else if ("contacts.sex".equals(key)) {
            sb.append(rs.getString(R.string.sex_title));
        } else if ("contacts.ims".equals(key)) {
            sb.append(rs.getString(R.string.qq));
        } else if ("contacts.mails".equals(key)) {
            sb.append(rs.getString(R.string.customer_mails));
        } else if ("contacts.faxs".equals(key)) {
            sb.append(rs.getString(R.string.fax));
        } else if ("vranges".equals(key) || "range".equals(key)) {
            sb.append(rs.getString(R.string.visible_range));
        } else if ("followers".equals(key)) {
            sb.append(rs.getString(R.string.follow_people));
        } else if ("ctype".equals(key)) {
            sb.append(rs.getString(R.string.customer_type));
        } else if ("contacts.note".equals(key)) {
            sb.append(rs.getString(R.string.contacts_note));
        } else if ("custmno".equals(key)) {
            sb.append(rs.getString(R.string.cusno));
        } else if ("websites".equals(key)) {
            sb.append(rs.getString(R.string.websites));
        } else if ("introduction".equals(key)) {
            sb.append(rs.getString(R.string.customer_note));
        } else if ("contacts.address".equals(key)) {
            sb.append(rs.getString(R.string.contact_addr));
        } else if ("contacts.hobby".equals(key)) {
            sb.append(rs.getString(R.string.contact_hobby));
        } else if ("contacts.wechats".equals(key)) {
            sb.append(rs.getString(R.string.weixin));
        } else if ("contacts.weibos".equals(key)) {
            sb.append(rs.getString(R.string.weibo));
        } else if ("contacts.birthday".equals(key)) {
            //生日
            sb.append(rs.getString(R.string.contact_birth));
        }
        return sb.toString();
    }

    /**
     * 填充编辑的历史数据
     */
    public List<HistoryItemVo> buildHistoryItems(CustomerHistoryRsp rsp) {
        List<HistoryItemVo> hislist = new ArrayList<HistoryItemVo>();
        // Stores the same cursor loadHistory has just set, and disables pull-up when it is
        // negative.
        lastSid = rsp.lastSid;
        if (lastSid < 0) {
            pullListView.setPullLoadEnabled(false);
        }
        Resources rs = getResources();
        // Each entry becomes one HistoryItemVo holding operator id and name, formatted time and
        // description lines; an entry whose changes list is null is not added at all.
        for (HistoryEntry entry : rsp.entries) {
            HistoryItemVo h = new HistoryItemVo();
            CustomerHistoryRsp.HistoryEntry.HistoryOperator hOper = entry.operator;
            //userid
            h.userId = hOper.userId;
            //username
            h.userName = hOper.name;
            //datetime
            h.time = DateUtils.formatTime(entry.time);
            List<CustomerHistoryRsp.HistoryEntry.HistoryChange> histories = entry.changes;
            List<String> explains = new ArrayList<String>();
            if (histories != null) {
                // Changes to the address, the map position and customer deletion are held aside in
                // change, post and delete, and visible-range changes in ranges, so they are
                // described after the loop; if one kind occurs more than once, the last one is
                // kept.
                List<HistoryChange> ranges = new ArrayList<HistoryChange>();//可见范围
                String reason = null;//编辑操作理由
                HistoryChange change = null;
                HistoryChange post = null;
                HistoryChange delete = null;
                // Every other change is turned into a title (field label) and content (display
                // text), then into one description line chosen by its type; a change that ends
                // with an empty title is skipped.
                for (HistoryChange h1 : histories) {
                    // A "post" ADD is not held aside; it takes the general path below, where its
                    // raw JSON value is kept.
                    if ("post".equals(h1.key) && h1.type != CustomerHistoryRsp.HistoryEntry.ChangeType.ADD) {
                        //判断是否在地图上面定位
                        post = h1;
                        continue;
                    }
                    if ("addr".equals(h1.key) && h1.type != CustomerHistoryRsp.HistoryEntry.ChangeType.ADD) {
                        //判断是否存在编辑操作,但是添加客户时不显示历史
                        change = h1;
                        continue;
                    }
                    if ("vranges".equals(h1.key)) {
                        //可见范围单独处理
                        ranges.add(h1);
                        continue;
                    }
                    String title = "";//字段的名字
                    String content = "";//内容
                    String value = "";//单个值
                    // Most keys use only the first value; phones and mobiles use all of them.
                    if (CollectionUtils.isNotEmpty(h1.values)) {
                        value = h1.values.get(0);
                    }
                    // Values "0", "1" and "2" map to the not-specified, male and female strings;
                    // any other value is shown as it is.
                    if ("contacts.sex".equals(h1.key)) {
                        //性别的处理
                        if ("0".equals(value)) {
                            //保密
                            content = getString(R.string.nothing);
                        } else if ("1".equals(value)) {
                            //男
                            content = getString(R.string.male);
                        } else if ("2".equals(value)) {
                            //女
                            content = getString(R.string.female);
                        } else {
                            //出意外了
                            content = value;
                        }
                    } else if ("post".equals(h1.key)) {
                        //地址位置
                        try {
                            // The position value is JSON; its "addr" text is shown when present,
                            // otherwise, or when parsing fails, the raw value.
                            JSONObject o = new JSONObject(value);
                            if (o.has("addr")) {
                                content = o.getString("addr");
                            } else {
                                content = value;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            content = value;
                        }
                    } else if ("followers".equals(h1.key)) {
                        //关注我的人
                        try {
                            // The value is a JSON array of objects whose names are joined with "、
                            // "; cutting the last two characters drops the final separator, e.g.
                            // [{"name":"A"},{"name":"B"}] gives "A、 B". On a parse failure or when
                            // no names are found, the raw value is shown.
                            JSONArray arr = new JSONArray(value);
                            String names = "";
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject o = arr.getJSONObject(i);
                                if (o.has("name")) {
                                    String name = o.getString("name");
                                    names = names + name + "、 ";
                                }
                            }
                            if (names.length() > 0) {
                                value = names.substring(0, names.length() - 2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        content = value;
                    } else if ("customer".equals(h1.key)) {
                        //客户 是否删除
                        if (h1.type == CustomerHistoryRsp.HistoryEntry.ChangeType.DELETE) {
                            //已经删除
                            delete = h1;
                            // A customer deletion is described after the loop together with its
                            // reason; other customer changes show the value as it is.
                            continue;
                        }
                        content = value;
                    } else if ("userdefine".equals(h1.key)) {
                        //自定义字段
                        if (CollectionUtils.isNotEmpty(h1.extras)) {
                            // The custom field's label comes from the first extra; the label
                            // lookup below is skipped for userdefine keys, so without extras the
                            // title stays empty unless the property handling sets it, and the
                            // change is dropped.
                            title = h1.extras.get(0);
                        }
                        content = value;
                    } else if ("contacts.birthday".equals(h1.key)) {
                        //联系人的生日
                        try {
                            // The birthday is epoch milliseconds formatted as a day-month-year
                            // date; a value that is not a number leaves the content empty.
                            long birth = Long.parseLong(value);
                            content = DateUtils.format(birth, getString(R.string.date_format_day_month_year), DateUtils.getTimeZone());
                        } catch (Exception e) {
                            title = "";
                            content = "";
                        }
                    } else if ("merge".equals(h1.key)) {
                        //合并客户
                        String newCus = "";
                        String oldCus = "";
                        if (CollectionUtils.isNotEmpty(h1.extras)) {
                            newCus = h1.extras.get(0);
                        }
                        if (CollectionUtils.isNotEmpty(h1.values)) {
                            oldCus = h1.values.get(0);
                        }
                        // A merge adds one line naming the old customer (first value) and the new
                        // customer (first extra) and skips the rest of the processing for this
                        // change.
                        explains.add(getString(R.string.merge_history, oldCus, newCus));
                        continue;
                    } else if ("contacts.mobiles".equals(h1.key) || "contacts.phones".equals(h1.key)) {
                        //手机和电话
                        StringBuilder customerBuilder = new StringBuilder();
                        // All numbers are joined, each followed by a space.
                        if (CollectionUtils.isNotEmpty(h1.values)) {
                            for (String s : h1.values) {
                                customerBuilder.append(s).append(" ");
                            }
                        }
                        content = customerBuilder.toString();
                    } else {
                        content = value;
                    }
                    // Clearing value means only a position change keeps its raw value, so
                    // fieldValues below only ever receives the position JSON of a "post" ADD.
                    if (!"post".equals(h1.key)) {
                        //只有地图位置保留原始值
                        value = "";
                    }
                    // For COVER the label lookup is skipped, so the change stays only if a title
                    // was already set by userdefine extras or is set by the property handling.
                    if (h1.type == CustomerHistoryRsp.HistoryEntry.ChangeType.COVER) {
                        //覆盖客户信息
                        explains.add(getString(R.string.corver_customer_info));
                    } else if (!"userdefine".equals(h1.key) && TextUtils.isEmpty(title)) {
                        title = describeField(rs, h1.key, h1.props);
                    }
                    // Property changes read the props JSON: with prop_position 0 the title is the
                    // key prefixed by the customer string unless the key already contains it; with
                    // 1 it is the contact string plus "(contact_name)" followed by the key, or the
                    // bare key when no contact name is given. Any exception or Error is printed
                    // and the title is left as it was.
                    if (h1.category == CustomerHistoryRsp.HistoryEntry.ChangeType.PROPERTIES) {
                        try {
                            JSONObject json = new JSONObject(h1.props);
                            if (h1.key == null) {
                                h1.key = "";
                            }
                            if (json.has("prop_position")) {
                                int pos = json.getInt("prop_position");
                                if (pos == 0) {
                                    String str = getString(R.string.app_name_customer);
                                    //公司属性
                                    if (h1.key.contains(str)) {
                                        title = h1.key;
                                    } else {
                                        title = str + h1.key;
                                    }

                                } else if (pos == 1) {
                                    //联系人属性
                                    String company = getString(R.string.contact_person);
                                    if (json.has("contact_name")) {
                                        company += ("(" + json.getString("contact_name") + ")");
                                    } else {
                                        company = "";
                                    }
                                    title = company + h1.key;

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error err) {
                            err.printStackTrace();
                        }
                    }

                    // This check runs after every title source, so a change with no label produces
                    // no line.
                    if (TextUtils.isEmpty(title)) {
                        //如果字段为空，则不加入历史记录
                        continue;
                    }
                    // ADD gives "title: content" wrapped in the add string; MODIFY gives the edit
                    // string, or the "changed to empty" string when no value is non-empty; REMOVE
                    // names the field together with its first extra; DELETE uses the "changed to
                    // empty" string.
                    switch (h1.type) {
                        case ADD:
                            String addFiled = title + ": " + content;
                            addFiled = getString(R.string.add_field, addFiled);
                            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(value)) {
                                h.fieldValues.put(addFiled, value);
                            }
                            explains.add(addFiled);
                            break;
                        case MODIFY:
                            String editFiled = title + ": " + content;
                            if (CollectionUtils.isNotEmpty(h1.values)) {
                                boolean isBlank = true;
                                for (String str : h1.values) {
                                    if (!TextUtils.isEmpty(str)) {
                                        isBlank = false;
                                        break;
                                    }
                                }
                                if (isBlank) {
                                    //更改为空
                                    editFiled = getString(R.string.edit_field_null, title);
                                } else {
                                    editFiled = getString(R.string.edit_field, editFiled);
                                }
                            } else {
                                editFiled = getString(R.string.edit_field_null, title);
                            }
                            explains.add(editFiled);
                            break;
                        case REMOVE:
                            String remove = title;
                            // The first extra, or "" when there are none, fills the second
                            // placeholder.
                            explains.add(getString(R.string.cus_history_log, remove, CollectionUtils.isNotEmpty(h1.extras) ? h1.extras.get(0) : ""));
                            break;
                        case DELETE:
                            explains.add(getString(R.string.edit_field_null, title));
                            break;
                        case RESTORE:
                            explains.add(getString(R.string.restore_customer));
                            break;
                        case COVER:
                            explains.add(getString(R.string.corver_customer_info));
                            break;
                        default:
                            break;
                    }
                }
                // Range changes produce at most one added-range line and one removed-range line,
                // placed after the per-field lines.
                appendVisibleRangeChanges(ranges, explains);

                // Held-aside changes are described in the order address, customer deletion, map
                // position, and each one sets reason, so a later reason overrides an earlier one:
                // position over deletion over address.
                if (change != null) {
                    //编辑了地址
                    String addr = "";
                    if (CollectionUtils.isNotEmpty(change.values)) {
                        addr = change.values.get(0);
                    }
                    // An empty new address gives the cleared-address string instead.
                    if (!TextUtils.isEmpty(addr)) {
                        addr = getString(R.string.edit_addr, addr);
                    } else {
                        addr = getString(R.string.edit_addr_null);
                    }
                    explains.add(addr);
                    reason = change.reason;
                }
                if (delete != null) {
                    //客户删除
                    String addr = "";
                    if (CollectionUtils.isNotEmpty(delete.values)) {
                        addr = delete.values.get(0);
                    }
                    addr = getString(R.string.delte_customer);
                    explains.add(addr);
                    reason = delete.reason;
                }
                // Only non-ADD position changes reach here; any type but DELETE is a set or
                // change, whose text address comes from the first value's JSON "addr" and stays
                // empty if that is missing or unparsable.
                if (post != null) {
                    //地图上修改位置
                    if (post.type != CustomerHistoryRsp.HistoryEntry.ChangeType.DELETE) {
                        //修改或者增加地图标注
                        String pst = "";
                        if (CollectionUtils.isNotEmpty(post.values)) {
                            String str = post.values.get(0);
                            try {
                                //把地图位置转换成文字地址
                                JSONObject o = new JSONObject(str);
                                if (o.has("addr")) {
                                    pst = o.getString("addr");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        pst = getString(R.string.edit_locate, pst);
                        explains.add(pst);
                        reason = post.reason;
                    } else {
                        //删除地图标注
                        explains.add(getString(R.string.delete_locate));
                        reason = post.reason;
                    }
                }
                h.descriptions = explains;//历史描述
                // The reason prefix depends on which held-aside changes exist: deletion first,
                // then address only, map only, or both; for map changes the raw position JSON is
                // kept as well. The reason text itself is whichever one was set last above.
                if (!TextUtils.isEmpty(reason)) {
                    //编辑原因
                    HistoryReasonVo reasonVo = new HistoryReasonVo();
                    if (delete != null) {
                        reasonVo.text = getString(R.string.delte_reason) + reason;
                    } else if (change != null && post == null) {
                        reasonVo.text = getString(R.string.addr_reason) + ": " + reason;
                    } else if (change == null && post != null) {
                        reasonVo.text = getString(R.string.map_position_reason) + ": " + reason;
                        if (CollectionUtils.isNotEmpty(post.values)) {
                            reasonVo.position = post.values.get(0);
                        }
                    } else if (change != null && post != null) {
                        reasonVo.text = getString(R.string.all_change_reason) + ": " + reason;
                        if (CollectionUtils.isNotEmpty(post.values)) {
                            reasonVo.position = post.values.get(0);
                        }
                    }
                    h.reason = reasonVo;
                }
                // Only this branch, where changes is not null, adds the item.
                hislist.add(h);
            }
        }
        return hislist;
    }

    public void appendVisibleRangeChanges(List<HistoryChange> ranges, List<String> explains) {
        // Names are collected into two strings, added ranges and removed ranges, each name
        // followed by "、".
        String add_content = "";
        String rem_content = "";
        for (HistoryChange change : ranges) {
            // Every type except DELETE counts as added, and empty values are skipped. Each value
            // is parsed as VisibleRangeVo JSON and its name used, or the raw string when parsing
            // fails.
            if (change.type != CustomerHistoryRsp.HistoryEntry.ChangeType.DELETE) {
                //增加/修改了可见范围
                if (CollectionUtils.isNotEmpty(change.values)) {
                    for (String s : change.values) {
                        if (!TextUtils.isEmpty(s)) {
                            try {
                                Gson gson = new Gson();
                                VisibleRangeVo v = gson.fromJson(s, VisibleRangeVo.class);
                                add_content = add_content + v.name + "、";
                            } catch (JsonSyntaxException e) {
                                add_content = add_content + s + "、";
                            }
                        }
                    }
                }
            } else {
                //删除了可见范围
                if (CollectionUtils.isNotEmpty(change.values)) {
                    //删除范围需要展示原来的范围
                    for (String s : change.values) {
                        // Removed ranges include every value; a null parse result or a syntax
                        // error falls back to the raw string.
                        try {
                            Gson gson = new Gson();
                            VisibleRangeVo v = gson.fromJson(s, VisibleRangeVo.class);
                            rem_content = rem_content + (v != null ? v.name : s) + "、";
                        } catch (JsonSyntaxException e) {
                            rem_content = rem_content + s + "、";
                        }
                    }
                }
            }
        }
        // Dropping the last character removes the trailing "、"; e.g. names "Sales" and "HR" give
        // "Sales、HR".
        if (add_content.length() > 0) {
            explains.add(getString(R.string.edit_visible_range, add_content.substring(0, add_content.length() - 1)));
        }
        if (rem_content.length() > 0) {
            explains.add(getString(R.string.remove_visible_range, rem_content.substring(0, rem_content.length() - 1)));
        }
    }

    public void initCustomerSid() {
        Intent intent = getIntent();
        customerSid = intent.getLongExtra("customer_sid", 0);
    }

    public void loadHistory(final boolean isRefresh) {
        // The blocking progress dialog is shown only for the first page of a normal load;
        // pull-down and later pages rely on the list's refresh indicators.
        if (lastSid == 0 && !isRefresh) {
            ProgressUtils.showProgress(this, 0);
        }
        // Page size is 10, and lastSid is the position to continue from.
        CustomerService.getEditHistory(customerSid, lastSid, 10, new RequestSingleCallbackImpl() {
            @Override
            public void onSingleResult(ResultCallback.CallbackResult<?> callbackResult) {
                // The callback reads lastSid before updating it, so 0 still marks a first-page
                // request and closes the progress dialog; otherwise the pull-up indicator is
                // ended.
                pullListView.onPullDownRefreshComplete();
                if (lastSid == 0) {
                    ProgressUtils.dismissProgress();
                } else {
                    pullListView.onPullUpRefreshComplete();
                }
                // On error the tap-to-retry text is shown and the error code reported, unless the
                // activity is finishing.
                if (callbackResult.isError) {
                    //加载失败
                    if (!isFinishing()) {
                        emptyText.setVisibility(View.VISIBLE);
                        new ErrorHandler().showError(CusEditHistoryActivity.this, callbackResult.errorCode);
                    }
                } else {
                    pullListView.setLastUpdateTime(System.currentTimeMillis());
                    emptyText.setVisibility(View.GONE);

                    if (callbackResult.data != null) {
                        CustomerHistoryRsp info = (CustomerHistoryRsp) callbackResult.data;
                        // A cursor of 0 or less means no more pages, so pull-up loading stays off
                        // until a pull-down re-enables it.
                        lastSid = info.lastSid;
                        if (lastSid <= 0) {
                            pullListView.setPullLoadEnabled(false);
                        }
                        List<HistoryItemVo> items = buildHistoryItems(info);
                        // A refresh replaces the list; other loads append the page at the end.
                        if (isRefresh) {
                            historyItems.clear();
                        }
                        historyItems.addAll(items);
                        adapter.notifyDataSetChanged();
                    } else {
                        // A successful result without data leaves the list unchanged.
                        Log.i("CusEditHistoryActivity", "info.mt is null.");
                    }
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the left title button is handled; it closes the screen.
        switch (view.getId()) {
            case R.id.view_title_left:
                finish();
                break;
        }
    }

    /**
     * Left empty; the pull-down reset and reload are written in the anonymous listener set up in
     * onCreate.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Loads the page after the current cursor.
        loadHistory(false);
    }
}
