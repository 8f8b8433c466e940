/*
 * Builds the subscription timeline of follow-up records and legworks in two ways. getLocalLine
 * reads both kinds from the local database, merges them, keeps at most count items and attaches
 * the read point stored per type in personal configuration. getNetLine fetches the same page
 * through FollowupNet and saves the reply. It then refreshes linked customers and sales
 * opportunities, carries pictures and attachments over from the caller's local copy, deletes local
 * items the server no longer returns, and on the first page stores the new read point. Type 0
 * includes legworks and uses the CCR read point key, while type 1 uses records only and the SCR
 * key and also refreshes sales opportunities.
 */
package com.garsadex.pocket.subscribe.model;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.BaseService;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.legwork.db.legwork.LegWorkDbHelper;
import com.garsadex.pocket.legwork.db.record.ComRecordDbHelper;
import com.garsadex.pocket.legwork.pojo.ComRecord;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.legwork.service.ComRecordService;
import com.garsadex.pocket.legwork.service.ComRecordService.LegworkRecordType;
import com.garsadex.pocket.legwork.vo.ComRecordLineVo;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.subscribe.model.data.FollowupData;
import com.garsadex.pocket.subscribe.vo.SubscribeLineVo;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscribeLineService extends BaseService {

    /**
     * 本地获取订阅号消息列表
     * 
     * @param type
     * @param curPointTime
     * @param count
     * @return
     */
    public static CallbackResult<SubscribeLineVo> getLocalLine(int type, long curPointTime, int count) {
        logStart("CrService", "getLineLocal", "module=" + type + ", prevTime=" + curPointTime + ", count=" + count);
        CallbackResult<SubscribeLineVo> result = new CallbackResult<SubscribeLineVo>();
        SubscribeLineVo vo = new SubscribeLineVo();

        // If the query throws, the empty list stays and the merge goes on with legworks alone.
        List<ComRecord> recordList = new ArrayList<ComRecord>();
        try {
            recordList = ComRecordDbHelper.queryFollowUp(type, curPointTime, count);
        } catch (SQLException e) {
            logException("CrService", "getLineLocal", "ImplDaoInstanceFactory.getComRecordDao().queryFollowUp", e);
        }

        List<LegWork> legWorkList = new ArrayList<LegWork>();
        // Legworks take part only for type 0. After the merge, the combined list is cut to count
        // items, so 30 merged items with count 20 keep the first 20, and 5 items keep all 5.
        if (type == 0) {
            try {
                legWorkList = LegWorkDbHelper.queryFollowUp(curPointTime, count);
            } catch (SQLException e) {
                logException("CrService", "getLineLocal", "LegWorkDaoImpl.dao.queryFollowUp", e);
            }
        }

        /** 拼到一起 **/
        List<ComRecordLineVo> qList = ComRecordLineVo.Builder.merge(recordList, legWorkList);
        /**
         * 最多保留count条
         */
        vo.lineVos = qList.subList(0, qList.size() < count ? qList.size() : count);

        // Only types 0 and 1 have a read point key; any other type leaves configure null and
        // readPointTime 0.
        PersonalConfigure configure = null;
        if (type == 0) {
            configure = PersonalConfigureService.get(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, "");
        } else if (type == 1) {
            configure = PersonalConfigureService.get(ConfigureModule.SCR_SUBSCRIBE_READ_POINT, "");
        }
        long oldPointTime = 0;
        if (configure != null) {
            try {
                // The stored text is the decimal form that getNetLine saves; text that does not
                // parse as a long leaves the read point at 0.
                oldPointTime = Long.valueOf(configure.configureJson);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        vo.readPointTime = oldPointTime;

        result.data = vo;

        logResult("CrService", "getLineLocal", result);
        return result;
    }

    /**
     * 网络获取订阅消息列表
     * 
     * @param localVoCopy
     * @param type
     * @param curPointTime
     * @param count
     * @return
     */
    public static CallbackResult<SubscribeLineVo> getNetLine(SubscribeLineVo localVoCopy, final int type, long curPointTime, int count) {
        logStart("CrService", "getLineNet", "localVoCopy= " + localVoCopy + ", module=" + type + ", prevTime=" + curPointTime + ", count=" + count);
        CallbackResult<SubscribeLineVo> result = new CallbackResult<SubscribeLineVo>();
        try {
            // This local copy is where pictures and attachments are taken from, and its ids are
            // the candidates for deletion.
            final SubscribeLineVo finalLocalVo = new SubscribeLineVo(localVoCopy);

            // 因为有可能是跟进，也有可能是业务跟进，所以这里要分离出业务跟进和跟进
            final List<Long> leftCustomerRecord = new ArrayList<Long>();
            final List<Long> leftLegwork = new ArrayList<Long>();
            // Ids are split by kind because legworks and records are deleted through different
            // helpers; each list starts with every local id and later loses the ones the server
            // returns.
            if (finalLocalVo != null && CollectionUtils.isNotEmpty(finalLocalVo.lineVos)) {
                for (ComRecordLineVo crlVo : finalLocalVo.lineVos) {
                    if (crlVo.type == LegworkRecordType.LEGWORK) {
                        leftLegwork.add(crlVo.id);
                    } else {
                        leftCustomerRecord.add(crlVo.id);
                    }
                }
            }

            // rs is the final alias through which the anonymous callback fills the result returned
            // below.
            final CallbackResult<SubscribeLineVo> rs = result;
            // 更新数据库
            com.garsadex.pocket.subscribe.model.FollowupNet.loadFollowupsOfOthers(type, curPointTime, count, new ResultCallback() {

                @Override
                public <T> void onResult(CallbackResult<T> cr) {
                    // On error rs.data stays unset, and nothing is saved or deleted.
                    if (cr.isError) {
                        rs.isError = true;
                        rs.errorCode = cr.errorCode;
                    } else {
                        FollowupData fData = (FollowupData) cr.data;
                        List<LegWork> legworks = new ArrayList<LegWork>();
                        List<ComRecord> comRecords = new ArrayList<ComRecord>();

                        // comRecords and legworks start empty and are read afterwards as the items
                        // to merge, so they hold only what these save calls put in them.
                        ComRecordService.saveRecords(fData.records, comRecords);
                        // As in getLocalLine, legworks are saved only for type 0.
                        if (type == 0) {
                            ComRecordService.saveLegworks(fData.legworks, legworks);
                        }
                        // 刷新关联的客户
                        Set<Long> customerSids = new HashSet<Long>();
                        // Record customer ids are kept only when positive, legwork customer ids
                        // are added as they are, and the set drops duplicates before the single
                        // batch load.
                        for (ComRecord r : comRecords) {
                            if (r.customerServerId > 0) {
                                customerSids.add(r.customerServerId);
                            }
                        }
                        for (LegWork l : legworks) {
                            customerSids.add(l.customerId);
                        }
                        CustomerService.loadCustomers(customerSids, false);


                        // 刷新关联的商机
                        if (type == 1) {
                            // Sales opportunities linked to records are reloaded only for type 1,
                            // again skipping ids that are not positive.
                            Set<Long> oppSids = new HashSet<Long>();
                            for (ComRecord r : comRecords) {
                                if (r.salesOppServerId > 0) {
                                    oppSids.add(r.salesOppServerId);
                                }
                            }

                            SalesOppCounter.loadSalesOpps(oppSids, false);
                        }

                        SubscribeLineVo localVo = new SubscribeLineVo();

                        // 拼到一起
                        List<ComRecordLineVo> qList = ComRecordLineVo.Builder.merge(comRecords, legworks);

                        // 保留本地原有的图片等附件
                        if (finalLocalVo != null && CollectionUtils.isNotEmpty(finalLocalVo.lineVos)) {
                            // Every new item is compared with every old one, so the cost grows
                            // with the product of the two list sizes; a new item with no old match
                            // keeps whatever pictures and attachments the merge gave it.
                            for (ComRecordLineVo crlVoNew : qList) {
                                for (ComRecordLineVo crlVoOld : finalLocalVo.lineVos) {
                                    // Items are matched on id and type together, because
                                    // legworks and records keep their ids in separate lists and
                                    // may share an id.
                                    if (crlVoNew.id == crlVoOld.id && crlVoNew.type == crlVoOld.type) {
                                        crlVoNew.pictures = crlVoOld.pictures;
                                        crlVoNew.attachments = crlVoOld.attachments;
                                    }
                                }
                            }
                        }

                        localVo.lineVos = qList;

                        // Each id the server returned is taken out of its own kind's list, leaving
                        // the ids to delete; for example, local legworks 11 and 12 with only
                        // legwork 11 returned leave 12 in leftLegwork.
                        if (CollectionUtils.isNotEmpty(localVo.lineVos)) {
                            for (ComRecordLineVo crlVoNew : localVo.lineVos) {
                                if (crlVoNew.type == LegworkRecordType.LEGWORK) {
                                    leftLegwork.remove(crlVoNew.id);
                                } else {
                                    leftCustomerRecord.remove(crlVoNew.id);
                                }
                            }
                        }

                        // 删除服务器已不再返回的本地记录
                        try {
                            // Each delete has its own try, so a failure on legworks still lets the
                            // record delete run.
                            LegWorkDbHelper.batchDelete(leftLegwork);
                        } catch (SQLException e) {
                            SubscribeLineService.logException("CrService", "getLineNet", "LegWorkDaoImpl.dao.batchDelete", e);
                        }
                        try {
                            ComRecordDbHelper.batchDelete(leftCustomerRecord);
                        } catch (SQLException e) {
                            SubscribeLineService.logException("CrService", "getLineNet", "ImplDaoInstanceFactory.getComRecordDao().batchDelete", e);
                        }

                        // 首页时更新阅读节点
                        if (curPointTime <= 0) {
                            // A curPointTime of 0 or less marks the first page: the server's read
                            // point is saved under the type's key and returned. On later pages the
                            // read point from the local copy is kept instead, or 0 without one.
                            try {
                                if (type == 0) {
                                    PersonalConfigureService.save(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, String.valueOf(fData.readPointTime), "");
                                } else if (type == 1) {
                                    PersonalConfigureService.save(ConfigureModule.SCR_SUBSCRIBE_READ_POINT, String.valueOf(fData.readPointTime), "");
                                }
                            } catch (SQLException e) {
                                SubscribeLineService.logException("CrService", "getLineNet", "PersonalConfigureService.saveConfigure", e);
                            }
                            localVo.readPointTime = fData.readPointTime;
                        } else {
                            // 第一个点时间不刷新
                            localVo.readPointTime = finalLocalVo != null ? finalLocalVo.readPointTime : 0;
                        }

                        // 已删除的id记录
                        localVo.deletedLegworkIds = leftLegwork;
                        // The same lists that drove the deletes are returned, so the caller sees
                        // which ids were removed.
                        localVo.deletedRecordIds = leftCustomerRecord;

                        rs.data = localVo;
                    }
                }
            });
        } catch (IOException e) {
            // An IOException from starting the request gives the network error result and any
            // other exception the generic one; in both cases the result filled by the callback is
            // not returned.
            logException("CrService", "getLineNet", "CrProtobufNet.getFollowups", e);
            return CallbackUtils.netExceptionResult();
        } catch (Exception e) {
            logException("CrService", "getLineNet", "CrProtobufNet.getFollowups", e);
            return CallbackUtils.exceptionResult();
        }

        // result carries data or an error code only if the callback has run by the time
        // loadFollowupsOfOthers returns; otherwise it is returned as created.
        logResult("CrService", "getLineNet", result);
        return result;
    }

}
