// Stand-in for the shared tax library's unit of tax calculation: one tax file's tax data (a basic
// with its categories) and its raw data, one wrapper per raw data basic in the order they were
// added, with free extra parameters.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalUnit {

    private TaxDataWrapper taxData;
    private final Map<String, TaxDataWrapper> taxRawDataMap = new LinkedHashMap<>();
    private final Set<Long> catIds = new LinkedHashSet<>();
    private final Map<String, Object> extraParams = new HashMap<>();

    public TaxDataWrapper getTaxData() {
        return taxData;
    }

    public void setTaxData(TaxDataWrapper taxData) {
        this.taxData = taxData;
    }

    public void setTaxDataBasic(DynamicObject taxDataBasic) {
        this.taxData = new TaxDataWrapper(taxDataBasic);
    }

    public void addTaxData(DynamicObject taxData) {
        this.taxData.addCategoryData(taxData);
    }

    /** The raw data by raw data basic id (the live map). */
    public Map<String, TaxDataWrapper> getTaxRawDataMap() {
        return taxRawDataMap;
    }

    public void addTaxRawDataBasic(DynamicObject rawDataBasic) {
        taxRawDataMap.put(String.valueOf(rawDataBasic.getLong("id")), new TaxDataWrapper(rawDataBasic));
    }

    /** Adds a raw category to the wrapper of its raw data basic; one of another basic is left out. */
    public void addTaxRawData(DynamicObject rawData) {
        TaxDataWrapper wrapper = taxRawDataMap.get(String.valueOf(rawData.getLong("taxdatabasic.id")));
        if (wrapper != null) {
            wrapper.addCategoryData(rawData);
        }
    }

    public void addCatIds(long catId) {
        catIds.add(catId);
    }

    public Object getExtraParam(String key) {
        return extraParams.get(key);
    }

    public void setExtraParam(String key, Object value) {
        extraParams.put(key, value);
    }
}
