/*
 * Sends the roster module's requests to the server and maps the protobuf messages to and from the
 * app's Contact and Group objects. Most calls build a request and run it on the cached worker
 * pool. Person updates run on a single-thread executor to keep their order, and getDomainNumber
 * and saveDepts run on the calling thread. Every request goes through send, which transmits it,
 * parses the response, checks its result code and writes any error into the caller's
 * CallbackResult. Callbacks run on the thread that did the work, except addUser and
 * checkAccountStatus, which post theirs to the main looper.
 */
package com.garsadex.pocket.roster.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.protobuf.PB_PidType;
import com.garsadex.pocket.protobuf.PB_RstAccountStatus;
import com.garsadex.pocket.protobuf.PB_RstAddUserReq;
import com.garsadex.pocket.protobuf.PB_RstAddUserRsp;
import com.garsadex.pocket.protobuf.PB_RstCheckTransferRsp;
import com.garsadex.pocket.protobuf.PB_RstDept;
import com.garsadex.pocket.protobuf.PB_RstDeptOp;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsReq;
import com.garsadex.pocket.protobuf.PB_RstGetGroupsRsp;
import com.garsadex.pocket.protobuf.PB_RstGetOrganReq;
import com.garsadex.pocket.protobuf.PB_RstGetOrganRsp;
import com.garsadex.pocket.protobuf.PB_RstGetPersonsReq;
import com.garsadex.pocket.protobuf.PB_RstGetPersonsRsp;
import com.garsadex.pocket.protobuf.PB_RstPerson;
import com.garsadex.pocket.protobuf.PB_RstGetHiddenRsp;
import com.garsadex.pocket.protobuf.PB_RstHideAccountReq;
import com.garsadex.pocket.protobuf.PB_RstPhone;
import com.garsadex.pocket.protobuf.PB_RstPidReq;
import com.garsadex.pocket.protobuf.PB_RstResultRsp;
import com.garsadex.pocket.protobuf.PB_RstSaveDeptsReq;
import com.garsadex.pocket.protobuf.PB_RstSaveGroupReq;
import com.garsadex.pocket.protobuf.PB_RstSaveGroupRsp;
import com.garsadex.pocket.protobuf.PB_RstSearchReq;
import com.garsadex.pocket.protobuf.PB_RstUpdatePersonReq;
import com.garsadex.pocket.protobuf.PB_RstUpdatePersonRsp;
import com.garsadex.pocket.roster.callback.SearchContactCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.EmailType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.PhoneType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleAccount;
import com.garsadex.pocket.uin.common.ContactListActivity.SimpleContact;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通讯录的服务端请求。请求在工作线程上发出, 回调也在工作线程上
 */
public class ContactNetService {

    private static final String TAG = "ContactNetService";

    /** 通讯录模块号 */
    public static final short MODULE_ROSTER = 22;

    /** 批量取联系人(PB_RstGetPersonsReq/Rsp) */
    public static final int ROSTER_GET_PERSONS = ActionCodes.build(MODULE_ROSTER, 1);

    /** 取组织架构: 全部部门和成员(PB_RstGetOrganReq/Rsp) */
    public static final int ROSTER_GET_ORGAN = ActionCodes.build(MODULE_ROSTER, 2);

    /** 按ID取群组或部门(PB_RstGetGroupsReq/Rsp) */
    public static final int ROSTER_GET_GROUPS = ActionCodes.build(MODULE_ROSTER, 3);

    /** 管理员删除成员(PB_RstPidReq/PB_RstResultRsp) */
    public static final int ROSTER_DELETE_PERSON = ActionCodes.build(MODULE_ROSTER, 4);

    /** 提醒未激活的成员激活(PB_RstPidReq/PB_RstResultRsp) */
    public static final int ROSTER_NOTIFY_ACTIVATION = ActionCodes.build(MODULE_ROSTER, 5);

    /** 把管理员转给该成员(PB_RstPidReq/PB_RstResultRsp) */
    public static final int ROSTER_CHANGE_ADMIN = ActionCodes.build(MODULE_ROSTER, 6);

    /** 把公司转交给该成员(PB_RstPidReq/PB_RstResultRsp) */
    public static final int ROSTER_TRANSFER = ActionCodes.build(MODULE_ROSTER, 7);

    /** 公司的成员数(PB_RstPidReq/PB_RstResultRsp 的 count) */
    public static final int ROSTER_GET_USER_COUNT = ActionCodes.build(MODULE_ROSTER, 8);

    /** 新建或修改群组, 带成员(PB_RstSaveGroupReq/Rsp) */
    public static final int ROSTER_SAVE_GROUP = ActionCodes.build(MODULE_ROSTER, 9);

    /** 解散群组(PB_RstGetGroupsReq/PB_RstResultRsp) */
    public static final int ROSTER_DISMISS_GROUP = ActionCodes.build(MODULE_ROSTER, 10);

    /** 隐藏了号码的成员(PB_RstPidReq/PB_RstGetHiddenRsp) */
    public static final int ROSTER_GET_HIDDEN = ActionCodes.build(MODULE_ROSTER, 11);

    /** 设置成员是否隐藏号码(PB_RstHideAccountReq/PB_RstResultRsp) */
    public static final int ROSTER_SET_HIDDEN = ActionCodes.build(MODULE_ROSTER, 12);

    /** 修改成员资料, 含离职(带交接人)和自动签到设置(PB_RstUpdatePersonReq/Rsp) */
    public static final int ROSTER_UPDATE_PERSON = ActionCodes.build(MODULE_ROSTER, 15);

    /** 成员离职前是否要先移交(PB_RstPidReq/PB_RstCheckTransferRsp) */
    public static final int ROSTER_CHECK_TRANSFER = ActionCodes.build(MODULE_ROSTER, 16);

    /** 在服务端按关键字搜索成员(PB_RstSearchReq/PB_RstGetPersonsRsp) */
    public static final int ROSTER_SEARCH = ActionCodes.build(MODULE_ROSTER, 17);

    /** 一次保存多项部门修改(PB_RstSaveDeptsReq/PB_RstResultRsp) */
    public static final int ROSTER_SAVE_DEPTS = ActionCodes.build(MODULE_ROSTER, 24);

    /** 添加成员(PB_RstAddUserReq/PB_RstAddUserRsp) */
    public static final int ROSTER_ADD_USER = ActionCodes.build(MODULE_ROSTER, 25);

    /** 查询帐号的状态(PB_RstAddUserReq 不带姓名/PB_RstAddUserRsp) */
    public static final int ROSTER_CHECK_ACCOUNT = ActionCodes.build(MODULE_ROSTER, 26);

    /**
     * A cached pool with no limit on threads. Requests run at the same time and may finish in any
     * order. CellphoneService shares this pool.
     */
    static final ExecutorService worker = Executors.newCachedThreadPool();
    /** 成员资料的上传一个接一个，后改的不会被先改的盖掉 */
    private static final ExecutorService personWorker = Executors.newSingleThreadExecutor();

    /**
     * 从服务端取联系人; 结果的 list 为取到的联系人(服务端已删除的标为 IsDelete.YES)
     */
    public static void fetchContacts(final ContactBatchRequest request, final ResultCallback callback) {
        // pids and versions are parallel lists: entry i of each describes the same person. A null
        // keyValues sends two empty lists.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Contact> result = new ResultCallback.CallbackResult<Contact>();
                PB_RstGetPersonsReq req = new PB_RstGetPersonsReq();
                req.pids = new ArrayList<Long>();
                req.versions = new ArrayList<Integer>();
                if (request.keyValues != null) {
                    for (KeyValueVo kv : request.keyValues) {
                        req.pids.add(kv.key);
                        req.versions.add(kv.value);
                    }
                }
                PB_RstGetPersonsRsp rsp = send(ROSTER_GET_PERSONS, req, PB_RstGetPersonsRsp.class, result);
                // list is set only when send succeeds, and is empty if the server returned no
                // persons. On failure list stays null.
                if (rsp != null) {
                    result.list = new ArrayList<Contact>();
                    if (rsp.persons != null) {
                        for (PB_RstPerson p : rsp.persons) {
                            result.list.add(toContact(p));
                        }
                    }
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * The single-person operations below all go through sendPid, so their result data is the pid
     * on success.
     */
    public static void deleteContact(long pid, ResultCallback callback) {
        sendPid(ROSTER_DELETE_PERSON, pid, callback);
    }

    public static void notifyActivation(long pid, ResultCallback callback) {
        sendPid(ROSTER_NOTIFY_ACTIVATION, pid, callback);
    }

    public static void changeAdmin(long pid, ResultCallback callback) {
        sendPid(ROSTER_CHANGE_ADMIN, pid, callback);
    }

    public static void transfer(long pid, ResultCallback callback) {
        sendPid(ROSTER_TRANSFER, pid, callback);
    }

    /**
     * 公司的成员数, 完成后才返回; 结果的 data 为人数(Long)
     */
    public static void getDomainNumber(ResultCallback callback) {
        // Runs on the calling thread and blocks it for the whole network round trip before calling
        // back.
        ResultCallback.CallbackResult<Long> result = new ResultCallback.CallbackResult<Long>();
        PB_RstPidReq req = new PB_RstPidReq();
        req.pid = 0L;
        PB_RstResultRsp rsp = send(ROSTER_GET_USER_COUNT, req, PB_RstResultRsp.class, result);
        if (rsp != null) {
            // A success response without a count reports 0.
            result.data = rsp.count == null ? 0L : rsp.count;
        }
        callback.onResult(result);
    }

    /**
     * 新建(serverId 为 0)或修改群组; memberIds 非空时一并设置成员。结果的 data 为服务端保存后的群组
     */
    public static void saveGroup(final Group group, final ResultCallback callback) {
        // data is set only when the response carries a group. A success without one leaves data
        // null while isError stays false.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Group> result = new ResultCallback.CallbackResult<Group>();
                PB_RstSaveGroupReq req = new PB_RstSaveGroupReq();
                req.group = toDept(group);
                PB_RstSaveGroupRsp rsp = send(ROSTER_SAVE_GROUP, req, PB_RstSaveGroupRsp.class, result);
                if (rsp != null && rsp.group != null) {
                    result.data = toGroup(rsp.group);
                }
                callback.onResult(result);
            }
        });
    }

    public static void dismissGroup(final long groupId, final ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
                // Reuses the group-fetch request type with a single id. data is 1 on success.
                PB_RstGetGroupsReq req = new PB_RstGetGroupsReq();
                req.ids = new ArrayList<Long>();
                req.ids.add(groupId);
                if (send(ROSTER_DISMISS_GROUP, req, PB_RstResultRsp.class, result) != null) {
                    result.data = 1;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 隐藏了号码的成员; 结果的 data 为服务端ID列表(List&lt;Long&gt;)
     */
    public static void getHiddenPids(final ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<List<Long>> result = new ResultCallback.CallbackResult<List<Long>>();
                PB_RstPidReq req = new PB_RstPidReq();
                req.pid = 0L;
                PB_RstGetHiddenRsp rsp = send(ROSTER_GET_HIDDEN, req, PB_RstGetHiddenRsp.class, result);
                if (rsp != null) {
                    // Copies the ids into a new list. A response without ids gives an empty list,
                    // not null.
                    result.data = rsp.pids == null ? new ArrayList<Long>() : new ArrayList<Long>(rsp.pids);
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 按各联系人的 hideAccount 设置是否隐藏号码
     */
    public static void updateHideAccount(final List<Contact> contacts, final ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
                PB_RstHideAccountReq req = new PB_RstHideAccountReq();
                // contacts must be non-null. pids and hides are index-aligned, so hides[i] applies
                // to pids[i].
                req.pids = new ArrayList<Long>();
                req.hides = new ArrayList<Integer>();
                for (Contact c : contacts) {
                    req.pids.add(c.serverId);
                    req.hides.add(c.hideAccount);
                }
                if (send(ROSTER_SET_HIDDEN, req, PB_RstResultRsp.class, result) != null) {
                    // data is the number of contacts sent, not a count the server returned.
                    result.data = contacts.size();
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 上传成员资料; control 标出的状态/性别一并修改。结果的 list 为一个 ContactResponse(新版本)
     */
    public static void updateContact(Contact contact, PB_PersonContral control, ResultCallback callback) {
        // A handover pid of 0 and a null autoAttendance leave those request fields out of the
        // update.
        updatePerson(contact, control, 0, null, callback);
    }

    /**
     * 本人申请离职(contact.workStatus 已置为 LEAVE), 不需交接
     */
    public static void updateWorkStatus(Contact contact, ResultCallback callback) {
        // Builds a PART control and sets status to true so the server applies the contact's
        // workStatus.
        PB_PersonContral control = new ContactProtocolBuilder().buildPersonControl(PersonScope.PART);
        control.status = true;
        updatePerson(contact, control, 0, null, callback);
    }

    /**
     * 设置成员的工作状态(离职), handoverPid 非 0 时把他的工作交给该成员
     */
    public static void updateWorkStatus(Contact contact, long handoverPid, PB_PersonContral control, ResultCallback callback) {
        // The caller supplies the control, so it decides which fields the server applies. A
        // handoverPid of 0 means no handover.
        updatePerson(contact, control, handoverPid, null, callback);
    }

    /**
     * 开关自动签到(按 contact.autoAttendanceStatus)
     */
    public static void updateAutoAttendance(Contact contact, ResultCallback callback) {
        // Passes the contact's autoAttendanceStatus as the request field, with a PART control
        // whose status flag is not set here.
        updatePerson(contact, new ContactProtocolBuilder().buildPersonControl(PersonScope.PART),
                0, contact.autoAttendanceStatus, callback);
    }

    /**
     * Every update runs on personWorker, one at a time in the order submitted. The person fields
     * are snapshotted on the calling thread. serverId and changeWorkStatusReason are read from
     * contact only when the task runs.
     */
    private static void updatePerson(final Contact contact, final PB_PersonContral control, final long handoverPid,
                                     final Integer autoAttendance, final ResultCallback callback) {
        // 资料在调用时取下，之后界面再改联系人(如紧急联系人连着存两项)不影响这次上传
        final PB_RstPerson person = toPerson(contact);
        personWorker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<ContactResponse> result = new ResultCallback.CallbackResult<ContactResponse>();
                PB_RstUpdatePersonReq req = new PB_RstUpdatePersonReq();
                req.person = person;
                req.control = control;
                req.handover_pid = handoverPid;
                req.auto_attendance = autoAttendance;
                req.reason = contact.changeWorkStatusReason;
                PB_RstUpdatePersonRsp rsp = send(ROSTER_UPDATE_PERSON, req, PB_RstUpdatePersonRsp.class, result);
                if (rsp != null) {
                    ContactResponse cr = new ContactResponse();
                    cr.serverId = contact.serverId;
                    // send returns null whenever the result code is present and not 0, so retCode
                    // here is always 0. A missing version becomes 0.
                    cr.version = rsp.version == null ? 0 : rsp.version;
                    cr.retCode = rsp.result == null ? 0 : rsp.result;
                    result.list = new ArrayList<ContactResponse>();
                    result.list.add(cr);
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 成员离职前是否要先移交工作; 结果的 data 为 PB_RstCheckTransferRsp(need_transfer 为 1 时要移交)
     */
    public void checkTransfer(final long pid, final ResultCallback callback) {
        // data is the whole response, or null when send failed. In that case isError and errorCode
        // are set.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<PB_RstCheckTransferRsp> result = new ResultCallback.CallbackResult<PB_RstCheckTransferRsp>();
                PB_RstPidReq req = new PB_RstPidReq();
                req.pid = pid;
                result.data = send(ROSTER_CHECK_TRANSFER, req, PB_RstCheckTransferRsp.class, result);
                callback.onResult(result);
            }
        });
    }

    /**
     * 在服务端搜索成员; 结果的 data 为 ContactSearchResponse
     */
    public static void searchContacts(final ContactSearchRequest request, final PB_PersonContral control,
                                      final SearchContactCallback callback) throws IOException {
        // keyword, maxId and limit are read when the call is made, before the task is queued.
        // excludedIds and control are passed by reference.
        final PB_RstSearchReq req = new PB_RstSearchReq();
        req.keyword = request.keyword;
        req.max_id = request.maxId;
        req.limit = request.limit;
        req.excluded_ids = request.excludedIds;
        req.control = control;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<ContactSearchResponse> result = new ResultCallback.CallbackResult<ContactSearchResponse>();
                // Search answers with the same response type as the batch fetch, so persons are
                // converted the same way.
                PB_RstGetPersonsRsp rsp = send(ROSTER_SEARCH, req, PB_RstGetPersonsRsp.class, result);
                if (rsp != null) {
                    ContactSearchResponse response = new ContactSearchResponse();
                    response.contacts = new ArrayList<Contact>();
                    if (rsp.persons != null) {
                        for (PB_RstPerson p : rsp.persons) {
                            response.contacts.add(toContact(p));
                        }
                    }
                    result.data = response;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 管理员添加成员(各帐号都未加入公司时才添加)。回调在主线程上, 结果的 data 为 contact 的帐号列表,
     * 每个帐号的 mAccountStatus 为服务端查到的(添加前的)状态
     */
    public static void addUser(final SimpleContact contact, final ResultCallback callback) {
        // Each account is trimmed before sending, and a null account is sent as an empty string.
        // The response statuses line up by index with the accounts sent.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final ResultCallback.CallbackResult<List<SimpleAccount>> result = new ResultCallback.CallbackResult<List<SimpleAccount>>();
                List<SimpleAccount> accounts = contact.getAccounts();
                PB_RstAddUserReq req = new PB_RstAddUserReq();
                req.name = contact.getName();
                req.accounts = new ArrayList<String>();
                for (SimpleAccount a : accounts) {
                    req.accounts.add(a.getAccount() == null ? "" : a.getAccount().trim());
                }
                PB_RstAddUserRsp rsp = send(ROSTER_ADD_USER, req, PB_RstAddUserRsp.class, result);
                if (rsp != null) {
                    // An account whose status is missing or out of range keeps its previous
                    // mAccountStatus.
                    for (int i = 0; i < accounts.size(); i++) {
                        PB_RstAccountStatus status = accountStatus(rsp, i);
                        if (status != null) {
                            accounts.get(i).setmAccountStatus(status);
                        }
                    }
                    result.data = accounts;
                }
                // Posted to the main thread in every case, failure included.
                postResult(callback, result);
            }
        });
    }

    /**
     * 查询帐号 account 的状态, 记到 accounts 中帐号(去掉首尾空白后)与它相同的各项上。
     * 回调在主线程上, 结果的 list 为 accounts
     */
    public static void checkAccountStatus(final String account, final List<SimpleAccount> accounts,
                                          final ResultCallback callback) {
        // account is sent as given but compared with the trimmed stored accounts. For example, a
        // stored " 138 " matches "138", while an account passed with spaces matches nothing.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final ResultCallback.CallbackResult<SimpleAccount> result = new ResultCallback.CallbackResult<SimpleAccount>();
                PB_RstAddUserReq req = new PB_RstAddUserReq();
                req.accounts = new ArrayList<String>();
                req.accounts.add(account);
                PB_RstAddUserRsp rsp = send(ROSTER_CHECK_ACCOUNT, req, PB_RstAddUserRsp.class, result);
                if (rsp != null) {
                    PB_RstAccountStatus status = accountStatus(rsp, 0);
                    for (SimpleAccount a : accounts) {
                        // With a null status, no account is changed, but list is still set.
                        if (status != null && a.getAccount() != null && a.getAccount().trim().equals(account)) {
                            a.setmAccountStatus(status);
                        }
                    }
                    result.list = accounts;
                }
                postResult(callback, result);
            }
        });
    }

    /**
     * 应答中第 index 个帐号的状态(statuses 为 PB_RstAccountStatus 的序号, 与请求的帐号一一对应); 没有时为 null
     */
    private static PB_RstAccountStatus accountStatus(PB_RstAddUserRsp rsp, int index) {
        // Maps the status at index to the enum by ordinal. For example, statuses [2] and index 0
        // give values()[2]. A missing list, an index past the end, a null value, or a value that
        // is negative or at least the enum length all give null.
        if (rsp.statuses == null || index >= rsp.statuses.size()) {
            return null;
        }
        Integer status = rsp.statuses.get(index);
        PB_RstAccountStatus[] all = PB_RstAccountStatus.values();
        return status == null || status < 0 || status >= all.length ? null : all[status];
    }

    /**
     * Creates a Handler on the main looper for each post, so the callback runs on the UI thread no
     * matter which worker thread called.
     */
    private static void postResult(final ResultCallback callback, final ResultCallback.CallbackResult<?> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * 对一个成员的操作: 只看结果码
     */
    private static void sendPid(final int action, final long pid, final ResultCallback callback) {
        // Sends only the pid and checks the result code. data is the pid on success and stays null
        // on failure.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Long> result = new ResultCallback.CallbackResult<Long>();
                PB_RstPidReq req = new PB_RstPidReq();
                req.pid = pid;
                if (send(action, req, PB_RstResultRsp.class, result) != null) {
                    result.data = pid;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 从服务端取组织架构; 结果的 data 为 OrganResult
     */
    public static void fetchOrgan(final ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<OrganResult> result = new ResultCallback.CallbackResult<OrganResult>();
                // Sends version 0.
                PB_RstGetOrganReq req = new PB_RstGetOrganReq();
                req.version = 0;
                PB_RstGetOrganRsp rsp = send(ROSTER_GET_ORGAN, req, PB_RstGetOrganRsp.class, result);
                if (rsp != null) {
                    OrganResult organ = new OrganResult();
                    if (rsp.depts != null) {
                        for (PB_RstDept d : rsp.depts) {
                            organ.groups.add(toGroup(d));
                        }
                    }
                    if (rsp.persons != null) {
                        for (PB_RstPerson p : rsp.persons) {
                            organ.contacts.add(toContact(p));
                            // deptIds is filled in step with contacts, so index i of each refers
                            // to the same person. A missing dept_id becomes 0L.
                            organ.deptIds.add(p.dept_id == null ? 0L : p.dept_id);
                        }
                    }
                    result.data = organ;
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 从服务端取群组(部门); 结果的 list 为取到的群组(服务端已删除的标为 IsDelete.YES), 成员ID在 memberIds 中
     */
    public static void fetchGroups(final Collection<Long> ids, final ResultCallback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Group> result = new ResultCallback.CallbackResult<Group>();
                PB_RstGetGroupsReq req = new PB_RstGetGroupsReq();
                // ids is copied when the task runs, and a null collection would make that copy
                // throw.
                req.ids = new ArrayList<Long>(ids);
                PB_RstGetGroupsRsp rsp = send(ROSTER_GET_GROUPS, req, PB_RstGetGroupsRsp.class, result);
                if (rsp != null) {
                    result.list = new ArrayList<Group>();
                    if (rsp.groups != null) {
                        for (PB_RstDept d : rsp.groups) {
                            result.list.add(toGroup(d));
                        }
                    }
                }
                callback.onResult(result);
            }
        });
    }

    /**
     * 组织架构: 部门, 以及每个联系人和他所在的部门(deptIds 与 contacts 一一对应)
     */
    public static class OrganResult {
        /**
         * The three lists are final and never null. They stay empty when the server sends no
         * departments or persons.
         */
        public final List<Group> groups = new ArrayList<Group>();
        public final List<Contact> contacts = new ArrayList<Contact>();
        public final List<Long> deptIds = new ArrayList<Long>();
    }

    /**
     * 在调用线程上按顺序提交部门的修改(新增、改名、排序、删除), 服务端全部检查通过才执行
     */
    public static void saveDepts(Collection<GroupSaveRequest> requests, ResultCallback callback) {
        // Runs on the calling thread. The requests become ops in the collection's iteration order.
        ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
        PB_RstSaveDeptsReq req = new PB_RstSaveDeptsReq();
        req.ops = new ArrayList<PB_RstDeptOp>();
        for (GroupSaveRequest r : requests) {
            PB_RstDeptOp op = new PB_RstDeptOp();
            op.operation = r.operation;
            op.dept = toDept(r.group);
            // toDept does not fill sub_ids, so the group's subGids are copied in here when
            // present.
            if (r.group.subGids != null) {
                op.dept.sub_ids = new ArrayList<Long>(r.group.subGids);
            }
            req.ops.add(op);
        }
        PB_RstResultRsp rsp = send(ROSTER_SAVE_DEPTS, req, PB_RstResultRsp.class, result);
        if (rsp != null) {
            // data is the number of ops sent.
            result.data = req.ops.size();
        }
        callback.onResult(result);
    }

    /**
     * 发出请求并解析应答; 出错时填好 result 的错误信息并返回 null
     */
    static <R extends Message> R send(int action, Message request, Class<R> rspClass,
                                              ResultCallback.CallbackResult<?> result) {
        // Each failure ends in null with isError set. A nonzero transport return gives that value
        // as errorCode. A parse or other exception gives -1. A nonzero result code in the response
        // gives that code.
        MoaResult moaResult = new MoaResult();
        int ret = NetworkSender.send(MODULE_ROSTER, action, request.toByteArray(), moaResult);
        if (ret != 0) {
            AppLogger.error(TAG, "action " + action + " failed: " + ret);
            result.isError = true;
            result.errorCode = ret;
            return null;
        }
        try {
            R rsp = new Wire().parseFrom(readAll(moaResult), rspClass);
            // A null result code, whether the field is absent or the type is not listed in
            // resultCode, counts as success.
            Integer code = resultCode(rsp);
            if (code != null && code != 0) {
                result.isError = true;
                result.errorCode = code;
                return null;
            }
            return rsp;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            result.isError = true;
            result.errorCode = -1;
            return null;
        }
    }

    /**
     * 应答中的结果码(0 为成功)
     */
    private static Integer resultCode(Message rsp) {
        // Any new response type must be added here. Otherwise resultCode returns null and send
        // treats every response of that type as a success.
        if (rsp instanceof PB_RstResultRsp) {
            return ((PB_RstResultRsp) rsp).result;
        } else if (rsp instanceof PB_RstGetPersonsRsp) {
            return ((PB_RstGetPersonsRsp) rsp).result;
        } else if (rsp instanceof PB_RstGetOrganRsp) {
            return ((PB_RstGetOrganRsp) rsp).result;
        } else if (rsp instanceof PB_RstGetGroupsRsp) {
            return ((PB_RstGetGroupsRsp) rsp).result;
        } else if (rsp instanceof PB_RstSaveGroupRsp) {
            return ((PB_RstSaveGroupRsp) rsp).result;
        } else if (rsp instanceof PB_RstGetHiddenRsp) {
            return ((PB_RstGetHiddenRsp) rsp).result;
        } else if (rsp instanceof PB_RstUpdatePersonRsp) {
            return ((PB_RstUpdatePersonRsp) rsp).result;
        } else if (rsp instanceof PB_RstCheckTransferRsp) {
            return ((PB_RstCheckTransferRsp) rsp).result;
        } else if (rsp instanceof PB_RstAddUserRsp) {
            return ((PB_RstAddUserRsp) rsp).result;
        }
        return null;
    }

    /**
     * A null stream gives an empty array, which parses to a message with no fields set. The rest
     * reads as many bytes as available reports, in one read call.
     */
    private static byte[] readAll(MoaResult moaResult) {
        if (moaResult.objectBytes == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[moaResult.objectBytes.available()];
        moaResult.objectBytes.read(bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Null numeric fields become 0. A null or unlisted pid_type becomes PERSONAL. sex 0 or null
     * gives null, 1 gives MALE and any other value gives FEMALE. Empty phone types become
     * "MOBILE", and every email is typed WORK. updatedTime is the local time of conversion.
     */
    static Contact toContact(PB_RstPerson p) {
        Contact c = new Contact();
        c.serverId = p.pid == null ? 0 : p.pid;
        c.did = p.did == null ? 0 : p.did;
        c.name = p.name;
        c.spell = p.spell;
        c.nameAcronym = p.name_acronym;
        c.thumbLabel = p.thumb_label;
        c.pidType = p.pid_type == PB_PidType.PID_ADMIN ? PidType.ADMIN
                : p.pid_type == PB_PidType.PID_PUBLIC ? PidType.PUBLIC
                : p.pid_type == PB_PidType.PID_SUBSCRIPTION ? PidType.SUBSCRIPTION : PidType.PERSONAL;
        // work_status: 0 未激活, 1 离职, 2 已激活
        c.workStatus = p.work_status == null ? WorkStatus.INIT
                : p.work_status == 1 ? WorkStatus.LEAVE : p.work_status == 2 ? WorkStatus.NORMAL : WorkStatus.INIT;
        c.department = p.department;
        c.post = p.post;
        c.employeeId = p.employee_id;
        c.jobNumber = p.job_number;
        c.sex = p.sex == null || p.sex == 0 ? null : (p.sex == 1 ? Sex.MALE : Sex.FEMALE);
        c.address = p.address;
        c.hideAccount = p.hide_account == null ? 0 : p.hide_account;
        c.version = p.version == null ? 0 : p.version;
        c.leaveTime = p.leave_time == null ? 0 : p.leave_time;
        c.isDelete = Boolean.TRUE.equals(p.deleted) ? IsDelete.YES : IsDelete.NO;
        c.updatedTime = System.currentTimeMillis();
        Contact.ContactBlob blob = new Contact.ContactBlob();
        blob.phoneTypeList = new ArrayList<PhoneType>();
        if (p.phones != null) {
            for (PB_RstPhone ph : p.phones) {
                blob.phoneTypeList.add(new PhoneType(TextUtils.isEmpty(ph.type) ? "MOBILE" : ph.type, ph.value));
            }
        }
        blob.emailTypeList = new ArrayList<EmailType>();
        if (p.emails != null) {
            for (String e : p.emails) {
                blob.emailTypeList.add(new EmailType(EmailType.EType.WORK, e));
            }
        }
        blob.contactExtendDataList = new ArrayList<Contact.ContactExtendData>();
        if (p.extend_data != null) {
            for (PB_RstPhone e : p.extend_data) {
                Contact.ContactExtendData d = new Contact.ContactExtendData();
                d.name = e.type;
                d.data = new String[] { e.value };
                blob.contactExtendDataList.add(d);
            }
        }
        c.contactBlob = blob;
        return c;
    }

    /**
     * work_status is 1 only for LEAVE and 0 for every other state, unlike toContact, where 2 reads
     * as NORMAL. A null sex sends 0. A list missing from the blob leaves its field unset, while an
     * empty list sends an empty field.
     */
    static PB_RstPerson toPerson(Contact c) {
        PB_RstPerson p = new PB_RstPerson();
        p.pid = c.serverId;
        p.did = c.did;
        p.name = c.name;
        p.thumb_label = c.thumbLabel;
        p.work_status = c.workStatus == WorkStatus.LEAVE ? 1 : 0;
        p.department = c.department;
        p.post = c.post;
        p.employee_id = c.employeeId;
        p.job_number = c.jobNumber;
        p.sex = c.sex == null ? 0 : (c.sex == Sex.MALE ? 1 : 2);
        p.address = c.address;
        p.hide_account = c.hideAccount;
        p.version = c.version;
        p.leave_time = c.leaveTime;
        if (c.contactBlob != null) {
            if (c.contactBlob.phoneTypeList != null) {
                p.phones = new ArrayList<PB_RstPhone>();
                for (PhoneType ph : c.contactBlob.phoneTypeList) {
                    PB_RstPhone rp = new PB_RstPhone();
                    rp.type = ph.type == null ? null : ph.type.name;
                    rp.value = ph.value;
                    p.phones.add(rp);
                }
            }
            if (c.contactBlob.emailTypeList != null) {
                p.emails = new ArrayList<String>();
                for (EmailType e : c.contactBlob.emailTypeList) {
                    p.emails.add(e.value);
                }
            }
            if (c.contactBlob.contactExtendDataList != null) {
                p.extend_data = new ArrayList<PB_RstPhone>();
                for (Contact.ContactExtendData d : c.contactBlob.contactExtendDataList) {
                    PB_RstPhone e = new PB_RstPhone();
                    e.type = d.name;
                    // Only the first element of data is sent, matching toContact, which wraps the
                    // value in a one-element array.
                    e.value = d.data == null || d.data.length == 0 ? null : d.data[0];
                    p.extend_data.add(e);
                }
            }
        }
        return p;
    }

    /**
     * type is sent as the enum ordinal, or null when unset. member_ids takes the group's list
     * object itself. sub_ids is left unset here.
     */
    static PB_RstDept toDept(Group g) {
        PB_RstDept d = new PB_RstDept();
        d.id = g.serverId;
        d.name = g.name;
        d.parent_id = g.pid;
        d.type = g.type == null ? null : g.type.ordinal();
        d.owner_id = g.groupOwnId;
        d.thumb_label = g.thumbLabel;
        d.version = g.version;
        d.member_ids = g.memberIds;
        return d;
    }

    /**
     * A null or out-of-range type ordinal falls back to ORGAN. Null id, parent, owner, version and
     * counts become 0. memberIds is a new list, and any sub_ids are added to the blob's gSIds.
     */
    static Group toGroup(PB_RstDept d) {
        Group g = new Group();
        g.serverId = d.id == null ? 0 : d.id;
        g.pid = d.parent_id == null ? 0 : d.parent_id;
        g.name = d.name;
        g.type = d.type == null || d.type < 0 || d.type >= GroupType.values().length
                ? GroupType.ORGAN : GroupType.values()[d.type];
        g.groupOwnId = d.owner_id == null ? 0 : d.owner_id;
        g.thumbLabel = d.thumb_label;
        g.relatedInfo = d.related_info;
        // 新消息提醒在用户关闭前一直开着
        g.reciverMsg = Boolean.FALSE.equals(d.push_enabled) ? ContactGroup.GroupNotifyType.NO_PUSH : ContactGroup.GroupNotifyType.PUSH;
        g.version = d.version == null ? 0 : d.version;
        g.isDelete = Boolean.TRUE.equals(d.deleted) ? IsDelete.YES : IsDelete.NO;
        g.updatedTime = System.currentTimeMillis();
        g.memberIds = d.member_ids == null ? new ArrayList<Long>() : new ArrayList<Long>(d.member_ids);
        g.memberCount = d.member_count == null ? 0 : d.member_count;
        g.subGroupCount = d.sub_count == null ? 0 : d.sub_count;
        g.groupBlob = new Group.GroupBlob();
        if (d.sub_ids != null) {
            g.groupBlob.gSIds.addAll(d.sub_ids);
        }
        return g;
    }
}
