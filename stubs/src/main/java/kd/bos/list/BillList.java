// Stand-in for the platform's list control of a bill. The host keeps it on its form: the view, the
// entity listed, the visible columns (field key to caption, in order), the selected rows and the
// user's data-permission filters, and the filters it shows its rows with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BillList {

    private final IFormView view;
    private final String entityName;
    private final Map<String, String> columns = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private final FilterParameter filterParameter = new FilterParameter();

    public BillList(IFormView view, String entityName) {
        this.view = view;
        this.entityName = entityName;
    }

    public IFormView getView() {
        return view;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** The visible columns, field key to caption. */
    public Map<String, String> getColumns() {
        return columns;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    /** The filters the list currently shows its rows with. */
    public FilterParameter generalFilterParameter() {
        return filterParameter;
    }
}
