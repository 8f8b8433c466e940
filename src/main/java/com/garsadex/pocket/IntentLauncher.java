/*
 * Builds and starts screen transitions for many features of the app. Each static helper creates an
 * Intent for a target activity class, or for the map screens a custom action, puts extras under
 * literal key strings, and starts it with startActivity, startActivityForResult or a Fragment's
 * startActivityForResult. Nested navigator classes group the helpers by feature. Many public
 * overloads only fill in default values and then delegate to one "Full" or "Form" method that
 * actually builds the intent. The key strings and value types are a contract with each target's
 * reader: if a key or a type changes on one side only, the value reads back as absent or as a
 * default. Most helpers keep no state, but startCustomChooser and startPersonChooser reset or seed
 * app-wide selection stores before launching, and playVideo may first fetch a remote url and
 * launch from its callback.
 */
package com.garsadex.pocket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.TransformChatActivity;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.common.pojo.RichAttachment;
import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.customer.activity.CustmFilterMassTextingActivity;
import com.garsadex.pocket.customer.activity.CustmMassTextingActivity;
import com.garsadex.pocket.customer.activity.CustmsSelectedActivity;
import com.garsadex.pocket.customer.activity.CustmsSelectedReViewActivity;
import com.garsadex.pocket.customer.activity.CustomerCopyToMeActivity;
import com.garsadex.pocket.customer.activity.CustomerCopyToMeSelectActivity;
import com.garsadex.pocket.customer.activity.CustomerFilterTypeActivity;
import com.garsadex.pocket.customer.activity.CustomerFilteredActivity;
import com.garsadex.pocket.customer.activity.CustomerInfoActivity;
import com.garsadex.pocket.customer.activity.CustomerListActivity;
import com.garsadex.pocket.customer.activity.CustomerListSelectActivity;
import com.garsadex.pocket.customer.activity.CustomerListWithNearbyActivity;
import com.garsadex.pocket.customer.activity.CustomerNewActivity;
import com.garsadex.pocket.customer.activity.CustomerRecordDetailActivity;
import com.garsadex.pocket.customer.activity.CustomerSearchWithNearbyActivity;
import com.garsadex.pocket.customer.activity.CustomerSelectTypeWithActionActivity;
import com.garsadex.pocket.customer.activity.CustomerUpdateActivity;
import com.garsadex.pocket.customer.activity.PhoneContactSelectActivity;
import com.garsadex.pocket.customer.activity.ShowFollowmenActivity;
import com.garsadex.pocket.customer.activity.SimilarCustomerActivity;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;
import com.garsadex.pocket.customer.net.SimilarCustomerResponse;
import com.garsadex.pocket.customer.net.SmsCustmCount;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerType;
import com.garsadex.pocket.customer.search.CustomerSearchType;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.file.path.FilePathResolver;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.legwork.activity.LegWrkCopyToActvity;
import com.garsadex.pocket.legwork.activity.LegWrkDetailActivity;
import com.garsadex.pocket.legwork.activity.LegWrkMainListActivity;
import com.garsadex.pocket.legwork.activity.LegWrkVisitListActivity;
import com.garsadex.pocket.legwork.activity.LegwrkLocationActivity;
import com.garsadex.pocket.legwork.activity.LegwrkPersonalActivity;
import com.garsadex.pocket.legwork.activity.LegwrkStatisticsActivity;
import com.garsadex.pocket.legwork.activity.NewLegworkActivity;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.pojo.LocationMode;
import com.garsadex.pocket.location.LocationInfo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.login.activity.BarCodeLoginActivity;
import com.garsadex.pocket.login.activity.VerifyActivity;
import com.garsadex.pocket.login.activity.WebConsoleActivity;
import com.garsadex.pocket.map.MapActivity;
import com.garsadex.pocket.mine.activity.QuichIntroduceSettingActivity;
import com.garsadex.pocket.mine.activity.UnModifyAdminActivity;
import com.garsadex.pocket.mine.activity.UnModifyHintActivity;
import com.garsadex.pocket.moment.activity.MomentBlacklistActivity;
import com.garsadex.pocket.moment.activity.MomentDetailActivity;
import com.garsadex.pocket.moment.activity.MomentLabelSettingActivity;
import com.garsadex.pocket.moment.activity.MomentManagementActivity;
import com.garsadex.pocket.moment.activity.MomentNewActivity;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.notepad.activity.CompressMultiplePhotoPicker;
import com.garsadex.pocket.notepad.activity.CompressMultiplePickerParams;
import com.garsadex.pocket.notepad.activity.NoteNewActivity;
import com.garsadex.pocket.notepad.activity.NoteViewDetailActivity;
import com.garsadex.pocket.notepad.activity.NotepadListActivity;
import com.garsadex.pocket.notepad.activity.PhotoPickerActivity;
import com.garsadex.pocket.notepad.activity.PhotoPickerMultipleSelectActivity;
import com.garsadex.pocket.notepad.activity.PhotoPickerSingleSelectActivity;
import com.garsadex.pocket.notify.activity.NotifyContentActivity;
import com.garsadex.pocket.notify.activity.NotifyNewAndEditActivity;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.activity.DeletePersionActivity;
import com.garsadex.pocket.roster.activity.ImageScaleActivity;
import com.garsadex.pocket.roster.activity.PersonDetailActivity;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.activity.chooser.config.ChooserConfig;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.salesopp.activity.MySalesOppListActivity;
import com.garsadex.pocket.salesopp.activity.OppEditActivity;
import com.garsadex.pocket.salesopp.activity.OppNewActivity;
import com.garsadex.pocket.salesopp.activity.SalesOppActivity;
import com.garsadex.pocket.salesopp.activity.SalesOppDetailActivity;
import com.garsadex.pocket.salesopp.activity.SalesOppRecordDetailActivity;
import com.garsadex.pocket.salesopp.activity.SalesTargetPriceActivity;
import com.garsadex.pocket.salesopp.activity.SimilarOppActivity;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.vo.SimilarOppVo;
import com.garsadex.pocket.login.activity.MessageDialog;
import com.garsadex.pocket.share.ShareJsonParser;
import com.garsadex.pocket.share.SinaWeiboShareActivity;
import com.garsadex.pocket.store.activity.AskforInvoiceActivity;
import com.garsadex.pocket.store.activity.CommonStoreDetailActivity;
import com.garsadex.pocket.store.activity.EnterpriseAccountActivity;
import com.garsadex.pocket.store.activity.ExpressDetailListActivity;
import com.garsadex.pocket.store.activity.MyCouponListActivity;
import com.garsadex.pocket.store.activity.MyCouponSelectListActivity;
import com.garsadex.pocket.store.activity.PersonalAccountActivity;
import com.garsadex.pocket.store.activity.ProductInUseListActivity;
import com.garsadex.pocket.store.activity.RecommendServiceActivity;
import com.garsadex.pocket.store.activity.SmsGroupSendsRecordActivity;
import com.garsadex.pocket.store.activity.StoreCatchImageActivity;
import com.garsadex.pocket.store.activity.StoreMainListActivity;
import com.garsadex.pocket.store.activity.order.OrderDetailsActivity;
import com.garsadex.pocket.store.activity.order.OrderListActivity;
import com.garsadex.pocket.store.activity.order.PaymentActivity;
import com.garsadex.pocket.store.activity.order.SubmitOrderActivity;
import com.garsadex.pocket.store.activity.setting.InvoiceOfStore;
import com.garsadex.pocket.store.activity.setting.InvoiceSettingActivity;
import com.garsadex.pocket.store.activity.setting.ProductStatusSettingActivity;
import com.garsadex.pocket.store.activity.setting.ScalePreviewActivity;
import com.garsadex.pocket.store.activity.setting.ScaleTranslucentActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreChooseIconActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreManageSettingActivity;
import com.garsadex.pocket.store.activity.setting.WebAppStoreNewOrEditActivity;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.store.entity.DomainInfo;
import com.garsadex.pocket.store.entity.InvoiceDetail;
import com.garsadex.pocket.store.entity.Order;
import com.garsadex.pocket.store.entity.OrderDetail;
import com.garsadex.pocket.store.entity.PersonInfo;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.store.entity.ProductType;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.vo.WebAppStoreItemVo;
import com.garsadex.pocket.subscribe.WordExplainActivity;
import com.garsadex.pocket.task.activity.MissionCreateActivity;
import com.garsadex.pocket.task.activity.MissionDetailsActivity;
import com.garsadex.pocket.task.activity.MissionEditActivity;
import com.garsadex.pocket.task.activity.MissionMainListActvity;
import com.garsadex.pocket.task.activity.MissionMineReleaseListActvity;
import com.garsadex.pocket.task.activity.MissionSettingActivity;
import com.garsadex.pocket.task.activity.MissionSubCreateActivity;
import com.garsadex.pocket.task.activity.MissionSubEditActivity;
import com.garsadex.pocket.task.activity.MissionSubEditDetailsActivity;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.vo.TaskVo;
import com.garsadex.pocket.common.ActivityHelper;
import com.garsadex.pocket.ui.common.AnnexListActivity;
import com.garsadex.pocket.ui.common.FileDetailActivity;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.ui.common.WebBrowserActivity;
import com.garsadex.pocket.uin.common.CommonUseHelpActivity;
import com.garsadex.pocket.uin.common.CreateReplyActivity;
import com.garsadex.pocket.uin.common.DirectMultipleSelectActivity;
import com.garsadex.pocket.uin.common.DirectSingleSelectActivity;
import com.garsadex.pocket.uin.common.GroupFilterChooseActivity;
import com.garsadex.pocket.uin.common.HintActivity;
import com.garsadex.pocket.uin.common.ListContactsActivity;
import com.garsadex.pocket.uin.common.ListContactsWithActionActivity;
import com.garsadex.pocket.uin.common.LoadSingleSelectActivity;
import com.garsadex.pocket.uin.common.MultipleSelectActivity;
import com.garsadex.pocket.uin.common.PossitiveActivity;
import com.garsadex.pocket.uin.common.RevisitMsgKnowMoreActivity;
import com.garsadex.pocket.uin.common.SingleSelectActivity;
import com.garsadex.pocket.uin.common.UnreadCommentListActivity;
import com.garsadex.pocket.uin.common.chooserrefact.GiveGroupsActivity;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceDetailActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceUnNormalActivity;
import com.garsadex.pocket.workattendance.activity.overtime.WorkAttendanceOverTimeDetailActivity;
import com.garsadex.pocket.workattendance.activity.report.PersonalReportActivity;
import com.garsadex.pocket.workattendance.data.WaUnNormalData;
import com.garsadex.pocket.workattendance.net.WaOrderRequest;
import com.garsadex.pocket.workattendance.pojo.WaPosition;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyBulkSmsActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyChangeBindPhoneActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyChangeNameActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyModifyDepartPosActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyStorePrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateOutattendResultApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateWorkattendResultApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.NewNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.activity.approval.WorkflowCCToMeApprovalActivity;
import com.garsadex.pocket.workflow.activity.approval.WorkflowWebApprovalActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.entity.QuestionItem;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.workreport.activity.CreateWorkReportActivity;
import com.garsadex.pocket.workreport.activity.DailyReportDepartSubmitStatActivity;
import com.garsadex.pocket.workreport.activity.DailyReportDepartUnsubmitStatActivity;
import com.garsadex.pocket.workreport.activity.DailyReportMonthlyStatActivity;
import com.garsadex.pocket.workreport.activity.DailyReportPerDayStatActivity;
import com.garsadex.pocket.workreport.activity.DailyReportPersonalMonthlyStatActivity;
import com.garsadex.pocket.workreport.activity.MonthlyReportDepartSubmitStatActivity;
import com.garsadex.pocket.workreport.activity.MonthlyReportDepartUnsubmitStatActivity;
import com.garsadex.pocket.workreport.activity.MonthlyReportPerMonthStatActivity;
import com.garsadex.pocket.workreport.activity.PersonalDailyReportListActivity;
import com.garsadex.pocket.workreport.activity.QueryReportCountActivity;
import com.garsadex.pocket.workreport.activity.WeeklyReportDepartSubmitActivity;
import com.garsadex.pocket.workreport.activity.WeeklyReportDepartUnsubmitStatActivity;
import com.garsadex.pocket.workreport.activity.WeeklyReportPerWeekStatActivity;
import com.garsadex.pocket.workreport.activity.WrkPeportLooksPeopleActivity;
import com.garsadex.pocket.workreport.activity.WrkReportCheckActivity;
import com.garsadex.pocket.workreport.activity.WrkReportDetailsActivity;
import com.garsadex.pocket.workreport.activity.WrkReportLegwrkActivity;
import com.garsadex.pocket.workreport.activity.WrkReportMainListActivity;
import com.garsadex.pocket.workreport.activity.WrkreportRecvedActivity;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so callers never need an instance. Helpers taking a plain Context call
 * context.startActivity without adding FLAG_ACTIVITY_NEW_TASK, so they expect an Activity context;
 * a non-Activity context makes the platform reject such a launch. Helpers taking an Activity and a
 * requestCode deliver their answer to that activity's onActivityResult with the same code.
 */
public class IntentLauncher {
    /**
     * The whole parameter holder goes in as one extra under "choose_param". Extras are marshalled
     * when the activity is started, so the chooser works on its own copy, and changes made to
     * paramHolder after this call do not reach a chooser that is already open.
     */
    public static void startChooser(Context context, ChooserParamHolder paramHolder) {
        Intent intent = new Intent(context, CommonChooseActivity.class);
        intent.putExtra("choose_param", paramHolder);
        context.startActivity(intent);
    }

    /**
     * Same as startChooser, plus the enlarge flag under "animType". startCustomChooser reaches the
     * chooser through this method, passing config.animateScale as that flag.
     */
    public static void startChooserWithAnim(Context context, ChooserParamHolder paramHolder, boolean enlarge) {
        Intent intent = new Intent(context, CommonChooseActivity.class);
        intent.putExtra("choose_param", paramHolder);
        intent.putExtra("animType", enlarge);
        context.startActivity(intent);
    }

    /**
     * A null context opens nothing. A serverId of zero or below opens the deleted-person screen
     * with no extras instead of the detail screen. For example, serverId 0 goes to
     * DeletePersionActivity, while 1024 opens PersonDetailActivity with "contactId" set to 1024.
     */
    public static void startPersonDetail(Context context, long serverId) {
        if (context != null) {
            if (serverId <= 0L) {
                context.startActivity(new Intent(context, DeletePersionActivity.class));
                return;
            }
            Intent intent = new Intent(context, PersonDetailActivity.class);
            intent.putExtra("contactId", serverId);
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same null and non-positive rules as startPersonDetail. The hide flag is sent under
     * "hide_take_im" only when the real detail screen opens; the deleted-person screen never
     * receives it.
     */
    public static void startPersonDetailHideIm(Context context, long serverId, boolean hide) {
        if (context != null) {
            if (serverId <= 0L) {
                context.startActivity(new Intent(context, DeletePersionActivity.class));
                return;
            }
            Intent intent = new Intent(context, PersonDetailActivity.class);
            intent.putExtra("contactId", serverId);
            intent.putExtra("hide_take_im", hide);
            context.startActivity(intent);
        }
    }

    /**
     * For a serverId of zero or below, the deleted-person screen is started with plain
     * startActivity, not startActivityForResult. No result ever arrives for requestCode in that
     * case, so the caller's onActivityResult must not depend on one.
     */
    public static void startPersonDetailForResult(Activity activity, long serverId, int requestCode) {
        if (activity != null) {
            if (serverId <= 0L) {
                activity.startActivity(new Intent(activity, DeletePersionActivity.class));
                return;
            }
            Intent intent = new Intent(activity, PersonDetailActivity.class);
            intent.putExtra("contactId", serverId);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Reads the current contact's pidType from the application singleton, so a current contact
     * must exist or the field access throws. PidType.ADMIN gets the admin variant of the title,
     * and every other value, null included, gets the general one. The text is resolved with
     * getString before the launch, so the target receives finished text.
     */
    public static void startQuickIntroduce(Activity activity) {
        PidType type = MoaApplication.getInstance().getCurrentContact().pidType;
        Intent intent = new Intent(activity, QuichIntroduceSettingActivity.class);
        if (PidType.ADMIN == type) {
            intent.putExtra("quick_title", activity.getString(R.string.quick_introduction_all_app_admin_title));
        } else {
            intent.putExtra("quick_title", activity.getString(R.string.quick_introduction_all_app));
        }
        activity.startActivity(intent);
    }

    /**
     * annexVos is cast to ArrayList for putParcelableArrayListExtra, so it must be an ArrayList or
     * null; any other List type throws ClassCastException before anything starts. Each element
     * must be Parcelable, and the edited list or choice comes back under requestCode.
     */
    public static void startAnnexList(Activity activity, int requestCode, List<RichAttachment> annexVos) {
        Intent intent = new Intent(activity, AnnexListActivity.class);
        intent.putParcelableArrayListExtra("'data", (ArrayList<? extends Parcelable>) annexVos);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void playVideo(Activity activity, String fileName) {
        // The file name is turned into a local path first, and File.exists alone picks the route.
        // Any file present at that path is handed to the player as is, with no remote lookup.
        String path = new FilePathResolver().getLocalPath(fileName);
        final File file = new File(path);

        if (file.exists()) {
            try {
                // With no app able to play video, startActivity throws ActivityNotFoundException.
                // The catch below turns that into the dialog instead of a crash.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "video/*");
                // beginShare runs before startActivity so that it is already in effect when the
                // external player takes over. If the launch throws, the catch calls endShare to
                // pair with it.
                MoaApplication.getInstance().beginShare();
                activity.startActivity(intent);
            } catch (Exception e) {
                MoaApplication.getInstance().endShare();
                MessageDialog dlg = new MessageDialog(activity);
                dlg.setMessage(activity.getResources().getString(R.string.unable_play_video));
                dlg.show();
                AppLogger.log("IntentManager", Log.getStackTraceString(e));
            }
        } else {
            // no local copy: ask for the remote play url
            FileService.getFileUrl(fileName, new DefaultCallback() {
                @Override
                public <T> void onResult(CallbackResult<T> result) {
                    // The callback can arrive after the user has left the screen. A null or
                    // finishing activity therefore gets neither a player nor a dialog, because
                    // showing a dialog on a finishing activity can fail with a window token error.
                    if (activity != null && !activity.isFinishing()) {
                        if (!result.isError) {
                            // result.data is cast to String. A null url reaches Uri.parse inside
                            // the try below, throws there, and ends in the same dialog as a
                            // missing player.
                            final String playUrl = (String) result.data;
                            // runOnUiThread puts the launch and any dialog on the main thread,
                            // whichever thread delivered the callback. Both UI calls below need
                            // that thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Uri uri = Uri.parse(playUrl);
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                        intent.setDataAndType(uri, "video/*");
                                        MoaApplication.getInstance().beginShare();
                                        activity.startActivity(intent);
                                    } catch (Exception e) {
                                        MoaApplication.getInstance().endShare();
                                        MessageDialog dlg = new MessageDialog(activity);
                                        dlg.setMessage(activity.getResources().getString(R.string.unable_play_video));
                                        dlg.show();
                                        AppLogger.log("IntentManager", Log.getStackTraceString(e));
                                    }
                                }
                            });
                        } else {
                            // When the url lookup fails only the dialog is shown. beginShare was
                            // never called on this path, so there is nothing to end.
                            AppLogger.log("IntentManager", "get url failed");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageDialog dlg = new MessageDialog(activity);
                                    dlg.setMessage(activity.getResources().getString(R.string.unable_play_video));
                                    dlg.show();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Work report screens: the main list, creation, details, the check and legwork views, and the
     * statistics family split into daily, weekly and monthly variants. The report type travels as
     * an enum extra in some methods and as String.valueOf text in others, and each target reads it
     * in the form its method sends.
     */
    public static class WorkReportNavigator {
        /**
         * The refresh flag goes under "key_refresh" as a plain boolean.
         */
        public static void openWorkReportMainList(Context context, boolean refresh) {
            Intent intent = new Intent(context, WrkReportMainListActivity.class);
            intent.putExtra("key_refresh", refresh);
            context.startActivity(intent);
        }

        /**
         * The report type is put as an enum, which is Serializable, so the create screen receives
         * the same constant and not its text.
         */
        public static void openCreateWorkReport(Context context, WrkReport.ReportType at) {
            Intent intent = new Intent(context, CreateWorkReportActivity.class);
            intent.putExtra("extra_work_report_type", at);
            context.startActivity(intent);
        }

        /**
         * Sends the full report object together with the clicked sid, a tab index under
         * "extra_wrkreport_id" and the keyboard flag. The details screen answers under
         * requestCode, for example after a change the caller's list should show.
         */
        public static void openWorkReportDetailsForResult(Activity activity, WrkReportVo wrkReportVo, long clickSid, int tabIndex, boolean showKeyboard, int requestCode) {
            Intent i = new Intent(activity, WrkReportDetailsActivity.class);
            i.putExtra("extra_wrkreport_vo", wrkReportVo);
            i.putExtra("extra_wrkreport_sid", clickSid);
            i.putExtra("extra_wrkreport_id", tabIndex);
            i.putExtra("extra_show_keyboard", showKeyboard);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * Lighter variant for when only the sid is known. No report object is sent, so the details
         * screen starts from the sid alone, and no result is returned.
         */
        public static void openWorkReportDetails(Activity activity, long sid, boolean showKeyboard) {
            Intent i = new Intent(activity, WrkReportDetailsActivity.class);
            i.putExtra("extra_wrkreport_sid", sid);
            i.putExtra("extra_show_keyboard", showKeyboard);
            activity.startActivity(i);
        }

        /**
         * The launch is logged with its date before starting. The type is sent as text from
         * String.valueOf, which gives the enum's toString text, or "null" for a null type, so the
         * check screen must parse that text back.
         */
        public static void openWorkReportCheck(Context act, long wrkReportDate, WrkReport.ReportType from) {
            AppLogger.log("IntentManager", "intentToWrkReportCheck wrkReportDate:" + wrkReportDate);

            Intent intent = new Intent(act, WrkReportCheckActivity.class);
            intent.putExtra("key_date", wrkReportDate);
            intent.putExtra("key_workreport", String.valueOf(from));
            act.startActivity(intent);
        }

        /**
         * A null context opens nothing. As in openWorkReportCheck, the type is sent as
         * String.valueOf text, here under "report_type", together with the report sid and date.
         */
        public static void openWorkReportLegwork(Context act, long serverId, long date, WrkReport.ReportType type) {
            if (act != null) {
                Intent intent = new Intent(act, WrkReportLegwrkActivity.class);
                intent.putExtra("sid", serverId);
                intent.putExtra("report_date", date);
                intent.putExtra("report_type", String.valueOf(type));
                act.startActivity(intent);
            }
        }

        /**
         * The monthly view of daily reports takes only a start time. The per-day, per-week and
         * per-month views below also send an end time under "extra_end_time".
         */
        public static void openDailyMonthlyStat(Activity activity, long time) {
            Intent i = new Intent(activity, DailyReportMonthlyStatActivity.class);
            i.putExtra("extra_start_time", time);
            activity.startActivity(i);
        }

        /**
         * Start and end times are sent as the caller's long values. No range check happens here,
         * so an end before the start reaches the screen unchanged.
         */
        public static void openDailyPerDayStat(Activity activity, long time, long endTime) {
            Intent i = new Intent(activity, DailyReportPerDayStatActivity.class);
            i.putExtra("extra_start_time", time);
            i.putExtra("extra_end_time", endTime);
            activity.startActivity(i);
        }

        public static void openWeeklyPerWeekStat(Activity activity, long time, long endTime) {
            Intent i = new Intent(activity, WeeklyReportPerWeekStatActivity.class);
            i.putExtra("extra_start_time", time);
            i.putExtra("extra_end_time", endTime);
            activity.startActivity(i);
        }

        public static void openMonthlyPerMonthStat(Activity activity, long time, long endTime) {
            Intent i = new Intent(activity, MonthlyReportPerMonthStatActivity.class);
            i.putExtra("extra_start_time", time);
            i.putExtra("extra_end_time", endTime);
            activity.startActivity(i);
        }

        /**
         * Sends the contact as a whole object and the submit days as an ArrayList of Long.
         * openDailyPersonalMonthlyBySid opens the same screen with only the contact's sid, for the
         * screen to look up itself.
         */
        public static void openDailyPersonalMonthly(Activity activity, long time, Contact contact, ArrayList<Long> daysInMonth) {
            Intent intent = new Intent(activity, DailyReportPersonalMonthlyStatActivity.class);
            intent.putExtra("extra_first_day_of_month", time);
            intent.putExtra("extra_contact", contact);
            intent.putExtra("extra_day_of_submit", daysInMonth);
            activity.startActivity(intent);
        }

        /**
         * Sends the sid under "extra_contact_sid" and no "extra_contact", so the screen has to
         * resolve the person from the sid.
         */
        public static void openDailyPersonalMonthlyBySid(Activity activity, long date, long contactSid) {
            Intent intent = new Intent(activity, DailyReportPersonalMonthlyStatActivity.class);
            intent.putExtra("extra_first_day_of_month", date);
            intent.putExtra("extra_contact_sid", contactSid);
            activity.startActivity(intent);
        }

        /**
         * Picks one of six statistics screens from the report type and the submit state, then
         * sends either department or person extras, depending on isDepart. The start time and the
         * isDepart flag are sent in both cases.
         */
        public static void openDepartStat(Activity activity, Long contactSid, String contactName,
                                          List<Long> contactSids, String contactNames, boolean isDepart, long time,
                                          WrkReport.ReportType type, int stateAboutSubmit) {
            Class<?> cl = null;
            // Only DAILY and WEEKLY are tested, so every other type, null included, falls through
            // to the monthly screens. stateAboutSubmit 0 selects the submitted view and any other
            // value the unsubmitted one. For example, WEEKLY with 1 opens
            // WeeklyReportDepartUnsubmitStatActivity, and null with 0 opens
            // MonthlyReportDepartSubmitStatActivity.
            if (type == WrkReport.ReportType.DAILY) {
                cl = (stateAboutSubmit == 0) ?
                        DailyReportDepartSubmitStatActivity.class : DailyReportDepartUnsubmitStatActivity.class;
            } else if (type == WrkReport.ReportType.WEEKLY) {
                cl = stateAboutSubmit == 0 ?
                        WeeklyReportDepartSubmitActivity.class : WeeklyReportDepartUnsubmitStatActivity.class;
            } else {
                cl = (stateAboutSubmit == 0) ?
                        MonthlyReportDepartSubmitStatActivity.class : MonthlyReportDepartUnsubmitStatActivity.class;
            }
            Intent intent = new Intent(activity, cl);
            intent.putExtra("extra_start_time", time);
            intent.putExtra("extra_by_depart", isDepart);
            // In person mode the sids are copied into a new ArrayList, because putExtra accepts an
            // ArrayList (which is Serializable) but not a plain List. A null list becomes an empty
            // list, so the target always receives a list there; the names go as one joined string.
            if (!isDepart) {
                ArrayList<Long> sids = new ArrayList<Long>();
                sids = (contactSids != null) ? new ArrayList<>(contactSids) : sids;
                intent.putExtra("extra_contact_sids", sids);
                intent.putExtra("extra_contact_names", contactNames);
            } else {
                // contactSid is a boxed Long, so the Serializable overload of putExtra is chosen.
                // A null is stored as null instead of throwing during unboxing.
                intent.putExtra("extra_deaprt_sid", contactSid);
                intent.putExtra("extra_depart_name", contactName);
            }
            activity.startActivity(intent);
        }

        /**
         * Sends the person's sid, display name and reference date for the list of that person's
         * daily reports.
         */
        public static void openPersonalDailyList(Activity activity, long personSid, String name, long date) {
            Intent intent = new Intent(activity, PersonalDailyReportListActivity.class);
            intent.putExtra("extra_pid", personSid);
            intent.putExtra("extra_person_name", name);
            intent.putExtra("extra_time", date);
            activity.startActivity(intent);
        }

        /**
         * Goes through startWithSourceInfo, which adds "from_pkg" and "from_activity" before
         * starting, so this screen also receives where it was opened from.
         */
        public static void openWrkReportRecved(Activity activity, long pid) {
            Intent intent = new Intent(activity, WrkreportRecvedActivity.class);
            intent.putExtra("extra_pid", pid);
            IntentLauncher.startWithSourceInfo(activity, intent);
        }
    }

    /**
     * Reply screens for any module. The module travels as the enum's name() string under
     * "extra_module", so renaming a ReplyType constant changes what the screens receive.
     */
    public static class ReplyNavigator {
        /**
         * type must not be null, because name() is called on it directly. openCreateReply, by
         * contrast, sends null for a null type.
         */
        public static void openUnreadComments(Activity activity, Reply.ReplyType type) {
            Intent i = new Intent(activity, UnreadCommentListActivity.class);
            i.putExtra("extra_module", type.name());
            activity.startActivity(i);
        }

        /**
         * Opens the reply editor for one subject, identified by subSid and subUid, with an
         * optional contact to reply to, a list of extra sids to notify and a hint text. The
         * created reply is reported back under requestCode.
         */
        public static void openCreateReply(Activity activity, Reply.ReplyType moduleType, long subSid, long subUid,
                                           Contact replyTo, ArrayList<Long> notifyWhom, String hint, int requestCode) {
            Intent intent = new Intent(activity, CreateReplyActivity.class);
            intent.putExtra("extra_module", moduleType != null ? moduleType.name() : null);
            intent.putExtra("extra_subSid", subSid);
            intent.putExtra("extra_subUid", subUid);
            intent.putExtra("extra_replyTo", replyTo);
            intent.putExtra("extra_notify_whom", notifyWhom);
            intent.putExtra("extra_hint", hint);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Legwork screens: the lists, the per-person and statistics views, creation, editing, draft
     * resume, sign-out, and details. Creation, editing, drafts and sign-out all open
     * NewLegworkActivity and differ only in their extras.
     */
    public static class LegworkNavigator {
        public static void openLegworkMainList(Activity activity) {
            activity.startActivity(new Intent(activity, LegWrkMainListActivity.class));
        }

        public static void openLegworkVisitList(Activity activity, long titleValue) {
            Intent intent = new Intent(activity, LegWrkVisitListActivity.class);
            intent.putExtra("title_str", titleValue);
            activity.startActivity(intent);
        }

        /**
         * Sends the person's sid and name, the day, and whether statistics may be shown under
         * "key_statics".
         */
        public static void openLegworkPersonal(Activity activity, long dayTime, String personName, long personId, boolean canStat) {
            Intent intent = new Intent(activity, LegwrkPersonalActivity.class);
            intent.putExtra("contact_sid", personId);
            intent.putExtra("contact_name", personName);
            intent.putExtra("key_day_time", dayTime);
            intent.putExtra("key_statics", canStat);
            activity.startActivity(intent);
        }

        /**
         * The statistics type is an int code: 2 when isVisit is true and 1 otherwise, so the
         * screen reads a number, not a boolean.
         */
        public static void openLegworkStatistics(Context context, long date, boolean isVisit) {
            Intent intent = new Intent(context, LegwrkStatisticsActivity.class);
            intent.putExtra("date", date);
            intent.putExtra("type", isVisit ? 2 : 1);
            context.startActivity(intent);
        }

        /**
         * Opened from a chat card. The parsed data supplies the date, the department name and sid
         * and the person sid, and "is_from_chat" is set. The type code is 2 only when data.type
         * equals "customervisitsDayStatistics" exactly; any other text, or null, gives 1. A null
         * data throws before anything starts.
         */
        public static void openLegworkStatisticsFromChat(Context context, ImJsonParser.ImStatistics data) {
            Intent intent = new Intent(context, LegwrkStatisticsActivity.class);
            intent.putExtra("date", data.date);
            intent.putExtra("depart_name", data.departmentName);
            intent.putExtra("depart_sid", data.departmentSid);
            intent.putExtra("person_sid", data.personSid);
            intent.putExtra("is_from_chat", true);
            intent.putExtra("type", "customervisitsDayStatistics".equals(data.type) ? 2 : 1);
            context.startActivity(intent);
        }

        /**
         * New legwork with the enter animation on. openLegworkLocation opens the same screen with
         * "extra_anim" false.
         */
        public static void openNewLegwork(Activity activity) {
            Intent intent = new Intent(activity, NewLegworkActivity.class);
            intent.putExtra("extra_anim", true);
            activity.startActivity(intent);
        }

        /**
         * Chooses between the creation screen and the location screen by whether a location time
         * is known. A null mode or a locationTime of 0 opens NewLegworkActivity; any other value
         * opens LegwrkLocationActivity. For example, a locationTime of 0 with customerSid 55 opens
         * creation with "key_customer" set to 55.
         */
        public static void openLegworkLocation(Activity activity, LocationMode mode, long customerSid) {
            if (mode == null || mode.locationTime == 0) {
                Intent intent = new Intent(activity, NewLegworkActivity.class);
                // A customer sid of zero or below is left out, so the screen starts with no
                // customer preselected. The two targets read the sid under different keys,
                // "key_customer" and "extra_customer_sid_selected".
                if (customerSid > 0) {
                    intent.putExtra("key_customer", customerSid);
                }
                intent.putExtra("extra_anim", false);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, LegwrkLocationActivity.class);
                if (customerSid > 0) {
                    intent.putExtra("extra_customer_sid_selected", customerSid);
                }
                intent.putExtra(LegwrkLocationActivity.extraAnimate, false);
                activity.startActivity(intent);
            }
        }

        /**
         * Shortcut for openEditLegworkFull, with fromIm false and the enter animation on.
         */
        public static void openEditLegwork(Activity activity, long legworkSid, int requestCode) {
            openEditLegworkFull(activity, legworkSid, false, true, requestCode);
        }

        /**
         * Reuses the creation screen in edit mode: "extra_edit_state" is true and the legwork sid
         * to load goes under "extra_legwrk_sid_to_edit". fromIm is sent under
         * "extra_from_communication", and the edit result comes back under requestCode.
         */
        public static void openEditLegworkFull(Activity activity, long legworkSid, boolean fromIm,
                                               boolean hasAnimation, int requestCode) {
            Intent intent = new Intent(activity, NewLegworkActivity.class);
            intent.putExtra("extra_edit_state", true);
            intent.putExtra("extra_legwrk_sid_to_edit", legworkSid);
            intent.putExtra("extra_anim", hasAnimation);
            intent.putExtra("extra_from_communication", fromIm);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Resumes a saved draft by its int id, with positionType under "extra_location_times" and
         * the enter animation on. The result comes back under requestCode.
         */
        public static void openLegworkDraft(Activity activity, int draftId, int positionType, int requestCode) {
            Intent intent = new Intent(activity, NewLegworkActivity.class);
            intent.putExtra("extra_legwork_draft_id", draftId);
            intent.putExtra("extra_location_times", positionType);
            intent.putExtra("extra_anim", true);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Sign-out reuses the draft id and adds "extra_legwork_signout" true and the customer id.
         * Unlike openLegworkDraft, no "extra_anim" is sent, so the screen reads its own default
         * for it.
         */
        public static void openLegworkSignout(Activity activity, int draftId, long customerId, int positionType, int requestCode) {
            Intent intent = new Intent(activity, NewLegworkActivity.class);
            intent.putExtra("extra_legwork_draft_id", draftId);
            intent.putExtra("extra_legwork_signout", true);
            intent.putExtra("key_customer", customerId);
            intent.putExtra("extra_location_times", positionType);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * A uid of 0 leaves "pid" out, so the detail screen gets no uid rather than a zero one;
         * any other uid is sent under "pid".
         */
        public static void openLegworkDetail(Activity activity, long serverId, long uid) {
            Intent i = new Intent(activity, LegWrkDetailActivity.class);
            i.putExtra("serverid", serverId);
            if (uid != 0) {
                i.putExtra("pid", uid);
            }
            activity.startActivity(i);
        }
    }

    /**
     * Customer screens: permission-gated entry points, the nearby and select lists, creation and
     * update, duplicate checks, filtering, and the mass texting flow. Several methods send a Class
     * object under "extra_activity_return_to". Class is Serializable, so the target receives the
     * class object itself, naming the screen to go back to.
     */
    public static class CustomerNavigator {
        /**
         * 放弃群发: 回到客户列表, 关掉群发流程中的各页
         */
        public static void exitTexting(Activity activity) {
            // FLAG_ACTIVITY_CLEAR_TOP together with FLAG_ACTIVITY_SINGLE_TOP: if a
            // CustomerListActivity is already in the task, every activity above it is finished and
            // that instance gets this intent through onNewIntent instead of being recreated.
            // Otherwise a new list is started on top.
            Intent i = new Intent(activity, CustomerListActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }

        /**
         * The search screen always opens in choose mode, with "key_is_choose" true, and receives
         * the sender class to return to. A null search type leaves "key_search_type" out;
         * otherwise its toString text is sent.
         */
        public static void openCustomerSearchNearby(Activity activity, CustomerSearchType type, Class<?> snderActivity) {
            Intent intent = new Intent(activity, CustomerSearchWithNearbyActivity.class);
            intent.putExtra("extra_activity_return_to", snderActivity);
            if (type != null) {
                intent.putExtra("key_search_type", type.toString());
            }
            intent.putExtra("key_is_choose", true);
            activity.startActivity(intent);
        }

        /**
         * The followers go as a Parcelable list. The callback and the id travel inside the intent,
         * so the screen works with marshalled copies, and any state the callback object changes
         * there does not reach the caller's instance.
         */
        public static void openFollowmen(Activity activity, String title, ArrayList<Contact> contacts, ShowFollowmenActivity.FollowmenCallback callback, Serializable id) {
            Intent intent = new Intent(activity, ShowFollowmenActivity.class);
            intent.putExtra("extra_title", title);
            intent.putParcelableArrayListExtra("extra_followers", contacts);
            intent.putExtra("extra_action", callback);
            intent.putExtra("extra_id", id);
            activity.startActivity(intent);
        }

        /**
         * A null context opens nothing. The message goes under "msg_extra" and extraText under
         * "title_extra".
         */
        public static void openUnModifyAdmin(Context context, String msg, String extraText) {
            if (context != null) {
                Intent intent = new Intent(context, UnModifyAdminActivity.class);
                intent.putExtra("msg_extra", msg);
                intent.putExtra("title_extra", extraText);
                context.startActivity(intent);
            }
        }

        /**
         * permission picks the route: 0 shows the no-permission hint, 1 and 2 go straight to a
         * list, and any other value opens nothing. The hint screen receives contact_action 9 when
         * called from a SalesOppActivity and 4 from anywhere else, plus the map position when one
         * is given.
         */
        public static void openCustomerPermissionHint(Activity activity, int permission, Contact contact, MapPosition location) {
            switch (permission) {
                case 0:
                    // intent is declared under case 0, but a switch body is one scope. Cases 1 and
                    // 2 therefore reuse the name by assigning it, and every path assigns it before
                    // it is used.
                    Intent intent = new Intent(activity, UnModifyHintActivity.class);
                    if (activity instanceof SalesOppActivity) {
                        intent.putExtra("key_title", activity.getString(R.string.sales_could_permission));
                        // key_content_id is a string resource id, not text, so the hint screen
                        // resolves it itself. key_title and key_btn are already resolved with
                        // getString.
                        intent.putExtra("key_content_id", R.string.sales_not_permission_hit);
                        intent.putExtra("key_btn", activity.getString(R.string.apply_no_leg_wrk_look_record_permission2));
                        intent.putExtra("contact_action", 9);
                    } else {
                        intent.putExtra("key_title", activity.getString(R.string.apply_no_customer_look_record_title));
                        intent.putExtra("key_content_id", R.string.apply_no_customer_look_record_hint);
                        intent.putExtra("key_btn", activity.getString(R.string.apply_no_leg_wrk_look_record_permission2));
                        intent.putExtra("contact_action", 4);
                    }
                    if (location != null) {
                        intent.putExtra("extra_map_position", location);
                    }
                    activity.startActivity(intent);
                    break;
                case 1:
                case 2:
                    // The instanceof tests run in order. A CustomerListSelectActivity caller goes
                    // to the copy-to-me select list, and among those a
                    // CustomerListWithNearbyActivity caller gets NewLegworkActivity as the screen
                    // to return to, while any other gets OppNewActivity, both as simple class
                    // names. Callers that are not select lists go to MySalesOppListActivity from
                    // SalesOppActivity and to CustomerCopyToMeActivity otherwise.
                    if (activity instanceof CustomerListSelectActivity) {
                        intent = new Intent(activity, CustomerCopyToMeSelectActivity.class);
                        if (activity instanceof CustomerListWithNearbyActivity) {
                            intent.putExtra("extra_activity_to_return_to", NewLegworkActivity.class.getSimpleName());
                        } else {
                            // 表示是从 新建销售机会进入的
                            intent.putExtra("extra_activity_to_return_to", OppNewActivity.class.getSimpleName());
                        }

                        // Only the select route forwards the map position; the two plain list
                        // routes send no extras at all.
                        if (location != null) {
                            intent.putExtra("extra_map_position", location);
                        }
                    } else {
                        if (activity instanceof SalesOppActivity) {
                            intent = new Intent(activity, MySalesOppListActivity.class);
                        } else {
                            intent = new Intent(activity, CustomerCopyToMeActivity.class);
                        }
                    }
                    activity.startActivity(intent);
                    break;
            }
        }

        /**
         * Same permission scheme for copying legwork records: 0 shows the hint with contact_action
         * 5, 1 or 2 opens the copy screen without extras, and other values open nothing.
         */
        public static void openLegworkCopyPermission(Activity activity, int permission, Contact contact) {
            switch (permission) {
                case 0:
                    Intent intent = new Intent(activity, UnModifyHintActivity.class);
                    intent.putExtra("key_title", activity.getString(R.string.apply_no_leg_wrk_look_record_title));
                    intent.putExtra("key_content_id", R.string.apply_no_leg_wrk_look_record_hint);
                    intent.putExtra("key_btn", activity.getString(R.string.apply_no_leg_wrk_look_record_permission2));
                    intent.putExtra("contact_action", 5);
                    activity.startActivity(intent);
                    break;
                case 1:
                case 2:
                    activity.startActivity(new Intent(activity, LegWrkCopyToActvity.class));
                    break;
            }
        }

        /**
         * Same scheme for viewing work reports: 0 shows the hint with contact_action 8, 1 or 2
         * opens the report count query, and other values open nothing.
         */
        public static void openWorkReportScanPermission(Activity activity, int permission, Contact contact) {
            switch (permission) {
                case 0:
                    Intent i = new Intent(activity, UnModifyHintActivity.class);
                    i.putExtra("key_title", activity.getString(R.string.wrk_report_could_scan));
                    i.putExtra("key_content_id", R.string.apply_no_work_report_look_record_hint);
                    i.putExtra("key_btn", activity.getString(R.string.apply_no_leg_wrk_look_record_permission2));
                    i.putExtra("contact_action", 8);
                    activity.startActivity(i);
                    break;
                case 1:
                case 2:
                    activity.startActivity(new Intent(activity, QueryReportCountActivity.class));
                    break;
            }
        }

        /**
         * Plain launch with no extras and no flags, so a second list can be stacked on top of an
         * existing one. openCustomerListCleared avoids that.
         */
        public static void openCustomerList(Context context) {
            context.startActivity(new Intent(context, CustomerListActivity.class));
        }

        /**
         * Same flags as exitTexting. An existing list instance comes to the front, with every
         * activity above it finished, instead of a second copy being stacked.
         */
        public static void openCustomerListCleared(Activity activity) {
            Intent i = new Intent(activity, CustomerListActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }

        /**
         * Delegates with a null line object, so the info screen has only the sid to load from.
         */
        public static void openCustomerInfo(Activity activity, long sid, boolean fromLegwrk) {
            openCustomerInfoFull(activity, sid, fromLegwrk, null);
        }

        /**
         * Besides the sid, sends the caller's package and fully qualified class name, the same
         * pair startWithSourceInfo adds. vo may be null and is sent as is; fromLegwrk goes under
         * "from_legwrk".
         */
        public static void openCustomerInfoFull(Activity activity, long sid, boolean fromLegwrk, CustomerLineVo vo) {
            Intent i = new Intent(activity, CustomerInfoActivity.class);
            i.putExtra("customer_sid", sid);
            i.putExtra("from_pkg", activity.getPackageName());
            i.putExtra("from_activity", activity.getClass().getName());
            i.putExtra("customer_data", vo);
            i.putExtra("from_legwrk", fromLegwrk);
            activity.startActivity(i);
        }

        /**
         * The position is sent only when searchNearby is true, so a null pos is harmless when it
         * is false. The chosen customer comes back under requestCode.
         */
        public static void openCustomerListNearby(Activity activity, Class<?> cls, boolean searchNearby,
                                                  MapPosition pos, boolean fromNewLegwork, int requestCode) {
            Intent i = new Intent(activity, CustomerListWithNearbyActivity.class);
            i.putExtra("extra_activity_return_to", cls);
            i.putExtra("extra_show_nearby", searchNearby);
            if (searchNearby) {
                i.putExtra("extra_position", pos);
            }
            i.putExtra("extra_show_cc", fromNewLegwork);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * fromOppOrLegwork goes under "extra_show_cc", the same key openCustomerListNearby fills
         * from fromNewLegwork. The selection returns under requestCode.
         */
        public static void openCustomerListSelect(Activity activity, Class<?> cls, boolean fromOppOrLegwork, int requestCode) {
            Intent i = new Intent(activity, CustomerListSelectActivity.class);
            i.putExtra("extra_show_cc", fromOppOrLegwork);
            i.putExtra("extra_activity_return_to", cls);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * Uses the fixed request code 110, shared with openNewCustomerFromScan, so the caller's
         * onActivityResult must check for 110 rather than a code of its own.
         */
        public static void openNewCustomerForResult(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CustomerNewActivity.class), 110);
        }

        /**
         * basecode goes under "extra_customer_from_scanner" and returnClass under
         * "extra_activity_return_to". The form answers under the same fixed code 110 as
         * openNewCustomerForResult.
         */
        public static void openNewCustomerFromScan(Activity activity, String basecode, Class<?> returnClass) {
            Intent i = new Intent(activity, CustomerNewActivity.class);
            i.putExtra("extra_customer_from_scanner", basecode);
            i.putExtra("extra_activity_return_to", returnClass);
            activity.startActivityForResult(i, 110);
        }

        /**
         * Starts without a result, and "extra_hide_visible_range" is always true here.
         */
        public static void openNewCustomerHidden(Activity activity, Class<?> cls) {
            Intent i = new Intent(activity, CustomerNewActivity.class);
            i.putExtra("extra_hide_visible_range", true);
            i.putExtra("extra_activity_return_to", cls);
            activity.startActivity(i);
        }

        public static void openCustomerUpdate(Activity activity, long sid) {
            Intent i = new Intent(activity, CustomerUpdateActivity.class);
            i.putExtra("extra_customer_sid", sid);
            activity.startActivity(i);
        }

        /**
         * The (Parcelable) cast selects which putExtra overload stores the customer, so the update
         * screen must read it back as a Parcelable. "extra_override" is always true here, and
         * fromNewLegwork goes under "extra_return_to_new_legwork".
         */
        public static void openCustomerOverride(Activity activity, long customerSid, Customer overrideCustomer, boolean fromNewLegwork) {
            Intent i = new Intent(activity, CustomerUpdateActivity.class);
            i.putExtra("extra_customer_sid", customerSid);
            i.putExtra("extra_customer_to_override", (Parcelable) overrideCustomer);
            i.putExtra("extra_override", true);
            i.putExtra("extra_return_to_new_legwork", fromNewLegwork);
            activity.startActivity(i);
        }

        /**
         * The new customer, cast to Parcelable, and the list of similar rows both travel as
         * Parcelables, together with the class to return to. The outcome comes back under
         * requestCode.
         */
        public static void openSimilarCustomer(Activity activity, Customer customer,
                                               ArrayList<SimilarCustomerResponse.SimilarCustomerLineEntity> similarItems,
                                               Class<?> isLegworkOrNewCustomer, int requestCode) {
            Intent i = new Intent(activity, SimilarCustomerActivity.class);
            i.putExtra("extra_customer", (Parcelable) customer);
            i.putParcelableArrayListExtra("extra_similar_customers", similarItems);
            i.putExtra("extra_activity_return_to", isLegworkOrNewCustomer);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * The current type name and the customer sid go to the type picker, which answers under
         * requestCode.
         */
        public static void openCustomerTypeSelect(Activity activity, String currentTypeName, long customerSid, int requestCode) {
            Intent i = new Intent(activity, CustomerSelectTypeWithActionActivity.class);
            i.putExtra("extra_check_index", currentTypeName);
            i.putExtra("key_customer_id", customerSid);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * applyEnterAnimation runs on the calling activity after startActivity, once the launch
         * has been requested.
         */
        public static void openCustomerFilterType(Activity activity) {
            activity.startActivity(new Intent(activity, CustomerFilterTypeActivity.class));
            AndroidUtils.applyEnterAnimation(activity);
        }

        /**
         * Hands over results the caller has already computed: the filtered rows, their total
         * count, the chosen types, the position and the distance. fromNearbyCustomer goes under
         * "extra_show_distance", and nothing is re-queried here.
         */
        public static void openCustomerFiltered(Activity activity, MapPosition pos, int distance,
                                                ArrayList<CustomerType> types, ArrayList<CustomerLineVo> results,
                                                int resultAmount, boolean fromNearbyCustomer) {
            Intent i = new Intent(activity, CustomerFilteredActivity.class);
            i.putParcelableArrayListExtra("extra_custm_filtered", results);
            i.putExtra("extra_show_distance", fromNearbyCustomer);
            i.putExtra("extra_custm_amount", resultAmount);
            i.putParcelableArrayListExtra("extra_custm_type", types);
            i.putExtra("extra_position", pos);
            i.putExtra("extra_distance", distance);
            activity.startActivity(i);
        }

        /**
         * The prerequisites response goes as one object under "extra_prerequisites".
         */
        public static void openFilterMassTexting(Activity activity, DomainSmsPrerequisiteRsp prerequisiteRsp) {
            Intent i = new Intent(activity, CustmFilterMassTextingActivity.class);
            i.putExtra("extra_prerequisites", prerequisiteRsp);
            activity.startActivity(i);
        }

        /**
         * The texting screen gets everything from the caller: the label selection, the counts, the
         * customer type, the remaining count, the signature, the length of each message and an
         * ArrayList of excluded customer sids. None of these values are checked here.
         */
        public static void openMassTexting(Activity activity, CustomerLabelDoc labelDoc, int custmType,
                                           SmsCustmCount custmCount, long remainingCount, String sign, int eachSmsLen,
                                           ArrayList<Long> excludedCustms) {
            Intent i = new Intent(activity, CustmMassTextingActivity.class);
            i.putExtra("extra_custm_label_doc", labelDoc);
            i.putExtra("extra_custm_count", custmCount);
            i.putExtra("extra_custm_type", custmType);
            i.putExtra("extra_sms_remaining_count", remainingCount);
            i.putExtra("extra_sms_sign", sign);
            i.putExtra("extra_each_sms_len", eachSmsLen);
            i.putExtra("extra_custms_excluded", excludedCustms);
            activity.startActivity(i);
        }

        /**
         * Generic form of the permission hint, with caller-supplied title and button texts, a hint
         * string resource id, and contact_action 11.
         */
        public static void openUnModifyHint(Activity activity, String tilte, String btnString, int hintResId) {
            Intent intent = new Intent(activity, UnModifyHintActivity.class);
            intent.putExtra("key_title", tilte);
            intent.putExtra("key_btn", btnString);
            intent.putExtra("key_content_id", hintResId);
            intent.putExtra("contact_action", 11);
            activity.startActivity(intent);
        }

        /**
         * Sends the label selection, customer type, signature and message length for the
         * selected-customers list, without a result.
         */
        public static void openCustmsSelected(Activity activity, CustomerLabelDoc doc, int custmType,
                                              String smsSign, int smsLength) {
            Intent i = new Intent(activity, CustmsSelectedActivity.class);
            i.putExtra("extra_custm_label_doc", doc);
            i.putExtra("extra_custm_type", custmType);
            i.putExtra("extra_sms_sign", smsSign);
            i.putExtra("extra_each_sms_len", smsLength);
            activity.startActivity(i);
        }

        /**
         * Sends the current exclusions with the label selection and type, and expects the updated
         * state under requestCode.
         */
        public static void openCustmsSelectedReview(Activity activity, CustomerLabelDoc doc, int custmType,
                                                    ArrayList<Long> excluded, int requestCode) {
            Intent i = new Intent(activity, CustmsSelectedReViewActivity.class);
            i.putExtra("extra_custm_label_doc", doc);
            i.putExtra("extra_custm_type", custmType);
            i.putExtra("extra_custms_excluded", excluded);
            activity.startActivityForResult(i, requestCode);
        }
    }

    /**
     * Person detail opened from a Contact object rather than a bare sid.
     */
    public static class PersonNavigator {
        /**
         * Skips the launch entirely when getServerId() equals the string "1". Each value in flags
         * is OR-ed onto the intent, and an empty varargs adds none. When hideIm is true, the whole
         * contact object is also sent under "contact". A null contact throws before anything
         * starts.
         */
        public static void openPersonDetail(Context context, Contact contact, boolean hideIm, int... flags) {
            if (!"1".equals(contact.getServerId())) {
                Intent intent = new Intent(context, PersonDetailActivity.class);
                for (int i = 0; i < flags.length; i++) {
                    intent.addFlags(flags[i]);
                }

                if (hideIm) intent.putExtra("contact", contact);
                intent.putExtra("contactId", contact.getServerId());
                context.startActivity(intent);
            }
        }
    }

    /**
     * Photo pickers: multi-select, single select, crop, and the compressing picker. The public
     * overloads are thin wrappers that fill in defaults and funnel into openMultiPhotoPickerFull
     * or openCompressPickerFull, where the extras are actually written.
     */
    public static class PhotoPickerNavigator {
        /**
         * Wrapper with originalDefault false, no PickAction, and the enter animation on.
         */
        public static void openMultiPhotoPicker(Activity activity, int videoCount, int totalCount,
                                                int otherPartSelected, List<String> selectedPhotos, int requestCode) {
            openMultiPhotoPickerFull(activity, videoCount, totalCount, otherPartSelected,
                    selectedPhotos, false, null, true, requestCode);
        }

        /**
         * Wrapper for a fresh pick: nothing counted as selected elsewhere (0), no preselected
         * photos (null), and the given PickAction.
         */
        public static void openMultiPhotoPickerDefault(Activity activity, int videoCount,
                                                       int totalCount, PhotoPickerActivity.PickAction action, int requestCode) {
            openMultiPhotoPickerFull(activity, videoCount, totalCount, 0, null, false, action, true, requestCode);
        }

        /**
         * selectedPhotos is cast to ArrayList, so it must be an ArrayList or null. The PickAction
         * travels inside the intent, so the picker uses its own copy. The enter animation is
         * applied after startActivityForResult, and the picked items come back under requestCode.
         */
        public static void openMultiPhotoPickerFull(Activity activity, int videoCount, int totalCount,
                                                    int otherPartSelected, List<String> selectedPhotos, boolean originalDefault,
                                                    final PhotoPickerActivity.PickAction action, boolean hasEnterAnim, int requestCode) {
            Intent intent = new Intent(activity, PhotoPickerMultipleSelectActivity.class);
            intent.putExtra("extra_photo_count_limit", videoCount);
            intent.putExtra("extra_module_photo_count_limit", totalCount);
            intent.putExtra("extra_photo_other_part_selected_num", otherPartSelected);
            intent.putStringArrayListExtra("extra_input_photos_selected", (ArrayList<String>) selectedPhotos);
            intent.putExtra("extra_original_default", originalDefault);
            intent.putExtra("extra_action", action);
            intent.putExtra("extra_anim", hasEnterAnim);
            activity.startActivityForResult(intent, requestCode);
            AndroidUtils.applyEnterAnimation(activity);
        }

        /**
         * 单张图片选取
         */
        public static void openSinglePhotoPicker(Activity activity, boolean isFromReply, int requestCode) {
            // Single selection with isFromReply under "extra_scale". The picked image comes back
            // under requestCode, and the enter animation follows the launch.
            Intent intent = new Intent(activity, PhotoPickerSingleSelectActivity.class);
            intent.putExtra("extra_scale", isFromReply);
            activity.startActivityForResult(intent, requestCode);
            AndroidUtils.applyEnterAnimation(activity);
        }

        /**
         * 单张图片选取，附带数据传递
         */
        public static void openSinglePhotoPickerWithData(Activity activity, boolean isFromReply,
                                                         String dataToBackTo, int requestCode) {
            // Same as openSinglePhotoPicker, plus a caller string under "pass_data" that the
            // picker receives alongside its other extras.
            Intent intent = new Intent(activity, PhotoPickerSingleSelectActivity.class);
            intent.putExtra("extra_scale", isFromReply);
            intent.putExtra("pass_data", dataToBackTo);
            activity.startActivityForResult(intent, requestCode);
            AndroidUtils.applyEnterAnimation(activity);
        }

        /**
         * 图片剪切
         */
        public static void openImageScale(Activity activity, String dir, String dataToBackTo, int requestCode) {
            // dir goes under "bitmappath" and dataToBackTo under "multi_component_transfer_data".
            // The crop result returns under requestCode, with no enter animation applied.
            Intent intent = new Intent(activity, ImageScaleActivity.class);
            intent.putExtra("bitmappath", dir);
            intent.putExtra("multi_component_transfer_data", dataToBackTo);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Traced chain: openCompressPhotoPicker(a, 9, true, id, rc) calls openCompressPickerRules
         * with inputSelectedDefault false and a null action, extra and rules. That method calls
         * openCompressPickerFull with isOverrideThumb false, so the intent carries a limit of 9,
         * forced original true and the right button text id.
         */
        public static void openCompressPhotoPicker(Activity activity, int totalSize, boolean isForceSendOriginal,
                                                   int rightBtnTextId, int requestCode) {
            openCompressPickerRules(activity, totalSize, false, null, null, isForceSendOriginal,
                    rightBtnTextId, null, requestCode);
        }

        /**
         * Wrapper that passes isForceSendOriginal false, so original-quality sending is not
         * forced.
         */
        public static void openCompressPicker(Activity activity, int totalSize, boolean inputSelectedDefault,
                                              CompressMultiplePhotoPicker.BusinessAction action, Serializable extra, int requestCode) {
            openCompressPickerWithThumb(activity, totalSize, inputSelectedDefault, action, extra, false, requestCode);
        }

        /**
         * Passes a right button text id of 0 and no thumbnail rules.
         */
        public static void openCompressPickerWithThumb(Activity activity, int totalSize, boolean inputSelectedDefault,
                                                       CompressMultiplePhotoPicker.BusinessAction action, Serializable extra,
                                                       boolean isForceSendOriginal, int requestCode) {
            openCompressPickerRules(activity, totalSize, inputSelectedDefault, action, extra, isForceSendOriginal,
                    0, null, requestCode);
        }

        /**
         * Of the chain's overloads, only this one builds the intent. It always sets "extra_anim"
         * true, which openCompressPickerParams does not. rules and isOverrideThumb go under
         * "extra_thumb_rules" and "extra_override_if_exists".
         */
        public static void openCompressPickerFull(Activity activity, int totalSize, boolean inputSelectedDefault,
                                                  CompressMultiplePhotoPicker.BusinessAction action, Serializable extra, boolean isForceSendOriginal,
                                                  int rightBtnTextId, BitmapUtils.Rules rules, boolean isOverrideThumb, int requestCode) {
            Intent intent = new Intent(activity, CompressMultiplePhotoPicker.class);
            intent.putExtra("extra_photo_count_limit", totalSize);
            intent.putExtra("extra_business_action", action);
            intent.putExtra("extra_extra", extra);
            intent.putExtra("extra_original_default", inputSelectedDefault);
            intent.putExtra("extra_generate_medium_thumb_when_original", isForceSendOriginal);
            intent.putExtra("extra_right_btn_text_id", rightBtnTextId);
            intent.putExtra("extra_anim", true);
            intent.putExtra("extra_thumb_rules", rules);
            intent.putExtra("extra_override_if_exists", isOverrideThumb);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Adds isOverrideThumb false and forwards everything else unchanged.
         */
        public static void openCompressPickerRules(Activity activity, int totalSize, boolean inputSelectedDefault,
                                                   CompressMultiplePhotoPicker.BusinessAction action, Serializable extra, boolean isForceSendOriginal,
                                                   int rightBtnTextId, BitmapUtils.Rules rules, int requestCode) {
            openCompressPickerFull(activity, totalSize, inputSelectedDefault, action, extra, isForceSendOriginal,
                    rightBtnTextId, rules, false, requestCode);
        }

        /**
         * Packs every option into one params object under "extra_picker_params" instead of
         * separate extras. The same picker class is therefore reached with two different extra
         * layouts.
         */
        public static void openCompressPickerParams(Activity activity, CompressMultiplePickerParams params, int requestCode) {
            Intent i = new Intent(activity, CompressMultiplePhotoPicker.class);
            i.putExtra("extra_picker_params", params);
            activity.startActivityForResult(i, requestCode);
        }
    }

    /**
     * Sharing: forwarding chat messages to another conversation, and handing text, a link and an
     * image to the share activity.
     */
    public static class ShareNavigator {
        /**
         * Before forwarding, each message with a non-empty content list copies the content type of
         * its first content item onto itself, and the change is logged. Messages with a null or
         * empty list go unchanged. The loop changes the caller's own message objects, and a null
         * list throws.
         */
        public static final void shareChatMessages(Context context, ArrayList<IMBaseChatMessage> messages) {
            for (IMBaseChatMessage chat : messages) {
                if (CollectionUtils.isNotEmpty(chat.contents)) {
                    IMChatContent content = chat.contents.get(0);
                    AppLogger.log("IntentManager", "[分享] type:" + content.contentType + " text:" + content.text);
                    chat.setContentType(content.contentType);
                }
            }
            // An empty intent with setClass afterwards is equivalent to the class constructor; the
            // messages go as a Parcelable list under "message".
            Intent i = new Intent();
            i.putParcelableArrayListExtra("message", messages);
            i.setClass(context, TransformChatActivity.class);
            context.startActivity(i);
        }

        /**
         * text goes under "title", url under "url" and imageToShare under "imageurl".
         */
        public static void shareToWeibo(Context context, String text, String url, String imageToShare) {
            Intent shareIntent = new Intent(context, SinaWeiboShareActivity.class);
            shareIntent.putExtra("title", text);
            shareIntent.putExtra("url", url);
            shareIntent.putExtra("imageurl", imageToShare);
            context.startActivity(shareIntent);
        }
    }

    /**
     * Note screens. Each one sends the caller's sid under "extra_gid".
     */
    public static class NoteNavigator {
        /**
         * The picture JSON strings travel as a string list under "extra_picture_jsons", with the
         * text under "text_content" and the location under "extra_location".
         */
        public static final void openNewNoteWithPictures(Activity activity, String content, String loc,
                                                         ArrayList<String> pictureJsons, long sid) {
            Intent intent = new Intent(activity, NoteNewActivity.class);
            intent.putStringArrayListExtra("extra_picture_jsons", pictureJsons);
            intent.putExtra("extra_gid", sid);
            intent.putExtra("text_content", content);
            intent.putExtra("extra_location", loc);
            activity.startActivity(intent);
        }

        public static final void openNewNote(Activity activity, String content, long sid) {
            Intent intent = new Intent(activity, NoteNewActivity.class);
            intent.putExtra("extra_gid", sid);
            intent.putExtra("text_content", content);
            activity.startActivity(intent);
        }

        /**
         * Same extras as openNewNote, but the saved note is reported back under requestCode.
         */
        public static final void openNewNoteForResult(Activity activity, String content, long sid, int requestCode) {
            Intent intent = new Intent(activity, NoteNewActivity.class);
            intent.putExtra("extra_gid", sid);
            intent.putExtra("text_content", content);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * serverId identifies the note, and fromIm goes under "extra_transmitted".
         */
        public static final void openNoteDetail(Activity activity, long serverId, long sid, boolean fromIm) {
            Intent intent = new Intent(activity, NoteViewDetailActivity.class);
            intent.putExtra("extra_note_server_id", serverId);
            intent.putExtra("extra_gid", sid);
            intent.putExtra("extra_transmitted", fromIm);
            activity.startActivity(intent);
        }

        /**
         * Only the sid is sent; the list loads its own data.
         */
        public static final void openNotepadList(Activity activity, long sid) {
            Intent intent = new Intent(activity, NotepadListActivity.class);
            intent.putExtra("extra_gid", sid);
            activity.startActivity(intent);
        }
    }

    /**
     * Workflow screens: approval entry points, the built-in application forms, and the main list.
     * Methods taking a typeId string parse it with Long.parseLong before launching. For example,
     * "42" becomes 42L, while null or non-numeric text throws NumberFormatException and nothing
     * opens.
     */
    public static class WorkflowNavigator {
        public static void openWorkflowApproval(Context mActivity, WorkflowEntity dataItem, String s) {
            // A null entity opens nothing. A copyto task opens the CC screen; a task of the web
            // platform (origin "garsadex", whose pages the approval screen cannot load) the H5
            // approval page; any other task type, including null, the normal approval screen.
            if (dataItem != null) {
                if (dataItem.taskType != null && dataItem.taskType == TaskType.copyto) {
                    Intent cc = new Intent(mActivity, WorkflowCCToMeApprovalActivity.class);
                    cc.putExtra("dataitem", dataItem);
                    mActivity.startActivity(cc);
                } else if ("garsadex".equals(dataItem.taskOrigin)) {
                    Intent web = new Intent(mActivity, WorkflowWebApprovalActivity.class);
                    web.putExtra("dataitem", dataItem);
                    mActivity.startActivity(web);
                } else {
                    Intent ccMe = new Intent(mActivity, NewWorkFlowApprovalActivity.class);
                    ccMe.putExtra("dataitem", dataItem);
                    mActivity.startActivity(ccMe);
                }
            }
        }

        /**
         * Opens by process instance id alone. openApprovalFull adds the task id, the origin and
         * the discussion icon flag.
         */
        public static void openApprovalByProcessId(Context context, String processInstanceId) {
            Intent intent = new Intent(context, NewWorkFlowApprovalActivity.class);
            intent.putExtra("EXTRA_PROCESSINSTID", processInstanceId);
            context.startActivity(intent);
        }

        /**
         * Each id and the origin go under upper-case EXTRA_ keys, and showDiscuss goes under
         * "extra_show_discuss_icon".
         */
        public static void openApprovalFull(Context context, String processInstId, String taskInstId, String taskOrigin, boolean showDiscuss, String s) {
            Intent approval = new Intent(context, NewWorkFlowApprovalActivity.class);
            approval.putExtra("EXTRA_PROCESSINSTID", processInstId);
            approval.putExtra("EXTRA_TASKINSTID", taskInstId);
            approval.putExtra("EXTRA_TASKORIGIN", taskOrigin);
            approval.putExtra("extra_show_discuss_icon", showDiscuss);
            context.startActivity(approval);
        }

        /**
         * The parameter order is taskInstId and then processInstId, the reverse of
         * openApprovalFull. Each value is keyed, so a call with swapped arguments sends the ids
         * under the wrong keys without any error.
         */
        public static void openApplyFinish(Context context, String taskInstId, String processInstId, String taskOrigin) {
            Intent finish = new Intent(context, WorkflowApplyFinishActivity.class);
            finish.putExtra("EXTRA_PROCESSINSTID", processInstId);
            finish.putExtra("EXTRA_TASKINSTID", taskInstId);
            finish.putExtra("EXTRA_TASKORIGIN", taskOrigin);
            context.startActivity(finish);
        }

        /**
         * The parsed type id goes under "extra_workflow_type_id" and the permission type enum
         * under "data".
         */
        public static void openNewNotifyPrivilege(Context context, String typeId, LegWorkPermission.PermissionType data) {
            Intent intent = new Intent(context, NewNotifyPrivilegeActivity.class);
            intent.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            intent.putExtra("data", data);
            context.startActivity(intent);
        }

        public static void openModifyDepartPos(Context context, String typeId, String s) {
            Intent i = new Intent(context, ApplyModifyDepartPosActivity.class);
            i.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            context.startActivity(i);
        }

        /**
         * Adds the device info string under "extra_device_info" after the parsed type id.
         */
        public static void openChangeBindPhone(Context context, String typeId, String s, String deviceinfo) {
            Intent intent = new Intent(context, ApplyChangeBindPhoneActivity.class);
            intent.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            intent.putExtra("extra_device_info", deviceinfo);
            context.startActivity(intent);
        }

        public static void openChangeName(Context activity, String typeId, String s) {
            Intent intent = new Intent(activity, ApplyChangeNameActivity.class);
            intent.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            activity.startActivity(intent);
        }

        public static void openStorePrivilege(Context context, String typeId, String s) {
            Intent intent = new Intent(context, ApplyStorePrivilegeActivity.class);
            intent.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            context.startActivity(intent);
        }

        public static void openBulkSms(Context context, String typeId, String s) {
            Intent intent = new Intent(context, ApplyBulkSmsActivity.class);
            intent.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            context.startActivity(intent);
        }

        /**
         * Same pattern as openNewNotifyPrivilege: the parsed type id plus the permission type
         * under "data".
         */
        public static void openOutattendResultApply(Context context, String typeId, String s, LegWorkPermission.PermissionType type) {
            Intent intent = new Intent(context, CreateOutattendResultApplyActivity.class);
            intent.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            intent.putExtra("data", type);
            context.startActivity(intent);
        }

        public static void openWorkattendResultApply(Context context, String typeId, String s) {
            Intent intent = new Intent(context, CreateWorkattendResultApplyActivity.class);
            intent.putExtra("extra_workflow_type_id", Long.parseLong(typeId));
            context.startActivity(intent);
        }

        /**
         * backToFrom goes under "back_to_from" for the main workflow screen.
         */
        public static void openWorkflowMain(Context context, boolean backToFrom) {
            Intent intent = new Intent(context, WorkflowMainActivity.class);
            intent.putExtra("back_to_from", backToFrom);
            context.startActivity(intent);
        }

        /**
         * Opens the same screen as the default route of openWorkflowApproval, but skips its null,
         * copyto and origin checks, so the entity is always sent to NewWorkFlowApprovalActivity.
         */
        public static void openApprovalEntity(Context context, WorkflowEntity entity) {
            Intent intent = new Intent(context, NewWorkFlowApprovalActivity.class);
            intent.putExtra("dataitem", entity);
            context.startActivity(intent);
        }
    }

    /**
     * Verification and console message screens.
     */
    public static class VerifyNavigator {
        /**
         * The animate argument is sent under "ifVerify".
         */
        public static void openVerify(Context context, boolean animate) {
            Intent intent = new Intent(context, VerifyActivity.class);
            intent.putExtra("ifVerify", animate);
            context.startActivity(intent);
        }

        /**
         * Builds without starting. The destination intent is nested as a Parcelable extra under
         * "key_push_intent" (Intent is Parcelable), and "ifVerify" is false. The caller decides
         * when and how to launch the returned intent.
         */
        public static Intent verifyIntent(Context context, Intent destination) {
            Intent intent = new Intent(context, VerifyActivity.class);
            intent.putExtra("ifVerify", false);
            intent.putExtra("key_push_intent", destination);
            return intent;
        }

        /**
         * title, msg and the button text go under "console_title", "console_msg" and
         * "console_btn"; "console_link" is always false here.
         */
        public static void openWebConsole(Context from, String title, String msg, String extra) {
            Intent intent = new Intent(from, WebConsoleActivity.class);
            intent.putExtra("console_btn", extra);
            intent.putExtra("console_msg", msg);
            intent.putExtra("console_title", title);
            intent.putExtra("console_link", false);
            from.startActivity(intent);
        }
    }

    /**
     * Record detail screens for sales opportunities and customers. Both use the same extras.
     */
    public static class RecordNavigator {
        /**
         * Opens a record by its sid, with fromIm under "extra_show_keyboard". "customerServerId"
         * and "salesOppServerId" get the int literal 0, so they are stored as int extras, not long
         * ones.
         */
        public static void openSalesOppRecord(Context activity, long recordSid, boolean fromIm) {
            Intent recordIntent = new Intent(activity, SalesOppRecordDetailActivity.class);
            recordIntent.putExtra("comrecordSid", recordSid);
            recordIntent.putExtra("extra_show_keyboard", fromIm);
            recordIntent.putExtra("customerServerId", 0);
            recordIntent.putExtra("salesOppServerId", 0);
            activity.startActivity(recordIntent);
        }

        /**
         * Same extras as openSalesOppRecord, for the customer record detail screen.
         */
        public static void openCustomerRecord(Context activity, long recordSid, boolean fromIm) {
            Intent customerIntent = new Intent(activity, CustomerRecordDetailActivity.class);
            customerIntent.putExtra("comrecordSid", recordSid);
            customerIntent.putExtra("extra_show_keyboard", fromIm);
            customerIntent.putExtra("customerServerId", 0);
            customerIntent.putExtra("salesOppServerId", 0);
            activity.startActivity(customerIntent);
        }
    }

    /**
     * Sales opportunity screens: creation, editing, details, target price, and duplicate checks.
     */
    public static class SalesOppNavigator {
        public static void openNewOpp(Activity activity) {
            activity.startActivity(new Intent(activity, OppNewActivity.class));
        }

        /**
         * Sends the customer sid and the caller's runtime class object under
         * "extra_from_activity".
         */
        public static void openNewOppForCustomer(Activity activity, long customerSid) {
            Intent intent = new Intent(activity, OppNewActivity.class);
            intent.putExtra("extra_custm_sid", customerSid);
            intent.putExtra("extra_from_activity", activity.getClass());
            activity.startActivity(intent);
        }

        public static void openEditOpp(Activity activity, long sid) {
            Intent intent = new Intent(activity, OppEditActivity.class);
            intent.putExtra("extra_sid_of_sales_app", sid);
            activity.startActivity(intent);
        }

        /**
         * Sends the sid, the origin type code and whether the caller is the sales main screen.
         */
        public static void openSalesOppDetail(Activity activity, long sid, int fromType, boolean fromSales) {
            Intent i = new Intent(activity, SalesOppDetailActivity.class);
            i.putExtra("key_sales_sid", sid);
            i.putExtra("sales_from_type", fromType);
            i.putExtra("key_from_sales_main", fromSales);
            // ActivityHelper.prepareIntent runs on the intent before startActivity, so whatever it
            // adds is part of this launch.
            ActivityHelper.prepareIntent(activity, i);
            activity.startActivity(i);
        }


        /**
         * Sends the user sid, monthCount under "key_year", the name, and the price as a double
         * extra.
         */
        public static void openSalesTargetPrice(Activity activity, long userSid, int monthCount, String name, double price) {
            Intent intent = new Intent(activity, SalesTargetPriceActivity.class);
            intent.putExtra("key_pid", userSid);
            intent.putExtra("key_year", monthCount);
            intent.putExtra("key_name", name);
            intent.putExtra("key_price", price);
            activity.startActivity(intent);
        }


        /**
         * The draft opportunity is cast to Parcelable to select the putExtra overload, and the
         * similar rows go as a Parcelable list. The outcome comes back under requestCode.
         */
        public static void openSimilarOpp(Activity activity, Class<?> finalClass, ArrayList<SimilarOppVo> venos, SalesOpp opp, int requestCode) {
            Intent intent = new Intent(activity, SimilarOppActivity.class);
            intent.putParcelableArrayListExtra("extra_similar_vos", venos);
            intent.putExtra("extra_sales_opp_to_create", (Parcelable) opp);
            intent.putExtra("extra_from_activity", finalClass);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Single and multiple selection screens. Single select comes in a direct form, with the data
     * given up front, and a loading form, where a DataLoader fetches the items. The many overloads
     * add defaults and converge on startSingleSelectForm, startSingleSelectFragmentForm or
     * startLoadSingleSelectFull.
     */
    public static class SelectorNavigator {
        /**
         * Button types cross the intent as name() strings, so renaming a constant changes what the
         * selection screens receive.
         */
        public enum ButtonType {
            TEXT_VIEW,
            IMAGE_BUTTON
        }

        /**
         * Defaults: IMAGE_BUTTON with the new_back_btn drawable, submit on click off, no second
         * button (null and 0), and not a form. The call goes through startSingleSelectWithButtons,
         * which adds a null back listener.
         */
        public static void startSingleSelect(Activity activity, String title, ArrayList<Serializable> datas,
                                             int defaultIndex, Serializable defaultSelected, SingleSelectActivity.SelectionListener selectionListener,
                                             Serializable id, int itemMaxLine, TextUtils.TruncateAt itemEllipse, boolean hasEnterAnim, int requestCode) {
            startSingleSelectWithButtons(activity, title, datas, defaultIndex, defaultSelected, selectionListener,
                    id, ButtonType.IMAGE_BUTTON, R.drawable.new_back_btn, false, null, 0, itemMaxLine, itemEllipse,
                    hasEnterAnim, requestCode);
        }

        /**
         * Fragment route with no button types at all (null types and 0 ids), no back listener and
         * no animation; isForm passes through.
         */
        public static void startSingleSelectFragment(Fragment fragment, String title, ArrayList<Serializable> datas,
                                                     int defaultIndex, Serializable defaultSelected, SingleSelectActivity.SelectionListener selectionListener,
                                                     Serializable id, int itemMaxLine, TextUtils.TruncateAt itemEllipse, boolean isForm, int requestCode) {
            startSingleSelectFragmentForm(fragment, title, datas, defaultIndex, defaultSelected, selectionListener,
                    id, null, 0, false, null, 0, null, itemMaxLine, itemEllipse, false, isForm, requestCode);
        }

        /**
         * Adds a null back listener and isForm false, then forwards to startSingleSelectForm.
         */
        public static void startSingleSelectWithButtons(Activity activity, String title, ArrayList<Serializable> datas,
                                                        int defaultIndex, Serializable defaultSelected, SingleSelectActivity.SelectionListener selectionListener,
                                                        Serializable id, ButtonType rightTextViewBtnType, int rightTextViewBtnTextId, boolean btnVisible,
                                                        ButtonType leftTextViewType, int leftTextViewTextId, int maxLine, TextUtils.TruncateAt ellipse,
                                                        boolean hasEnterAnim, int requestCode) {
            startSingleSelectForm(activity, title, datas, defaultIndex, defaultSelected, selectionListener, id,
                    rightTextViewBtnType, rightTextViewBtnTextId, btnVisible, leftTextViewType, leftTextViewTextId, null,
                    maxLine, ellipse, hasEnterAnim, false, requestCode);
        }

        /**
         * Same as startSingleSelectWithButtons, but keeps the caller's BackListener.
         */
        public static void startSingleSelectWithListener(Activity activity, String title, ArrayList<Serializable> datas,
                                                         int defaultIndex, Serializable defaultSelected, SingleSelectActivity.SelectionListener selectionListener,
                                                         Serializable id, ButtonType rightTextViewBtnType, int rightTextViewBtnTextId, boolean btnVisible,
                                                         ButtonType leftTextViewType, int leftTextViewTextId, SingleSelectActivity.BackListener backListener,
                                                         int maxLine, TextUtils.TruncateAt ellipse, boolean hasEnterAnim, int requestCode) {
            startSingleSelectForm(activity, title, datas, defaultIndex, defaultSelected, selectionListener, id,
                    rightTextViewBtnType, rightTextViewBtnTextId, btnVisible, leftTextViewType, leftTextViewTextId, backListener,
                    maxLine, ellipse, hasEnterAnim, false, requestCode);
        }

        /**
         * Builds the DirectSingleSelectActivity intent through fillSingleSelectExtras. The choice
         * returns under requestCode to this activity's onActivityResult.
         */
        public static void startSingleSelectForm(Activity activity, String title, ArrayList<Serializable> datas,
                                                 int defaultIndex, Serializable defaultSelected, SingleSelectActivity.SelectionListener selectionListener,
                                                 Serializable id, ButtonType rightTextViewBtnType, int rightTextViewBtnTextId, boolean btnVisible,
                                                 ButtonType leftTextViewType, int leftTextViewTextId, SingleSelectActivity.BackListener backListener,
                                                 int maxLine, TextUtils.TruncateAt ellipse, boolean hasEnterAnim, boolean isForm, int requestCode) {
            Intent intent = new Intent(activity, DirectSingleSelectActivity.class);
            fillSingleSelectExtras(title, datas, defaultIndex, defaultSelected, selectionListener, id,
                    rightTextViewBtnType, rightTextViewBtnTextId, btnVisible, leftTextViewType, leftTextViewTextId,
                    backListener, maxLine, ellipse, hasEnterAnim, isForm, intent);
            activity.startActivityForResult(intent, requestCode);
        }

        public static void startSingleSelectFragmentForm(Fragment fragment, String title, ArrayList<Serializable> datas,
                                                         int defaultIndex, Serializable defaultSelected, SingleSelectActivity.SelectionListener selectionListener,
                                                         Serializable id, ButtonType rightTextViewBtnType, int rightTextViewBtnTextId, boolean btnVisible,
                                                         ButtonType leftTextViewType, int leftTextViewTextId, SingleSelectActivity.BackListener backListener,
                                                         int maxLine, TextUtils.TruncateAt ellipse, boolean hasEnterAnim, boolean isForm, int requestCode) {
            // getActivity returns null once the fragment is detached. Then only a log line is
            // written and nothing opens. Launching through the fragment routes the result to the
            // fragment's onActivityResult instead of the host's.
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, DirectSingleSelectActivity.class);
                fillSingleSelectExtras(title, datas, defaultIndex, defaultSelected, selectionListener, id,
                        rightTextViewBtnType, rightTextViewBtnTextId, btnVisible, leftTextViewType, leftTextViewTextId,
                        backListener, maxLine, ellipse, hasEnterAnim, isForm, intent);
                fragment.startActivityForResult(intent, requestCode);
            } else {
                AppLogger.log("IntentManager", "activity == null");
            }
        }

        /**
         * Shared by both single-select routes, so they send the same keys. Null button types and a
         * null ellipse are sent as null strings rather than left out; TruncateAt.END, for example,
         * is sent as "END". The listeners and the id travel inside the intent, so the screen works
         * with copies.
         */
        private static void fillSingleSelectExtras(String title, Serializable datas, int defaultIndex,
                                                   Serializable defaultSelected, Serializable selectionListener, Serializable id,
                                                   ButtonType leftBtnType, int leftBtnResId, boolean btnVisible,
                                                   ButtonType rightBtnType, int rightBtnResId, SingleSelectActivity.BackListener backListener,
                                                   int maxLine, TextUtils.TruncateAt ellipse, boolean hasEnterAnim, boolean isForm, Intent intent) {
            intent.putExtra("extra_title", title);
            intent.putExtra("extra_datas", datas);
            intent.putExtra("extra_action", selectionListener);
            intent.putExtra("extra_id", id);
            intent.putExtra("extra_default_index", defaultIndex);
            intent.putExtra("extra_default_selected", defaultSelected);
            intent.putExtra("extra_submit_on_right_click", btnVisible);
            intent.putExtra("extra_right_is", rightBtnType != null ? rightBtnType.name() : null);
            intent.putExtra("extra_right_res_id", rightBtnResId);
            intent.putExtra("extra_left_is", leftBtnType != null ? leftBtnType.name() : null);
            intent.putExtra("extra_left_res_id", leftBtnResId);
            intent.putExtra("extra_on_back", backListener);
            intent.putExtra("extra_item_max_line", maxLine);
            intent.putExtra("extra_item_ellipse", ellipse != null ? ellipse.name() : null);
            intent.putExtra("extra_animate", hasEnterAnim);
            intent.putExtra("extra_is_form", isForm);
        }

        /**
         * Loading variant with the defaults of startSingleSelect: "extra_animate" false and not a
         * form.
         */
        public static void startLoadSingleSelect(Activity activity, String title, SingleSelectActivity.SelectionListener selectionListener,
                                                 Serializable id, LoadSingleSelectActivity.DataLoader config, int defaultIndex, Serializable defaultSelected,
                                                 int maxLine, TextUtils.TruncateAt ellipse, int requestCode) {
            startLoadSingleSelectFull(activity, title, selectionListener, id, config, defaultIndex, defaultSelected,
                    ButtonType.IMAGE_BUTTON, R.drawable.new_back_btn, false, null, 0, maxLine, ellipse, false, false, requestCode);
        }

        /**
         * Same defaults as startLoadSingleSelect, except that the caller chooses the form flag.
         */
        public static void startLoadSingleSelectAnim(Activity activity, String title, SingleSelectActivity.SelectionListener selectionListener,
                                                     Serializable id, LoadSingleSelectActivity.DataLoader config, int defaultIndex, Serializable defaultSelected,
                                                     int maxLine, TextUtils.TruncateAt ellipse, boolean form, int requestCode) {
            startLoadSingleSelectFull(activity, title, selectionListener, id, config, defaultIndex, defaultSelected,
                    ButtonType.IMAGE_BUTTON, R.drawable.new_back_btn, false, null, 0, maxLine, ellipse, false, form, requestCode);
        }

        /**
         * The DataLoader goes under "extra_data_loader" so the screen can fetch its items itself.
         * Unlike fillSingleSelectExtras, no "extra_on_back" is sent here.
         */
        public static void startLoadSingleSelectFull(Activity activity, String title, SingleSelectActivity.SelectionListener selectionListener,
                                                     Serializable id, LoadSingleSelectActivity.DataLoader dataLoader, int defaultIndex, Serializable defaultSelected,
                                                     ButtonType buttonType, int leftBtnTextId, boolean btnVisible, ButtonType rightTextViewBtnType,
                                                     int rightBtnTextId, int maxLine, TextUtils.TruncateAt ellipse, boolean onlyTextItem, boolean form, int requestCode) {
            Intent intent = new Intent(activity, LoadSingleSelectActivity.class);
            intent.putExtra("extra_title", title);
            intent.putExtra("extra_action", selectionListener);
            intent.putExtra("extra_id", id);
            intent.putExtra("extra_data_loader", dataLoader);
            intent.putExtra("extra_default_index", defaultIndex);
            intent.putExtra("extra_default_selected", defaultSelected);
            intent.putExtra("extra_submit_on_right_click", btnVisible);
            intent.putExtra("extra_right_is", rightTextViewBtnType != null ? rightTextViewBtnType.name() : null);
            intent.putExtra("extra_right_res_id", rightBtnTextId);
            intent.putExtra("extra_left_is", buttonType != null ? buttonType.name() : null);
            intent.putExtra("extra_left_res_id", leftBtnTextId);
            intent.putExtra("extra_item_max_line", maxLine);
            // A null ellipse leaves "extra_item_ellipse" out entirely, where
            // fillSingleSelectExtras would send null.
            if (ellipse != null) {
                intent.putExtra("extra_item_ellipse", ellipse.name());
            }
            intent.putExtra("extra_animate", onlyTextItem);
            intent.putExtra("extra_is_form", form);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Multiple selection with the data given up front. The chosen items return under
         * requestCode.
         */
        public static void startMultipleSelect(Activity activity, String title, ArrayList<Serializable> datas,
                                               ArrayList<Integer> defaultSelectedIndexes, ArrayList<Serializable> defaultSelecteds,
                                               boolean usePreCkeckController, MultipleSelectActivity.CheckController checkController, int itemMaxLine,
                                               TextUtils.TruncateAt itemEllipse, boolean hasEnterAnimation, int requestCode) {
            Intent intent = new Intent(activity, DirectMultipleSelectActivity.class);
            fillMultipleSelectExtras(title, datas, defaultSelectedIndexes, defaultSelecteds,
                    usePreCkeckController, checkController, itemMaxLine, itemEllipse, hasEnterAnimation, intent);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The default index and object lists are copied into new ArrayLists before being stored,
         * so later changes to the caller's lists do not alter what is sent; a null stays null. The
         * check controller travels inside the intent as its own copy.
         */
        private static void fillMultipleSelectExtras(String title, ArrayList<Serializable> datas,
                                                     ArrayList<Integer> defaultSelectedIndexes, ArrayList<Serializable> defaultSelecteds,
                                                     boolean usePreCkeckController, MultipleSelectActivity.CheckController checkController,
                                                     int itemMaxLine, TextUtils.TruncateAt itemEllipse, boolean hasEnterAnimation, Intent intent) {
            intent.putExtra("extra_title", title);
            intent.putExtra("extra_datas", datas);
            intent.putExtra("extra_default_selected_indexes", defaultSelectedIndexes != null ? new ArrayList<>(defaultSelectedIndexes) : null);
            intent.putExtra("extra_default_selecteds", defaultSelecteds != null ? new ArrayList<>(defaultSelecteds) : null);
            intent.putExtra("extra_use_prebuilt_check_controller", usePreCkeckController);
            intent.putExtra("extra_check_controller", checkController);
            intent.putExtra("extra_item_max_line", itemMaxLine);
            intent.putExtra("extra_item_ellipse", itemEllipse != null ? itemEllipse.name() : null);
            intent.putExtra("extra_animate", hasEnterAnimation);
        }
    }

    /**
     * Shared screens: group giving, map modes, image viewers, contact lists, the custom chooser,
     * barcode login, hints, the result page and the in-app browser. Map screens are reached by the
     * map action, with "type" set to a MapActivity.MapType ordinal, so the order of the MapType
     * constants is part of the contract: reordering them changes which map mode an existing call
     * opens.
     */
    public static class CommonNavigator {
        /**
         * The existing groups and persons go as Parcelable lists, isNewActivityStyle under
         * "animtype", and the choice returns under requesetCode.
         */
        public static void openGiveGroups(Activity activity, String title, ArrayList<Group> existGroups,
                                          ArrayList<Contact> existPersons, int requesetCode, boolean isNewActivityStyle) {
            Intent intent = new Intent(activity, GiveGroupsActivity.class);
            intent.putExtra("extraTitle", title);
            intent.putParcelableArrayListExtra("groups", existGroups);
            intent.putParcelableArrayListExtra("existContacts", existPersons);
            intent.putExtra("animtype", isNewActivityStyle);
            activity.startActivityForResult(intent, requesetCode);
        }

        public static void openShareLocation(Activity activity, int requestCode, String title) {
            Intent intent = new Intent();
            // The map screen is reached by action rather than by class, so it is whichever
            // activity's intent filter declares ACTION_GARSADEX_MAP. If none matches, the launch
            // throws ActivityNotFoundException. As an implicit launch, it also needs the filter to
            // carry the DEFAULT category.
            intent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            // ordinal() sends the constant's position as an int. If SHARE_LOCATION were declared
            // first, the extra would be 0, so the map screen must map the int back through the
            // same enum.
            intent.putExtra("type", MapActivity.MapType.SHARE_LOCATION.ordinal());
            intent.putExtra("center_title", title);
            intent.putExtra("enter_animate", true);
            activity.startActivityForResult(intent, requestCode);
        }


        /**
         * Same as openShareLocation, plus "right_title".
         */
        public static void openShareLocationWithRight(Activity activity, int requestCode, String centerTitle,
                                                      String rightTitle) {
            Intent intent = new Intent();
            intent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            intent.putExtra("type", MapActivity.MapType.SHARE_LOCATION.ordinal());
            intent.putExtra("center_title", centerTitle);
            intent.putExtra("right_title", rightTitle);
            intent.putExtra("enter_animate", true);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Shows a given location instead of picking one. No result is expected, and location is
         * the caller's string as is.
         */
        public static void openShareLocationResult(Activity activity, String centerTitle, String location) {
            Intent intent = new Intent();
            intent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            intent.putExtra("type", MapActivity.MapType.SHARE_LOCATION.ordinal());
            intent.putExtra("center_title", centerTitle);
            intent.putExtra("location", location);
            activity.startActivity(intent);
        }

        /**
         * Builds location as "lon,lat,address", with longitude first. For example, lon 116.5, lat
         * 39.9 and address "Gate 2" give "116.5,39.9,Gate 2". Doubles are written with
         * Double.toString, so very small or large values appear in E notation, and a null address
         * becomes the text "null".
         */
        public static void openShareLocationCoords(Activity activity, String title, double lon, double lat, String address) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            shareIntent.putExtra("type", MapActivity.MapType.SHARE_LOCATION.ordinal());
            shareIntent.putExtra("center_title", title);
            shareIntent.putExtra("location", lon + "," + lat + "," + address);
            activity.startActivity(shareIntent);
        }

        /**
         * Wrapper with the enter animation off.
         */
        public static void openProcessLocation(Activity activity, int requestCode, String centerTitle) {
            openProcessLocationFull(activity, false, requestCode, centerTitle);
        }

        /**
         * PROCESS_USE mode. The picked location returns under requestCode.
         */
        public static void openProcessLocationFull(Activity activity, boolean visAnim, int requestCode, String centerTitle) {
            Intent i = new Intent();
            i.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            i.putExtra("type", MapActivity.MapType.PROCESS_USE.ordinal());
            i.putExtra("center_title", centerTitle);
            i.putExtra("enter_animate", visAnim);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * Wrapper with the animation off; the existing location string and the delete button flag
         * pass through.
         */
        public static void openProcessLocationWithInfo(Activity activity, int requestCode,
                                                       String centerTitle, String stringLocation, boolean visDelete) {
            openProcessLocationInfoFull(activity, false, requestCode, centerTitle, stringLocation, visDelete);
        }

        /**
         * Same as openProcessLocationFull, plus the caller's location string under "location" and
         * "vis_delete".
         */
        public static void openProcessLocationInfoFull(Activity activity, boolean visAnim, int requestCode,
                                                       String centerTitle, String stringLocation, boolean visDelete) {
            Intent i = new Intent();
            i.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            i.putExtra("type", MapActivity.MapType.PROCESS_USE.ordinal());
            i.putExtra("center_title", centerTitle);
            i.putExtra("location", stringLocation);
            i.putExtra("vis_delete", visDelete);
            i.putExtra("enter_animate", visAnim);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * Wrapper with the animation off.
         */
        public static void openProcessLocationCoords(Activity activity, int requestCode, String centerTitle,
                                                     double lon, double lat, String address, boolean visDelete) {
            openProcessLocationCoordsFull(activity, false, requestCode, centerTitle, lon, lat, address, visDelete);
        }

        /**
         * Uses the same "lon,lat,address" format as openShareLocationCoords, in PROCESS_USE mode
         * with a result.
         */
        public static void openProcessLocationCoordsFull(Activity activity, boolean visAnim, int requestCode, String centerTitle,
                                                         double lon, double lat, String address, boolean visDelete) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            shareIntent.putExtra("type", MapActivity.MapType.PROCESS_USE.ordinal());
            shareIntent.putExtra("center_title", centerTitle);
            shareIntent.putExtra("location", lon + "," + lat + "," + address);
            shareIntent.putExtra("enter_animate", visAnim);
            shareIntent.putExtra("vis_delete", visDelete);
            activity.startActivityForResult(shareIntent, requestCode);
        }

        /**
         * LEGWORK_REFRESH mode. visRefresh goes under "extra_top_right_visible" and locationTime
         * under "extra_time". The location is built as "lon,lat,address".
         */
        public static void openLegworkRefreshMap(Activity activity, long locationTime, boolean visRefresh,
                                                 boolean visAnim, int requestCode, String centerTitle, double lon,
                                                 double lat, String address) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            shareIntent.putExtra("type", MapActivity.MapType.LEGWORK_REFRESH.ordinal());
            shareIntent.putExtra("center_title", centerTitle);
            shareIntent.putExtra("location", lon + "," + lat + "," + address);
            shareIntent.putExtra("enter_animate", visAnim);
            shareIntent.putExtra("extra_top_right_visible", visRefresh);
            shareIntent.putExtra("extra_time", locationTime);
            activity.startActivityForResult(shareIntent, requestCode);
        }

        /**
         * Wrapper with no animation and validDistance true. The address argument becomes
         * standardAddress.
         */
        public static void openWorkflowLocation(Activity activity, MapActivity.MapSignType type,
                                                String strLocation, ArrayList<WaPosition> otherPositions, String address) {
            openWorkflowLocationFull(activity, false, type, strLocation, address, true, otherPositions);
        }

        /**
         * Wrapper with no animation, keeping the caller's validDistance.
         */
        public static void openWorkflowLocationNoAnim(Activity activity, MapActivity.MapSignType type,
                                                      String strLocation, String standardAddress, boolean validDistance,
                                                      ArrayList<WaPosition> otherPositions) {
            openWorkflowLocationFull(activity, false, type, strLocation, standardAddress, validDistance, otherPositions);
        }

        /**
         * strLocation goes under "workflow_location", while standardAddress goes under "location".
         * mapSignType is sent as an enum extra and validDistance as "is_in_sign_range". Started
         * without a result.
         */
        public static void openWorkflowLocationFull(Activity activity, boolean visAnim,
                                                    MapActivity.MapSignType mapSignType, String strLocation,
                                                    String standardAddress, boolean validDistance, ArrayList<WaPosition> otherPositions) {
            Intent intent = new Intent();
            intent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            intent.putExtra("type", MapActivity.MapType.WORKFLOW_LOCATION.ordinal());
            intent.putExtra("workflow_location", strLocation);
            intent.putExtra("location", standardAddress);
            intent.putExtra("workflow_type", mapSignType);
            intent.putExtra("enter_animate", visAnim);
            intent.putExtra("is_in_sign_range", validDistance);
            intent.putParcelableArrayListExtra("workflow_more_address", otherPositions);
            activity.startActivity(intent);
        }

        /**
         * Wrapper with the animation off.
         */
        public static void openLegworkLocationDefault(Activity activity, String location, String showLocation) {
            openLegworkLocationFull(activity, false, location, showLocation);
        }

        /**
         * LEGWORK_LOCATION mode. showLocation goes under "customer_location" and location under
         * "location", both as given.
         */
        public static void openLegworkLocationFull(Activity activity, boolean visAnim, String location, String showLocation) {
            Intent intent = new Intent();
            intent.setAction(BroadcastActions.ACTION_GARSADEX_MAP);
            intent.putExtra("type", MapActivity.MapType.LEGWORK_LOCATION.ordinal());
            intent.putExtra("customer_location", showLocation);
            intent.putExtra("location", location);
            intent.putExtra("enter_animate", visAnim);
            activity.startActivity(intent);
        }

        /**
         * Opens the viewer on the url list under "hashcode", with no result.
         */
        public static void openImageShow(Context context, ArrayList<String> urls, boolean visSaveImage) {
            Intent intent = new Intent(context, ImageShowActivity.class);
            intent.putStringArrayListExtra("hashcode", urls);
            intent.putExtra("save_btn_visible", visSaveImage);
            intent.putExtra("select_pos", visSaveImage);
            context.startActivity(intent);
        }

        /**
         * pos goes under "select_pos" as the index shown first.
         */
        public static void openImageShowPos(Context context, ArrayList<String> urls, boolean visSaveBtn, int pos) {
            Intent intent = new Intent(context, ImageShowActivity.class);
            intent.putStringArrayListExtra("hashcode", urls);
            intent.putExtra("save_btn_visible", visSaveBtn);
            intent.putExtra("select_pos", pos);
            context.startActivity(intent);
        }

        /**
         * Adds an info string list under "extra_info_list" and the fixed info type 2.
         */
        public static void openImageShowInfo(Context context, ArrayList<String> urls, boolean visSaveBtn, int pos, ArrayList<String> infos) {
            Intent intent = new Intent(context, ImageShowActivity.class);
            intent.putStringArrayListExtra("hashcode", urls);
            intent.putExtra("save_btn_visible", visSaveBtn);
            intent.putExtra("select_pos", pos);
            intent.putStringArrayListExtra("extra_info_list", infos);
            intent.putExtra("extra_info_type", 2);
            context.startActivity(intent);
        }

        /**
         * The delete button flag is sent as well, and the outcome returns under requestCode.
         */
        public static void openImageShowForResult(Activity activity, ArrayList<String> urls, boolean visSaveBtn,
                                                  boolean visDelBtn, int currentPos, int requestCode) {
            Intent intent = new Intent(activity, ImageShowActivity.class);
            intent.putStringArrayListExtra("hashcode", urls);
            intent.putExtra("save_btn_visible", visSaveBtn);
            intent.putExtra("delete_btn_visible", visDelBtn);
            intent.putExtra("select_pos", currentPos);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Combines the info list, the fixed info type 2, both button flags and the start index,
         * with a result under requestCode.
         */
        public static void openImageShowInfoForResult(Activity activity, ArrayList<String> picPaths,
                                                      ArrayList<String> infoList, boolean visSaveBtn, boolean visDelBtn, int pos, int requestCode) {
            Intent intent = new Intent(activity, ImageShowActivity.class);
            intent.putStringArrayListExtra("hashcode", picPaths);
            intent.putStringArrayListExtra("extra_info_list", infoList);
            intent.putExtra("extra_info_type", 2);
            intent.putExtra("save_btn_visible", visSaveBtn);
            intent.putExtra("delete_btn_visible", visDelBtn);
            intent.putExtra("select_pos", pos);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The contacts go under "extra_contacts" as an ArrayList (a Serializable extra), and the
         * title text under "extra_center_title_res".
         */
        public static void openContactsList(Activity activity, ArrayList<Contact> list, String title, int requestCode) {
            Intent intent = new Intent(activity, ListContactsActivity.class);
            intent.putExtra("extra_center_title_res", title);
            intent.putExtra("extra_contacts", list);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The action object and the extra data travel inside the intent, so the list screen acts
         * on copies. The result comes back under requestCode.
         */
        public static void openContactsWithAction(Activity activity, ArrayList<Contact> contacts, String title,
                                                  ListContactsWithActionActivity.ContactAction action, Serializable data, int requestCode) {
            Intent intent = new Intent(activity, ListContactsWithActionActivity.class);
            intent.putExtra("extra_contacts", contacts);
            intent.putExtra("extra_center_title_res", title);
            intent.putExtra("extra_action", action);
            intent.putExtra("extra_extra", data);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * isNameEntered goes under "extra_with_name_entered", and the picked phone contact returns
         * under requestCode.
         */
        public static void openPhoneContactSelect(Activity activity, boolean isNameEntered, int requestCode) {
            Intent i = new Intent(activity, PhoneContactSelectActivity.class);
            i.putExtra("extra_with_name_entered", isNameEntered);
            activity.startActivityForResult(i, requestCode);
        }

        /**
         * Call order matters: reset the chooser parameters, build the holder, set the holder's
         * fields, seed the app-wide selection stores, and only then launch.
         */
        public static void startCustomChooser(Context context, ChooserConfig config) {
            // resetAll runs first, before the builder and the application-wide selections are
            // filled, so whatever it resets cannot clear the values this call sets.
            ChooserParamHolder.resetAll();

            ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();

            // Config fields feed builder options under different names. For example, headerType
            // sets the header style, label the all-member label, showSearch the show-empty option and
            // extensionsTag the extension tag. Follow this chain, not the field names, to see what a
            // config value does.
            builder.withChooseMode(ChooserType.TYPE_CHOOSE_CUSTOMIZE).withActivity(config.activity)
                    .withExtensionTag(config.extensionsTag).withIncludeSelf(false).withSingleChoice(config.single)
                    .withTitleName(config.title).withShowHeader(config.selfChecked).withIncludeSelf(config.autoDeleted)
                    .withContactList(config.excludedContacts).withGroupList(config.excludedGroups)
                    .withShowEmpty(config.showSearch).withHeaderStyle(config.headerType).withAllMemberLabel(config.label);

            ChooserParamHolder holder = builder.build();
            // setAllowEmpty is applied to the built holder, after build(), from config.enabled.
            holder.setAllowEmpty(config.enabled);

            // Both branches assign the same two values, so config.extraFlag has no effect on
            // showAll or the status flag. It matters below, where it sets allowAllMember.
            if (config.extraFlag) {
                holder.showAll = config.showAll;
                holder.setStatusEnabled(config.showAllSelected);
            } else {
                holder.showAll = config.showAll;
                holder.setStatusEnabled(config.showAllSelected);
            }

            // These four fields are copied straight from the config.
            holder.showPersonOnly = config.showPersonOnly;
            holder.showOrganGroupOnly = config.showOrganGroupOnly;
            holder.showImGroup = config.showImGroup;
            holder.requestCode = config.requestCode;
            holder.allowAllMember = config.extraFlag;

            // The holder's own lists take config.selectedContacts and selectedGroups, while
            // config.contacts and config.groups go to the application-wide stores below.
            holder.setContactList(config.selectedContacts);
            holder.setGroupList(config.selectedGroups);
            holder.setChooseType(config.chosenType);

            // Seeds shared app state before the launch: the contact selection is set from
            // config.contacts, and config.groups is added to the chosen groups already held.
            // config.groups must not be null, because addAll throws NullPointerException on it.
            MoaApplication.getInstance().getContactSelection().setSelectedContacts(config.contacts);
            MoaApplication.getInstance().getChosenGroups().addAll(config.groups);

            // Launches through startChooserWithAnim, so the holder travels under "choose_param",
            // with config.animateScale as the animation flag.
            startChooserWithAnim(context, holder, config.animateScale);
        }

        /**
         * LoginType.NORMAL is sent as an enum extra under "type", and the scan outcome returns
         * under requestCode.
         */
        public static void openBarCodeLogin(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, BarCodeLoginActivity.class);
            intent.putExtra("type", BarCodeLoginActivity.LoginType.NORMAL);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The image path goes under "extra_image_path".
         */
        public static void openCatchImage(Activity activity, String path) {
            Intent intent = new Intent(activity, StoreCatchImageActivity.class);
            intent.putExtra("extra_image_path", path);
            activity.startActivity(intent);
        }

        /**
         * Wrapper with no image (imgId 0).
         */
        public static void openHint(Activity activity, String title, String hintText,
                                    String linkText, int linkStart, int linkLength, HintActivity.OnLinkClickListener listener, Parcelable param) {
            openHintFull(activity, title, 0, hintText, linkText, linkStart, linkLength, listener, param);
        }

        /**
         * The listener and the parameter travel inside the intent as copies. linkStart and
         * linkLength are passed as given, with no check against the length of linkText.
         */
        public static void openHintFull(Activity activity, String title, int imgId, String hintText, String linkText,
                                        int linkStart, int linkLength, HintActivity.OnLinkClickListener listener, Parcelable param) {
            Intent intent = new Intent(activity, HintActivity.class);
            intent.putExtra("extra_title", title);
            // An imgId of 0 leaves "extra_img" out, so the hint screen shows no image rather than
            // resource 0.
            if (imgId != 0) {
                intent.putExtra("extra_img", imgId);
            }
            intent.putExtra("extra_hint", hintText);
            intent.putExtra("extra_bottom_hint", linkText);
            intent.putExtra("extra_link_start", linkStart);
            intent.putExtra("extra_link_len", linkLength);
            intent.putExtra("extra_onlinkclick", listener);
            intent.putExtra("extra_click_param", param);
            activity.startActivity(intent);
        }

        /**
         * The logo, the state text, the info text, the topIcon value under "extra_top_color" and
         * the class to return to are sent as given.
         */
        public static void openPossitive(Activity activity, int img, String stateTitle, String hintText, int topIcon, Class<?> returnTo) {
            Intent intent = new Intent(activity, PossitiveActivity.class);
            intent.putExtra("extra_logo", img);
            intent.putExtra("extra_state_text", stateTitle);
            intent.putExtra("extra_info_text", hintText);
            intent.putExtra("extra_top_color", topIcon);
            intent.putExtra("extra_activity_return_to", returnTo);
            activity.startActivity(intent);
        }

        /**
         * Opens the app's own WebBrowserActivity with the url under "extra_url", not an external
         * browser.
         */
        public static void openWebBrowser(Context context, String url) {
            Intent intent = new Intent(context, WebBrowserActivity.class);
            intent.putExtra("extra_url", url);
            context.startActivity(intent);
        }
    }

    /**
     * Notification screens. The editor is opened with either "sid" or "notify_id", depending on
     * the method, and the content screen with the server id under "serverid".
     */
    public static class NotifyNavigator {
        public static void openNotifyEdit(Context context, long sid) {
            Intent intent = new Intent(context, NotifyNewAndEditActivity.class);
            intent.putExtra("sid", sid);
            context.startActivity(intent);
        }

        public static void openNotifyEditById(Context context, long serverId) {
            Intent intent = new Intent(context, NotifyNewAndEditActivity.class);
            intent.putExtra("notify_id", serverId);
            context.startActivity(intent);
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP: if a NotifyContentActivity is already in the task, the
         * activities above it are finished. With the default launch mode, that instance is also
         * recreated with this intent. fromActivity is a plain string.
         */
        public static void openNotifyContent(Context context, long serverId, String fromActivity, boolean showDiscussIcon) {
            Intent intent = new Intent(context, NotifyContentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("serverid", serverId);
            intent.putExtra("from_activity", fromActivity);
            intent.putExtra("showDiscuss", showDiscussIcon);
            context.startActivity(intent);
        }

        /**
         * This variant adds no CLEAR_TOP flag and returns its result under requestCode.
         */
        public static void openNotifyContentForResult(Activity activity, int requestCode, long serverId,
                                                      String fromActivity, boolean showDiscussIcon) {
            Intent intent = new Intent(activity, NotifyContentActivity.class);
            intent.putExtra("serverid", serverId);
            intent.putExtra("from_activity", fromActivity);
            intent.putExtra("showDiscuss", showDiscussIcon);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Mission screens: creation, editing, sub-items, settings, details and lists. Class arguments
     * that are null are left out of the intent, so the target sees them as absent rather than as
     * null.
     */
    public static class MissionNavigator {
        /**
         * Roles cross the intent as name() strings under "extra_view_type".
         */
        public enum MissionRole {CREATOR, PRINCIPAL, MEMBER}

        /**
         * Wrapper with no return class and 0 for both the group sid and the session sid.
         */
        public static void openMissionCreate(Activity activity, Class<?> from) {
            openMissionCreateWithSids(activity, from, null, 0, 0);
        }

        /**
         * imSessionSid goes under "extra_contact_sid". Zero values for both sids are sent as they
         * are, and the enter animation is applied after the launch.
         */
        public static void openMissionCreateWithSids(Activity activity, Class<?> from, Class<?> returnTo,
                                                     long groupSid, long imSessionSid) {
            Intent intent = new Intent(activity, MissionCreateActivity.class);
            if (from != null) {
                intent.putExtra("extra_from_what", from);
            }
            if (returnTo != null) {
                intent.putExtra("extra_return_to", returnTo);
            }
            intent.putExtra("extra_group_sid", groupSid);
            intent.putExtra("extra_contact_sid", imSessionSid);
            activity.startActivity(intent);
            AndroidUtils.applyEnterAnimation(activity);
        }

        /**
         * Same extras as openMissionCreateWithSids, but the created mission is reported back under
         * requestCode.
         */
        public static void openMissionCreateForResult(Activity activity, Class<?> from, Class<?> returnTo,
                                                      long groupSid, long imSessionSid, int requestCode) {
            Intent intent = new Intent(activity, MissionCreateActivity.class);
            if (from != null) {
                intent.putExtra("extra_from_what", from);
            }
            if (returnTo != null) {
                intent.putExtra("extra_return_to", returnTo);
            }
            intent.putExtra("extra_group_sid", groupSid);
            intent.putExtra("extra_contact_sid", imSessionSid);
            activity.startActivityForResult(intent, requestCode);
            AndroidUtils.applyEnterAnimation(activity);
        }

        public static void openMissionEdit(Activity activity, long sid, int requestCode) {
            Intent intent = new Intent(activity, MissionEditActivity.class);
            intent.putExtra("extra_task_sid", sid);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The staff list goes under "extra_staff" and the parent task sid under
         * "extra_parent_sid". The enter animation follows the launch.
         */
        public static void openMissionSubCreate(Activity activity, ArrayList<SimpleContact> contacts, long taskSid, int requestCode) {
            Intent intent = new Intent(activity, MissionSubCreateActivity.class);
            intent.putExtra("extra_staff", contacts);
            intent.putExtra("extra_parent_sid", taskSid);
            activity.startActivityForResult(intent, requestCode);
            AndroidUtils.applyEnterAnimation(activity);
        }

        /**
         * Sends the task and the staff list; the edited sub-item returns under requestCode.
         */
        public static void openMissionSubEdit(Activity activity, TaskVo taskVo, ArrayList<SimpleContact> contacts, int requestCode) {
            Intent intent = new Intent(activity, MissionSubEditActivity.class);
            intent.putExtra("extra_task_vo", taskVo);
            intent.putExtra("extra_staff", contacts);
            activity.startActivityForResult(intent, requestCode);
        }

        public static void openMissionSubEditDetails(Activity activity, TaskVo subTaskVo, int requestCode) {
            Intent intent = new Intent(activity, MissionSubEditDetailsActivity.class);
            intent.putExtra("extra_task_vo", subTaskVo);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * A null role or a null from class is left out. The settings outcome returns under
         * requestCode.
         */
        public static void openMissionSetting(Activity activity, TaskVo taskVo,
                                              MissionRole role, Class<?> from, int requestCode) {
            Intent intent = new Intent(activity, MissionSettingActivity.class);
            intent.putExtra("extra_task_vo", taskVo);
            if (role != null) {
                intent.putExtra("extra_view_type", role.name());
            }
            if (from != null) {
                intent.putExtra("extra_from_what", from);
            }
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Null class arguments are left out, and showDiscussion goes under
         * "extra_show_discuss_entry".
         */
        public static void openMissionDetails(Activity activity, long sid, Class<?> fromWhat, Class<?> returnTo, boolean showDiscussion) {
            Intent intent = new Intent(activity, MissionDetailsActivity.class);
            intent.putExtra("extra_task_sid", sid);
            if (fromWhat != null) {
                intent.putExtra("extra_from_what", fromWhat);
            }
            if (returnTo != null) {
                intent.putExtra("extra_return_to", returnTo);
            }
            intent.putExtra("extra_show_discuss_entry", showDiscussion);
            activity.startActivity(intent);
        }

        /**
         * Wrapper with the discussion entry shown.
         */
        public static void openMissionDetailsDefault(Activity activity, long sid, Class<?> fromWhat, Class<?> returnTo) {
            openMissionDetails(activity, sid, fromWhat, returnTo, true);
        }

        public static void openMissionMainList(Context activity) {
            activity.startActivity(new Intent(activity, MissionMainListActvity.class));
        }

        /**
         * Returns to the list with CLEAR_TOP and SINGLE_TOP, so an existing instance receives the
         * deleted or just-created task through onNewIntent. Each task is sent only when it is not
         * null.
         */
        public static void openMissionMainListCleared(Activity activity, TaskVo taskVoToDelete, TaskVo taskVoJustCreated) {
            Intent intent = new Intent(activity, MissionMainListActvity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (taskVoToDelete != null) {
                intent.putExtra("extra_task_deleted", taskVoToDelete);
            }
            if (taskVoJustCreated != null) {
                intent.putExtra("extra_taskvo_just_created", taskVoJustCreated);
            }
            activity.startActivity(intent);
        }

        public static void openMissionReleaseList(Context context) {
            context.startActivity(new Intent(context, MissionMineReleaseListActvity.class));
        }

        /**
         * Same as openMissionMainListCleared, for the list of released missions, from any Context.
         */
        public static void openMissionReleaseListCleared(Context context, TaskVo taskVoToDelete,
                                                         TaskVo taskVoJustCreated) {
            Intent i = new Intent(context, MissionMineReleaseListActvity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (taskVoToDelete != null) {
                i.putExtra("extra_task_deleted", taskVoToDelete);
            }
            if (taskVoJustCreated != null) {
                i.putExtra("extra_taskvo_just_created", taskVoJustCreated);
            }
            context.startActivity(i);
        }
    }

    /**
     * Store screens: the main list, accounts, products in use, orders, deliveries, invoices,
     * product details, payment, web app management, coupons and product status settings.
     */
    public static class StoreNavigator {
        public static void openStoreMainList(Activity activity) {
            activity.startActivity(new Intent(activity, StoreMainListActivity.class));
        }

        /**
         * initialTag is a short, so it is stored as a short extra and must be read back with the
         * short getter.
         */
        public static void openStoreMainListWithTag(Activity activity, short initialTag) {
            Intent intent = new Intent(activity, StoreMainListActivity.class);
            intent.putExtra("extra_initial_tag", initialTag);
            activity.startActivity(intent);
        }

        /**
         * Picks the enterprise or the personal account screen from isEnterprise; no extras are
         * sent.
         */
        public static void openAccount(Activity activity, boolean isEnterprise) {
            Intent intent = new Intent();
            intent.setClass(activity, isEnterprise ? EnterpriseAccountActivity.class : PersonalAccountActivity.class);
            activity.startActivity(intent);
        }

        /**
         * Passes a null privilege, so "extra_has_privilege" is left out.
         */
        public static void openProductsInUse(Activity activity) {
            openProductsInUseWithPrivilege(activity, (Boolean) null);
        }

        /**
         * Three-way flag: null leaves "extra_has_privilege" out, so the screen can tell absence
         * from false. true and false are unboxed and sent as a boolean.
         */
        public static void openProductsInUseWithPrivilege(Activity activity, Boolean hasPrivilege) {
            Intent intent = new Intent(activity, ProductInUseListActivity.class);
            if (hasPrivilege != null) {
                intent.putExtra("extra_has_privilege", hasPrivilege);
            }
            activity.startActivity(intent);
        }

        public static void openOrderList(Activity activity) {
            activity.startActivity(new Intent(activity, OrderListActivity.class));
        }

        /**
         * The order detail goes as one object under "extra_order_detail".
         */
        public static void openOrderDetails(Activity activity, OrderDetail detail) {
            Intent intent = new Intent(activity, OrderDetailsActivity.class);
            intent.putExtra("extra_order_detail", detail);
            activity.startActivity(intent);
        }

        /**
         * Sends the express id, time, receiver and phone for a lookup by express id.
         */
        public static void openExpressDetail(Activity activity, String expressId, long expressTime, String receiver,
                                             String receiverPhone) {
            Intent intent = new Intent(activity, ExpressDetailListActivity.class);
            intent.putExtra("extra_express_id", expressId);
            intent.putExtra("extra_express_time", expressTime);
            intent.putExtra("extra_receiver", receiver);
            intent.putExtra("extra_phone_of_rec", receiverPhone);
            activity.startActivity(intent);
        }

        /**
         * Sends only the trade id, with "extra_query_by_trade_id" set to true.
         */
        public static void openExpressDetailByTrade(Activity activity, String tradeId) {
            Intent intent = new Intent(activity, ExpressDetailListActivity.class);
            intent.putExtra("extra_trade_id", tradeId);
            intent.putExtra("extra_query_by_trade_id", true);
            activity.startActivity(intent);
        }

        /**
         * The invoice detail and the domain info go as objects. The saved setting returns under
         * requestCode.
         */
        public static void openInvoiceSetting(Activity activity, InvoiceDetail detail, DomainInfo info, boolean animate,
                                              int requestCode) {
            Intent intent = new Intent(activity, InvoiceSettingActivity.class);
            intent.putExtra("extra_invoice_detail", detail);
            intent.putExtra("extra_domain_info", info);
            intent.putExtra("extra_animate", animate);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Sends the trade id, whether a local record exists, the invoice type and the animation
         * flag, with a result under requestCode.
         */
        public static void openAskForInvoice(Activity activity, String tradeId, boolean localExist, int invoiceType,
                                             boolean animate, int requestCode) {
            Intent intent = new Intent(activity, AskforInvoiceActivity.class);
            intent.putExtra("extra_trade_id", tradeId);
            intent.putExtra("extra_local_exist", localExist);
            intent.putExtra("extra_invoice_type", invoiceType);
            intent.putExtra("extra_animate", animate);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * Runs only with an activity and a non-empty productType and productId. TextUtils.isEmpty
         * treats null and "" alike, so either one opens nothing.
         */
        public static void openProductDetailByType(Activity activity, String productType, String productId,
                                                   Class<?> returnWhenBought) {
            if (activity != null && !TextUtils.isEmpty(productType) && !TextUtils.isEmpty(productId)) {
                AppLogger.log("IntentManager", "type:" + productType);
                Intent intent;
                // Builds a fresh anonymous ArrayList of known type strings on each call and checks
                // membership. A type not listed, such as "unknownType", leaves intent null and
                // opens nothing, while "massText" opens CommonStoreDetailActivity with the product
                // id. A new product type must be added here to open at all.
                if (new ArrayList<String>() {
                    {
                        add("legworkExport");
                        add("startupSreen");
                        add("massText");
                        add("globalSearch");
                        add("workReportExport");
                        add("customerDailyReport");
                        add("nearbyCustomer");
                        add("customerFollowupTime");
                        add("workReportMerge");
                        add("customerPhotoAndAttachment");
                        add("attendanceBinding");
                        add("signatureForApproval");
                        add("reimburseExport");
                        add("showCustomerOnMap");
                        add("showLegworkOnMap");
                        add("webApp");
                        add("unreadNotifyRepeatRemind");
                        add("taskExport");
                        add("workReportRemind");
                        add("imRecordRoam");
                        add("happyBirthday");
                        add("fileSizeUnlimit");
                        add("photoTimeMark");
                        add("vipService");
                    }
                }.contains(productType)) {
                    intent = new Intent(activity, CommonStoreDetailActivity.class);
                    intent.putExtra("extra_product_id", productId);
                } else {
                    intent = null;
                }
                if (intent != null) {
                    // "extra_form_im" receives whether the DC_PROFESSION module is enabled, read
                    // at the time of the launch.
                    intent.putExtra("extra_form_im", StoreService.isModuleEnabled(ConfigureModule.DC_PROFESSION));
                    intent.putExtra("extra_product_type", productType);
                    intent.putExtra("extra_return_when_bought", returnWhenBought);
                    activity.startActivity(intent);
                }
            }
        }

        /**
         * Wrapper with isManager false.
         */
        public static void openProductDetail(Activity activity, Product product, Class<?> returnWhenBought) {
            openProductDetailAsManager(activity, product, returnWhenBought, false);
        }

        /**
         * Runs only with an activity and a product. Like openProductDetailByType, unlisted types
         * open nothing, but membership here is tested by ProductType constant instead of by
         * string.
         */
        public static void openProductDetailAsManager(Activity activity, Product product, Class<?> returnWhenBought,
                                                      boolean isManager) {
            if (activity != null && product != null) {
                Intent intent = null;
                // product.getType() is dereferenced for this log line before the membership test,
                // so a product with a null type throws NullPointerException.
                AppLogger.log("IntentManager", "type:" + product.getType().name());
                if (new ArrayList<ProductType>() {
                    {
                        add(ProductType.WORK_REPORT_EXPORT);
                        add(ProductType.LEG_WORK_EXPORT);
                        add(ProductType.CUSTOMER_DAILY_REPORT);
                        add(ProductType.STARTUP_SREEN);
                        add(ProductType.MASS_TEXT);
                        add(ProductType.NEARBY_CUSTOMER);
                        add(ProductType.CUSTOMER_FOLLOWUP_TIME);
                        add(ProductType.GLOBALSEARCH);
                        add(ProductType.WORK_REPORT_AGGREGATION);
                        add(ProductType.CUSTOMER_PHOTO_AND_ATTACHMENT);
                        add(ProductType.EXPENSES_EXPORT);
                        add(ProductType.WORKFLOW_SIGN_APPROVE);
                        add(ProductType.WRKATT_BIND_PHONE);
                        add(ProductType.FILE_SIZE_UNlIMIT);
                        add(ProductType.HAPPY_BIRTHDAY);
                        add(ProductType.PHOTO_TIME_MARK);
                        add(ProductType.STORE_CUSTOMER_MAP);
                        add(ProductType.STORE_LEGWORK_MAP);
                        add(ProductType.MISSION_EXPORT);
                        add(ProductType.WORK_REPORT_REMIND);
                        add(ProductType.IM_RECORD_ROAM);
                        add(ProductType.WEB_APP);
                        add(ProductType.NOTIFY_REMIND);
                        add(ProductType.VIP_SERVICE);
                    }
                }.contains(product.getType())) {
                    intent = new Intent(activity, CommonStoreDetailActivity.class);
                }
                if (intent != null) {
                    intent.putExtra("extra_is_manager", isManager);
                    intent.putExtra("product_info", product);
                    intent.putExtra("extra_return_when_bought", returnWhenBought);
                    activity.startActivity(intent);
                }
            }
        }

        /**
         * A null activity opens nothing. The order, the coupon and the class to return to after
         * buying are sent as given.
         */
        public static void openPayment(Activity activity, Order order, Coupon coupon, Class<?> returnWhenBought) {
            if (activity != null) {
                Intent intent = new Intent(activity, PaymentActivity.class);
                intent.putExtra("order", order);
                intent.putExtra("extra_coupon", coupon);
                intent.putExtra("extra_return_when_bought", returnWhenBought);
                activity.startActivity(intent);
            }
        }

        /**
         * The persons go as a Parcelable list under "key_extra", and the product under
         * "extra_product_key".
         */
        public static void openSubmitOrder(Activity activity, Product product, ArrayList<PersonInfo> persons,
                                           Class<?> returnWhenBought) {
            if (activity != null) {
                Intent intent = new Intent(activity, SubmitOrderActivity.class);
                intent.putExtra("extra_product_key", product);
                intent.putParcelableArrayListExtra("key_extra", persons);
                intent.putExtra("extra_return_when_bought", returnWhenBought);
                activity.startActivity(intent);
            }
        }

        public static void openScaleTranslucent(Activity activity) {
            if (activity != null) {
                activity.startActivity(new Intent(activity, ScaleTranslucentActivity.class));
            }
        }

        /**
         * Uses the fixed request code 1001, so the caller's onActivityResult must check for 1001.
         */
        public static void openScalePreview(Activity activity, ArrayList<Attachment> attachments,
                                            ImJsonParser.ImPictureOrFile picture) {
            if (activity != null) {
                Intent intent = new Intent(activity, ScalePreviewActivity.class);
                intent.putParcelableArrayListExtra("attachment_extra", attachments);
                intent.putExtra("pic_extra", picture);
                activity.startActivityForResult(intent, 1001);
            }
        }

        public static void openInvoiceOfStore(Activity activity) {
            if (activity != null) {
                activity.startActivity(new Intent(activity, InvoiceOfStore.class));
            }
        }

        public static void openWebAppManageSetting(Context context) {
            context.startActivity(new Intent(context, WebAppStoreManageSettingActivity.class));
        }

        /**
         * Mode 0 marks a new web app, and openEditWebApp sends mode 1 with the item.
         */
        public static void openNewWebApp(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, WebAppStoreNewOrEditActivity.class);
            intent.putExtra("extra_mode", 0);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The item goes under "extra_data", with mode 1; the outcome returns under requestCode.
         */
        public static void openEditWebApp(Activity activity, WebAppStoreItemVo vo, int requestCode) {
            Intent intent = new Intent(activity, WebAppStoreNewOrEditActivity.class);
            intent.putExtra("extra_data", vo);
            intent.putExtra("extra_mode", 1);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * An empty or null selection leaves "extra_selected" out, so the chooser starts with
         * nothing marked.
         */
        public static void openWebAppIconChooser(Activity activity, int requestCode, String selected) {
            Intent intent = new Intent(activity, WebAppStoreChooseIconActivity.class);
            if (!TextUtils.isEmpty(selected)) {
                intent.putExtra("extra_selected", selected);
            }
            activity.startActivityForResult(intent, requestCode);
        }

        public static void openMyCoupons(Activity activity) {
            activity.startActivity(new Intent(activity, MyCouponListActivity.class));
        }

        /**
         * The current coupon is sent as the starting selection, and the chosen coupon comes back
         * under requestCode.
         */
        public static void openCouponSelect(Activity activity, Coupon selected, int requestCode) {
            Intent intent = new Intent(activity, MyCouponSelectListActivity.class);
            intent.putExtra("extra_coupon_selected", selected);
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The product ids go as a string list under "extra_product_id".
         */
        public static void openRecommendService(Activity activity, ArrayList<String> productIds) {
            Intent intent = new Intent(activity, RecommendServiceActivity.class);
            intent.putStringArrayListExtra("extra_product_id", productIds);
            activity.startActivity(intent);
        }

        /**
         * Opens the shared status setting screen with the function name "signatureForApproval",
         * the same string listed in openProductDetailByType. The title is resolved before the
         * launch.
         */
        public static void openSignApprovalSetting(Activity activity, int status, int requestCode) {
            if (activity != null) {
                Intent intent = new Intent(activity, ProductStatusSettingActivity.class);
                intent.putExtra("setting_status", status);
                intent.putExtra("setting_title", activity.getString(R.string.workflow_sign_approval));
                intent.putExtra("setting_function_name", "signatureForApproval");
                activity.startActivityForResult(intent, requestCode);
            }
        }

        /**
         * Same screen with the function name "attendanceBinding" and its own title.
         */
        public static void openBindPhoneSetting(Activity activity, int status, int requestCode) {
            if (activity != null) {
                Intent intent = new Intent(activity, ProductStatusSettingActivity.class);
                intent.putExtra("setting_status", status);
                intent.putExtra("setting_title", activity.getString(R.string.bind_phone_wrkatt));
                intent.putExtra("setting_function_name", "attendanceBinding");
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Moment screens: creation, management, label settings, blacklist and details.
     */
    public static class MomentNavigator {
        public static void openNewMoment(Activity activity, int requestCode) {
            activity.startActivityForResult(new Intent(activity, MomentNewActivity.class), requestCode);
        }

        public static void openMomentManagement(Activity activity) {
            activity.startActivity(new Intent(activity, MomentManagementActivity.class));
        }

        public static void openMomentLabelSetting(Activity activity) {
            activity.startActivity(new Intent(activity, MomentLabelSettingActivity.class));
        }

        public static void openMomentBlacklist(Activity activity) {
            activity.startActivity(new Intent(activity, MomentBlacklistActivity.class));
        }

        /**
         * The caller's class is sent under "fromActivity" only when context is an Activity. vo is
         * sent under "shortcut" only when it is not null, and the sid always.
         */
        public static void openMomentDetail(Context context, MomentLineVo vo, long sid) {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            Intent intent = new Intent(context, MomentDetailActivity.class);
            intent.putExtra("sid", sid);
            if (vo != null) {
                intent.putExtra("shortcut", vo);
            }
            if (activity != null) {
                intent.putExtra("fromActivity", activity.getClass());
            }
            context.startActivity(intent);
        }
    }

    /**
     * Adds the caller's package name and fully qualified class name as "from_pkg" and
     * "from_activity", then starts. The intent passed in is changed in place.
     */
    public static void startWithSourceInfo(Activity activity, Intent intent) {
        intent.putExtra("from_pkg", activity.getPackageName());
        intent.putExtra("from_activity", activity.getClass().getName());
        activity.startActivity(intent);
    }

    public static void startSmsGroupSendsRecord(Activity activity) {
        activity.startActivity(new Intent(activity, SmsGroupSendsRecordActivity.class));
    }

    /**
     * The words go as a Parcelable list, and the caller's package and class are added by
     * startWithSourceInfo.
     */
    public static void startWordExplain(Activity activity, ArrayList<WordExplainActivity.Word> words) {
        Intent intent = new Intent(activity, WordExplainActivity.class);
        intent.putParcelableArrayListExtra("extra_words", words);
        startWithSourceInfo(activity, intent);
    }

    /**
     * The title and the question items are sent, with the source info added by
     * startWithSourceInfo.
     */
    public static void startCommonUseHelp(Activity activity, String title, ArrayList<QuestionItem> items) {
        Intent intent = new Intent(activity, CommonUseHelpActivity.class);
        intent.putExtra("extra_data_title", title);
        intent.putParcelableArrayListExtra("extra_data_items", items);
        startWithSourceInfo(activity, intent);
    }

    /**
     * Builds a multi-choice person chooser in disable mode, with search on, the header shown, self
     * excluded, and the group looked up by sid through GroupService before the launch. Unlike
     * startCustomChooser, it does not call ChooserParamHolder.resetAll.
     */
    public static void startPersonChooser(Activity activity, ArrayList<Contact> contacts, int extensionTag, long groupSid) {
        ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
        builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL)
                .withChooseType(ChooseMode.TYPE_DISABLE).withExtensionTag(extensionTag).withSingleChoice(false)
                .withIncludeSelf(false).withActivity(activity)
                .withSearchEnabled(true).withContactList(contacts).withShowHeader(true).withCurrentGroup(new GroupService().getGroup(groupSid));
        // The app-wide contact selection is cleared before the chooser opens, so it starts with no
        // person picked.
        MoaApplication.getInstance().getContactSelection().clear();
        Intent intent = new Intent(activity, CommonChooseActivity.class);
        intent.putExtra("choose_param", builder.build());
        activity.startActivity(intent);
    }

    /**
     * Each id list is unboxed into a long[], in order; for example [3L, 7L] becomes {3, 7}. A null
     * or empty list sends null, and a null element inside a list throws NullPointerException
     * during unboxing.
     */
    public static void startGroupFilterChoose(Activity activity, List<Long> longIds, List<Long> contactIds) {
        Intent intent = null;
        long[] longArray = null;
        long[] contactArray = null;
        if (CollectionUtils.isNotEmpty(longIds)) {
            longArray = new long[longIds.size()];
            for (int i = 0; i < longIds.size(); i++) {
                longArray[i] = longIds.get(i);
            }
        }

        if (CollectionUtils.isNotEmpty(contactIds)) {
            contactArray = new long[contactIds.size()];
            for (int i = 0; i < contactIds.size(); i++) {
                contactArray[i] = contactIds.get(i);
            }
        }

        // Besides the two arrays, the caller's class name and package name are sent under
        // "key_class_name" and "key_package_name".
        intent = new Intent(activity, GroupFilterChooseActivity.class);
        intent.putExtra("key_long_ids", longArray);
        intent.putExtra("key_contact_ids", contactArray);
        intent.putExtra("key_class_name", activity.getClass().getName());
        intent.putExtra("key_package_name", activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * The date, serverId and pid must all be positive, or nothing opens. There is no null check on
     * context.
     */
    public static void startPersonalReport(Context context, long date, long serverId, long pid) {
        if (date > 0L && serverId > 0L && pid > 0L) {
            Intent intent = new Intent(context, PersonalReportActivity.class);
            intent.putExtra("date", date);
            intent.putExtra("serverid", serverId);
            intent.putExtra("pid", pid);
            context.startActivity(intent);
        }
    }

    /**
     * The title and the items are sent with the source info added by startWithSourceInfo. Here the
     * items go through plain putExtra as an ArrayList, not through putParcelableArrayListExtra.
     */
    public static void startRevisitKnowMore(Activity activity, String title, ArrayList<QuestionItem> items) {
        Intent intent = new Intent(activity, RevisitMsgKnowMoreActivity.class);
        intent.putExtra("extra_data_title", title);
        intent.putExtra("extra_data_items", items);
        startWithSourceInfo(activity, intent);
    }

    /**
     * Work attendance detail screens.
     */
    public static class WorkAttendanceNavigator {
        /**
         * A null data opens nothing. overTime 0 opens the normal detail and any other value the
         * overtime detail. Both receive the sign date, the sid, and content under "groupname".
         */
        public static void openWorkAttendanceDetail(Context act, ShareJsonParser.ShareWorkAttendance data) {
            if (data != null) {
                Intent i = null;
                if (data.overTime == 0) {
                    i = new Intent(act, WorkAttendanceDetailActivity.class);
                } else {
                    i = new Intent(act, WorkAttendanceOverTimeDetailActivity.class);
                }
                i.putExtra("date", data.signDate);
                i.putExtra("serverid", data.sid);
                i.putExtra("groupname", data.content);
                act.startActivity(i);
            }
        }

        /**
         * Requires data, its sign position, and at least one record; only the first record
         * supplies the time and the order id. LocationInfo and WaOrderRequest are filled only to
         * be read back for the extras.
         */
        public static void openWorkAttendanceUnNormal(Context act, WaUnNormalData data) {
            if (data != null && data.signPosition != null && data.records != null && data.records.size() > 0) {
                LocationInfo locationInfo = new LocationInfo();
                locationInfo.latitude = data.signPosition.latitude;
                locationInfo.longitude = data.signPosition.longitude;
                String address = data.signPosition.address;
                WaOrderRequest request = new WaOrderRequest();
                request.orderId = data.records.get(0).detail.orderId;

                Intent i = new Intent(act, WorkAttendanceUnNormalActivity.class);
                // The address string puts longitude first. For example, lon 120.1, lat 30.2 and
                // address "North gate" give "120.1,30.2,North gate". "original_address" repeats
                // the same values in the same format.
                i.putExtra("address",
                        locationInfo.longitude + "," + locationInfo.latitude + "," + address);
                // The type is fixed at 4 and the worktype at 0 for this route.
                i.putExtra("type", 4);
                i.putExtra("time", data.records.get(0).detail.signTime);
                i.putExtra("worktype", 0);
                i.putExtra("orderid", request.orderId);
                i.putExtra("serverid", data.signPosition.serverId);
                i.putExtra("original_address",
                        data != null ? data.signPosition.longitude + "," + data.signPosition.latitude + "," + data.signPosition.address : "");
                act.startActivity(i);
            }
        }
    }

    /**
     * The CLOUD source is sent with both the annex item and the cloud line.
     */
    public static void startCloudFileDetail(Context activity, CloudLineVo cloudLineVo,
                                             AnnexViewItemVo annexViewItemVo) {
        Intent i = new Intent(activity, FileDetailActivity.class);
        i.putExtra("annex_data", annexViewItemVo);
        i.putExtra("cloud_data", cloudLineVo);
        i.putExtra("type", FileDetailActivity.FileSource.CLOUD);
        activity.startActivity(i);
    }

    /**
     * The DETAIL source is sent with the annex item only.
     */
    public static void startFileDetail(Context activity, AnnexViewItemVo annexViewItemVo) {
        Intent i = new Intent(activity, FileDetailActivity.class);
        i.putExtra("annex_data", annexViewItemVo);
        i.putExtra("type", FileDetailActivity.FileSource.DETAIL);
        activity.startActivity(i);
    }

    /**
     * The DETAIL source plus the cloud id under "cloud_id".
     */
    public static void startFileDetailWithCloudId(Context activity, AnnexViewItemVo annexViewItemVo, long cloudId) {
        Intent i = new Intent(activity, FileDetailActivity.class);
        i.putExtra("annex_data", annexViewItemVo);
        i.putExtra("type", FileDetailActivity.FileSource.DETAIL);
        i.putExtra("cloud_id",  cloudId);
        activity.startActivity(i);
    }

    /**
     * A null context opens nothing, and null pids leave "looks_people_ids" out. Otherwise the ids
     * are unboxed into a long[] in list order, and a null element throws NullPointerException.
     */
    public static void startLooksPeople(Context context, List<Long> pids, long serverId) {
        if (context != null) {
            Intent i = new Intent(context, WrkPeportLooksPeopleActivity.class);
            if (pids != null) {
                long[] array = new long[pids.size()];
                int index = 0;
                for (long id : pids) {
                    array[index++] = id;
                }
                i.putExtra("looks_people_ids", array);
            }
            i.putExtra("serverid", serverId);
            context.startActivity(i);
        }
    }

    /**
     * Adds CLEAR_TOP and SINGLE_TOP to the caller's intent object and starts it. The intent is
     * changed in place, and no FLAG_ACTIVITY_NEW_TASK is added.
     */
    public static void startIntentNewTask(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
