/*
 * Sends company (domain) setting requests through ContactNetService.send, which decodes the reply
 * and records the outcome in the CallbackResult it is given; each method then passes that result
 * to the callback. syncDomainSet and both findDomain overloads block the calling thread, while
 * setDomain posts its work to ContactNetService.worker and calls back from there. The three action
 * codes are built from the roster module code with the numbers 30, 31 and 32.
 */
package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_DomainSet;
import com.garsadex.pocket.protobuf.PB_DomainSetContral;
import com.garsadex.pocket.protobuf.PB_DomainSetReq;
import com.garsadex.pocket.protobuf.PB_RstResultRsp;
import com.garsadex.pocket.protobuf.PB_SrvmapDomainFindReq;
import com.garsadex.pocket.protobuf.PB_SrvmapDomainFindRsp;
import com.garsadex.pocket.roster.vo.DomainSetting;

/**
 * 公司(域)设置的服务端请求
 */
public class DomainNetService {

    /** 同步公司设置(请求 PB_DomainSet 只带本地版本, 应答 PB_DomainSet) */
    public static final int DOMAIN_SYNC = ActionCodes.build(ContactNetService.MODULE_ROSTER, 30);

    /** 修改公司设置(PB_DomainSetReq/PB_RstResultRsp) */
    public static final int DOMAIN_SET = ActionCodes.build(ContactNetService.MODULE_ROSTER, 31);

    /** 查询公司信息(PB_SrvmapDomainFindReq/PB_SrvmapDomainFindRsp) */
    public static final int DOMAIN_FIND = ActionCodes.build(ContactNetService.MODULE_ROSTER, 32);

    /**
     * 在调用线程上同步。结果的 data 为新的设置; 服务端版本与本地相同时为 null
     */
    public void syncDomainSet(PB_DomainSet dsPB, ResultCallback callback) {
        ResultCallback.CallbackResult<DomainSetting> result = new ResultCallback.CallbackResult<DomainSetting>();
        PB_DomainSet req = new PB_DomainSet();
        // A missing local setting or version is sent as 0, so any server version other than 0
        // counts as a change.
        req.version = dsPB == null || dsPB.version == null ? 0L : dsPB.version;
        PB_DomainSet rsp = ContactNetService.send(DOMAIN_SYNC, req, PB_DomainSet.class, result);
        // A new DomainSetting is built only when the server version differs from the one sent; for
        // example local 5 and server 5 leave data null, while server 6 fills it.
        if (rsp != null && rsp.version != null && rsp.version != req.version.longValue()) {
            DomainSetting s = new DomainSetting();
            s.version = rsp.version;
            s.type = rsp.organization;
            // A missing hide flag falls back to VISIBLE, and a missing vip falls back to 0.
            s.hideContentNumber = rsp.hide_account == null ? DomainSetting.VISIBLE : rsp.hide_account;
            s.vip = rsp.vip == null ? 0 : rsp.vip;
            // personDataStatus stays unset when the server sends no status entries or an empty
            // list.
            if (rsp.person_data_status != null && !rsp.person_data_status.isEmpty()) {
                s.personDataStatus = new DomainSetting.PersonDataStatus();
                s.personDataStatus.details = rsp.person_data_status;
            }
            result.data = s;
        }
        // The callback runs even when no response was decoded, so callers must read the outcome
        // from result and not rely on data alone.
        callback.onResult(result);
    }

    /**
     * 在后台线程上修改 contral 选中的项, 完成后回调
     */
    public void setDomain(final PB_DomainSet dsPB, final PB_DomainSetContral contral, final ResultCallback callback) {
        ContactNetService.worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
                PB_DomainSetReq req = new PB_DomainSetReq();
                req.domain_set = dsPB;
                req.contral = contral;
                // The decoded reply is not kept; the outcome reaches the caller only through what
                // send wrote into result.
                ContactNetService.send(DOMAIN_SET, req, PB_RstResultRsp.class, result);
                callback.onResult(result);
            }
        });
    }

    /**
     * 在调用线程上查询本公司的信息。结果的 data 为应答 PB_SrvmapDomainFindRsp
     */
    public void findDomain(long spTime, ResultCallback callback) {
        findDomain(MoaApplication.getInstance().getCompanyId(), spTime, callback);
    }

    /**
     * 在调用线程上查询公司 did 的信息(did 为 0 时查本公司)。结果的 data 为应答 PB_SrvmapDomainFindRsp
     */
    public void findDomain(long did, long spTime, ResultCallback callback) {
        ResultCallback.CallbackResult<PB_SrvmapDomainFindRsp> result = new ResultCallback.CallbackResult<PB_SrvmapDomainFindRsp>();
        PB_SrvmapDomainFindReq req = new PB_SrvmapDomainFindReq();
        req.did = did;
        req.time = spTime;
        PB_SrvmapDomainFindRsp rsp = ContactNetService.send(DOMAIN_FIND, req, PB_SrvmapDomainFindRsp.class, result);
        if (rsp != null) {
            // A missing result code counts as success; a code of 3, say, sets isError and
            // errorCode to 3 and leaves data null.
            int code = rsp.result == null ? 0 : rsp.result;
            if (code != 0) {
                result.isError = true;
                result.errorCode = code;
            } else {
                result.data = rsp;
            }
        }
        callback.onResult(result);
    }
}
