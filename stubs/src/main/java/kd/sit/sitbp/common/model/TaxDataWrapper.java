// Stand-in for the shared tax library's wrapper of one basic row (a tax data basic or a raw data
// basic) with its category rows, keyed by tax category id, and an index of the item lines of the
// categories by category and tax item, kept from addItem until clearItems.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataWrapper {

    private final DynamicObject basicData;
    private final Map<Long, DynamicObject> categoryData = new LinkedHashMap<>();
    private final Map<Long, Map<Long, DynamicObject>> items = new HashMap<>();

    public TaxDataWrapper(DynamicObject basicData) {
        this.basicData = basicData;
    }

    public DynamicObject getBasicData() {
        return basicData;
    }

    public Object getBasicProp(String prop) {
        return basicData.get(prop);
    }

    public void setBasicProp(String prop, Object value) {
        basicData.set(prop, value);
    }

    /** The category rows by tax category id (the live map). */
    public Map<Long, DynamicObject> getCategoryData() {
        return categoryData;
    }

    public DynamicObject getCategory(Long categoryKey) {
        return categoryData.get(categoryKey);
    }

    public void addCategoryData(DynamicObject category) {
        categoryData.put(category.getLong("taxcategory.id"), category);
    }

    public DynamicObject getItem(long taxItemId, Long categoryKey) {
        Map<Long, DynamicObject> categoryItems = items.get(categoryKey);
        return categoryItems == null ? null : categoryItems.get(taxItemId);
    }

    public void addItem(DynamicObject item, Long categoryKey) {
        items.computeIfAbsent(categoryKey, key -> new HashMap<>()).put(item.getLong("taxitem.id"), item);
    }

    /** Removes the item lines of every category. */
    public void clearItems() {
        for (DynamicObject category : categoryData.values()) {
            category.getDynamicObjectCollection("entryentity").clear();
        }
        items.clear();
    }
}
