package kd.sit.itc.business.taxtask;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.STConverter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 个税任务与个税任务模板的公共校验: tax units already taken in a period, exchange rates of the
 * template's foreign currencies, and the naming sample of the tasks made from a template.
 */
public class TaxTaskAndTaxTaskTplHelper {

    /**
     * 模板中已存在于相同个税期间的其他个税任务的纳税单位
     * @return the tax units (hbss_taxunit) of the template that a task of the period already holds
     */
    public static List<DynamicObject> checkSameTaxPeriodTaxUnit(DynamicObject taxPeriod, DynamicObject tplDy) {
        Set<Long> usedTaxUnitIds = new HashSet<>();
        DynamicObject[] taxTasks = new HRBaseServiceHelper("itc_taxtask").query("id,taxtaskunitentry.taxunit",
                new QFilter[]{new QFilter("taxperiod", "=", taxPeriod.getLong("id"))});
        for (DynamicObject taxTask : taxTasks) {
            taxTask.getDynamicObjectCollection("taxtaskunitentry").forEach(entry -> usedTaxUnitIds.add(entry.getLong("taxunit")));
        }
        return tplDy.getDynamicObjectCollection("taxtasktplunitent").stream()
                .filter(entry -> usedTaxUnitIds.contains(entry.getLong("taxunit")))
                .map(entry -> entry.getDynamicObject("taxunit")).collect(Collectors.toList());
    }

    /**
     * 校验模板的外币在汇率日期是否有有效的汇率
     * @return the names of the currencies without a rate in the table on that date, joined by "、";
     *         "" when every currency has one
     */
    public static String ValidateCurAndRateDate(DynamicObject tplDy, long exRateTableId, Date exRateDate) {
        Date day = SITDateTimeUtils.getDayDate(exRateDate);
        QFilter filter = new QFilter("exratetable", "=", exRateTableId);
        filter.and("effectdate", "<=", day);
        filter.and("expirydate", ">=", day);
        Set<Long> ratedCurrencyIds = new HashSet<>();
        for (DynamicObject rate : new HRBaseServiceHelper("bd_exrate").query("currency", new QFilter[]{filter})) {
            ratedCurrencyIds.add(rate.getLong("currency"));
        }
        StringJoiner failed = new StringJoiner("、");
        for (DynamicObject currency : tplDy.getDynamicObjectCollection("foreigncurrency")) {
            if (!ratedCurrencyIds.contains(currency.getLong("fbasedataid_id"))) {
                failed.add(currency.getString("fbasedataid.name"));
            }
        }
        return failed.toString();
    }

    /**
     * 个税任务的命名样例：模板名称_期间开始年月，再加上给出的后缀（如序号）
     */
    public static LocaleString setNameSample(DynamicObject tplDy, DynamicObject taxPeriod, String suffix) {
        String sample = tplDy.getLocaleString("name").getLocaleValue_zh_CN() + "_"
                + SITDateTimeUtils.format(taxPeriod.getDate("startdate"), "yyyyMM") + (suffix == null ? "" : suffix);
        LocaleString nameSample = new LocaleString(sample);
        nameSample.setLocaleValue_zh_TW(STConverter.sc2tc(sample));
        return nameSample;
    }
}
