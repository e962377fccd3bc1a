// Stand-in for the shared tax library's scheduled task over business objects. The job parameters
// name the business entity ("entityNumber") and the object the run is for ("bizObjId"); execute
// finds the entity's rows that pass buildBizQFilter and calls executeBiz once per row with its id.
// The parameters are the rule parameters: one map, shared by every call and seen by the caller.
package kd.sit.sitbp.business.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public abstract class SITBizAbstractTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> ruleParas) throws KDException {
        String entityNumber = (String) ruleParas.get("entityNumber");
        Long bizObjId = BaseDataConverter.convert(ruleParas.get("bizObjId"), Long.class);
        QFilter filter = buildBizQFilter(requestContext, ruleParas, bizObjId == null ? 0L : bizObjId);
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).query("id", new QFilter[]{filter}, "id")) {
            executeBiz(requestContext, ruleParas, row.getLong("id"));
        }
    }

    protected abstract QFilter buildBizQFilter(RequestContext context, Map<String, Object> ruleParas, long bizObjId);

    public abstract void executeBiz(RequestContext requestCtx, Map<String, Object> ruleParas, Object bizObjId);
}
