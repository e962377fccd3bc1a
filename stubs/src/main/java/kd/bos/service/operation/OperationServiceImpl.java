// Stand-in for the platform's operation service. "save" stores the objects (new ones get their
// id), "delete" (also as "donothing_delete") removes them; both in one transaction. Other operations are not known here and
// fail with a message.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ObjectStore;

public class OperationServiceImpl {

    /**
     * Here the option is ignored and no validators or operation plugins run. The platform's
     * service applies both and runs whatever operations the entity's metadata configures.
     */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("donothing_delete".equals(operationKey)) {
            operationKey = "delete";
        }
        if (!"save".equals(operationKey) && !"delete".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("Unknown operation " + operationKey);
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                if ("save".equals(operationKey)) {
                    ObjectStore.save(objects);
                } else {
                    List<Long> ids = new ArrayList<>();
                    for (DynamicObject object : objects) {
                        ids.add(object.getLong("id"));
                    }
                    if (objects.length > 0) {
                        ObjectStore.delete(objects[0].getDynamicObjectType().getName(), ids);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
        }
        for (DynamicObject object : objects) {
            result.getSuccessPkIds().add(object.getPkValue());
        }
        return result;
    }
}
