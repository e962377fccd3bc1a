package kd.sit.itc.business.taxtask;

import static kd.sit.itc.business.TestData.insert;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/** Test data of the tax data basics: a March 2024 task of one tax unit, tax file versions, declarations. */
public final class TaxDataBasicFixture {

    public static final Date LONG_AGO = day("2020-01-01");
    public static final Date FOREVER = day("9999-12-31");

    private TaxDataBasicFixture() {
    }

    public static Date day(String day) {
        return new Date(Timestamp.valueOf(day + " 00:00:00").getTime());
    }

    /** A local-calculation task of March 2024 for the tax unit, not ended, status DEFAULT; returns its id. */
    public static long task(long taxUnit) {
        long period = insert("sitbs_taxperiod", "startdate", day("2024-03-01"), "enddate", day("2024-03-31"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("number", "T" + taxUnit);
        task.set("taxtasktype", "1");
        task.set("taskstatus", "0");
        task.set("endstatus", "0");
        task.set("taxperiod", period);
        task.set("taxenddate", day("2024-03-31"));
        task.getDynamicObjectCollection("taxtaskunitentry").addNew().set("taxunit", taxUnit);
        helper.saveOne(task);
        return task.getLong("id");
    }

    public static TaxTaskEntity entity(long taskId) {
        return TaxTaskServiceHelper.loadTaxTaskEntity(taskId).getData();
    }

    /** A history version of the tax file boid, in status C; returns its id. */
    public static long version(long boid, long taxUnit, String taxStatus, Date bsed, Date bsled, Object... more) {
        Object[] values = {"boid", boid, "taxunit", taxUnit, "taxstatus", taxStatus, "bsed", bsed, "bsled", bsled,
                "iscurrentversion", "0", "status", "C", "datastatus", "1"};
        Object[] all = new Object[values.length + more.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return insert("itc_taxfile", all);
    }

    /** An active tax file valid from long ago, with an employment version over the same time; returns the version id. */
    public static long activeFile(long boid, long taxUnit) {
        employment(boid, LONG_AGO);
        return version(boid, taxUnit, "1", LONG_AGO, FOREVER);
    }

    /** An employment version of the tax file boid valid from bsed on; returns its id. */
    public static long employment(long boid, Date bsed) {
        return insert("itc_employment", "taxfile", boid, "bsed", bsed, "bsled", FOREVER, "iscurrentversion", "0");
    }

    /** A declared record of the boid behind a tax data basic of an earlier task pointing at the versions. */
    public static long declared(long boid, long taxFileVersion, long employment, int changeType, Date modifyTime) {
        long basic = insert("itc_taxdatabasic", "taxfile", taxFileVersion, "taxfileboid", boid, "employment", employment, "status", "C");
        return insert("itc_persondeclarerecord", "taxfile", boid, "taxdatabasicid", basic, "changetype", String.valueOf(changeType),
                "declarestatus", "1", "modifytime", modifyTime);
    }

    /** The live tax data basics of the task (status not D). */
    public static DynamicObject[] basics(long taskId) {
        return new HRBaseServiceHelper("itc_taxdatabasic").query("", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("taxtask", "=", taskId)}, "taxfileboid");
    }
}
