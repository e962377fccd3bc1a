// Stand-in for the shared tax library's data-operation helpers.
package kd.sit.sitbp.business.servicehelper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class SitDataServiceHelper {

    /** Options that let an operation skip the permission checks. */
    public static OperateOption unLimitPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        return option;
    }

    /** The message of a failed operation with each of its error messages. */
    public static String resolveMessage(OperationResult result) {
        String details = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
        String message = result.getMessage() == null ? "" : result.getMessage();
        return details.isEmpty() ? message : message.isEmpty() ? details : message + "\n" + details;
    }
}
