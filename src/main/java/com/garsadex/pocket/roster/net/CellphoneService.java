/*
 * Runs the steps for changing the user's bound phone number, each as one PB_RstCellphoneReq that
 * carries only the fields that step needs. All four public calls go through send, which hands the
 * request to ContactNetService.send on the shared worker pool and calls the callback on that
 * worker thread. The steps keep no state between them, so the caller must pass the same number to
 * submitCellphone, resendCode and verifyCode.
 */
package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_RstCellphoneReq;
import com.garsadex.pocket.protobuf.PB_RstResultRsp;
import com.garsadex.pocket.utils.crypto.HashUtils;
import com.squareup.wire.ByteString;

import java.nio.charset.Charset;

/**
 * 更换本人绑定的手机号: 核对登录密码, 提交新号码(服务端发短信验证码), 核对验证码后改绑。
 * 请求在工作线程上发出, 回调也在工作线程上; 只看结果码
 */
public class CellphoneService {

    /** 核对登录密码 */
    public static final int ROSTER_VERIFY_PASSWORD = ActionCodes.build(ContactNetService.MODULE_ROSTER, 18);

    /** 提交新手机号, 服务端发出验证码 */
    public static final int ROSTER_SUBMIT_CELLPHONE = ActionCodes.build(ContactNetService.MODULE_ROSTER, 19);

    /** 核对验证码, 通过后改绑该号码 */
    public static final int ROSTER_VERIFY_CODE = ActionCodes.build(ContactNetService.MODULE_ROSTER, 20);

    /** 重发验证码 */
    public static final int ROSTER_RESEND_CODE = ActionCodes.build(ContactNetService.MODULE_ROSTER, 21);

    /**
     * The password is hashed with HashUtils over its UTF-8 bytes, and only the hash goes into the
     * request. A null password is hashed as the empty string.
     */
    public static void verifyPassword(String password, ResultCallback callback) {
        PB_RstCellphoneReq req = new PB_RstCellphoneReq();
        req.password = ByteString.of(HashUtils.hash((password == null ? "" : password).getBytes(Charset.forName("UTF-8"))));
        send(ROSTER_VERIFY_PASSWORD, req, callback);
    }

    public static void submitCellphone(String cellphone, ResultCallback callback) {
        PB_RstCellphoneReq req = new PB_RstCellphoneReq();
        req.cellphone = cellphone;
        send(ROSTER_SUBMIT_CELLPHONE, req, callback);
    }

    /**
     * The number is sent along with the code so the server can match the code to the number it was
     * sent to.
     */
    public static void verifyCode(String cellphone, String code, ResultCallback callback) {
        PB_RstCellphoneReq req = new PB_RstCellphoneReq();
        req.cellphone = cellphone;
        req.code = code;
        send(ROSTER_VERIFY_CODE, req, callback);
    }

    public static void resendCode(String cellphone, ResultCallback callback) {
        PB_RstCellphoneReq req = new PB_RstCellphoneReq();
        req.cellphone = cellphone;
        send(ROSTER_RESEND_CODE, req, callback);
    }

    /**
     * Runs on ContactNetService.worker, so the callback runs on a pool thread and must be
     * non-null. On success data is 0. On failure data stays null, and ContactNetService.send has
     * already set isError and errorCode.
     */
    private static void send(final int action, final PB_RstCellphoneReq req, final ResultCallback callback) {
        ContactNetService.worker.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
                // A non-null response means the transport succeeded and the response's result code
                // was 0 or absent.
                if (ContactNetService.send(action, req, PB_RstResultRsp.class, result) != null) {
                    result.data = 0;
                }
                callback.onResult(result);
            }
        });
    }
}
