/*
 * Reads tax data basic records and deduction records for tax task guide imports, and writes the
 * result of an import or a clear back in one transaction. The two loaders only query with filters
 * the caller builds. saveTaxDeduct first runs the deduction operation and then saves the tax data
 * basic records. If either step fails, it marks the transaction for rollback and moves the batch's
 * successes to failures.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税任务向导导入数据的读写
 */
public class TaxTaskGuideImportDBServiceHelper {

    /**
     * 加载计税档案
     */
    public static List<DynamicObject> loadTaxBasicData(QFilter[] filters) {
        // Turns the queried array into a fixed-size list view. Callers can set fields on the
        // objects but cannot add or remove entries.
        return Arrays.asList(new HRBaseServiceHelper("itc_taxdatabasic")
                .query("id,bizstatus,taxdeductusestatus,taxfile.number,taxfile.person.name", filters));
    }

    /**
     * 加载专项附加扣除数据
     */
    public static List<DynamicObject> loadTaxDeductData(QFilter[] filters) {
        // Only the id and the linked tax data basic id are selected, so callers can match
        // deductions to tax data basic records and delete them by id.
        return Arrays.asList(new HRBaseServiceHelper("itc_taxdeduct").query("id,taxdatabasic.id", filters));
    }

    /**
     * 保存专项附加扣除数据：导入时保存扣除数据，撤销导入（清除）时删除扣除数据；计税档案的专扣导入状态随之更新。
     * 失败时整批回滚，扣除数据全部转为失败，结果带失败信息。
     */
    public static void saveTaxDeduct(BatchResult<DynamicObject> deductResult, List<DynamicObject> taxDataBasicList, TaxTaskEntity taxTaskEntity,
                                     TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, boolean newTx) {
        // The operation code decides the direction. A yes code means import: deductions are saved
        // and bizstatus becomes YES. Any other code means clear: deductions are deleted and
        // bizstatus becomes NO.
        boolean imported = TaxTaskGuideOpEnum.isYes(opEnum.getCode());
        for (DynamicObject taxDataBasic : taxDataBasicList) {
            // Runs before the transaction opens, so these in-memory changes stay on the objects
            // even when the saves are rolled back.
            taxDataBasic.set("bizstatus", imported ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
        }
        // newTx opens a transaction of its own. Otherwise the work joins the caller's transaction,
        // and a rollback mark then also affects the caller.
        TXHandle required = newTx ? TX.requiresNew() : TX.required();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
        try {
            // Only records in the success part of deductResult are saved or deleted. Permission
            // checks are lifted through the operate option.
            OperationResult res = opImpl.localInvokeOperation(imported ? "save" : "delete",
                    deductResult.getSuccessResult().toArray(new DynamicObject[0]), operateOption);
            // The tax data basic records are saved only after the deduction step succeeded. A
            // failure in either step reaches the throw below.
            if (res.isSuccess()) {
                res = opImpl.localInvokeOperation("save", taxDataBasicList.toArray(new DynamicObject[0]), operateOption);
            }
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        } catch (Exception e) {
            // Every exception is handled here, including the KDBizException thrown above and
            // errors raised inside the operations.
            required.markRollback();
            deductResult.ofSuccess(false)
                    .ofStatus(ResultStatusEnum.ERROR.getCode())
                    .ofMessage(ResManager.loadKDString("{0}失败：{1}。", "TaxTaskGuideImportDBServiceHelper_0", "sit-itc-business",
                            opEnum.loadKDString(), e.getMessage()));
            // Must run before the clear, so the records are still in the success list when they
            // are passed as failures.
            deductResult.addFailResult(deductResult.getSuccessResult(), e.getMessage(), ResultStatusEnum.ERROR.getCode());
            deductResult.getSuccessResult().clear();
        } finally {
            // Runs on both paths, so the handle is closed after either a commit or a rollback
            // mark.
            required.close();
        }
    }
}
