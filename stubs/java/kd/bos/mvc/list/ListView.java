// Stand-in for the host platform's list view (kd.bos.mvc, form "bos_list"): the stored records of a bill and their selection.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.host.FormMeta;
import stubs.host.Runner;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a bill's records in memory. refresh() loads the bill's header fields through
 * BusinessDataServiceHelper with the list filter, then keeps only records that match every
 * non-empty common-filter default, clears the selection and prints the rows. select() checks each
 * index and makes the last one the focus row. getSelectedRows() and getFocusRow() turn those rows
 * into pk-and-number rows.
 */
public class ListView extends FormView {
    private final List<DynamicObject> records = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private int[] selected = new int[0];
    private int focus = -1;

    public String getBillFormId() {
        return ((ListShowParameter) showParameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    /** The common filter columns: every header field of the bill, base data by number. */
    public List<FilterColumn> filterColumns() {
        if (filterColumns.isEmpty() && meta != null) {
            for (FormMeta.FieldInfo f : meta.fields.values()) {
                if (f.entry == null) {
                    filterColumns.add(new FilterColumn("basedata".equals(f.type) ? f.key + ".number" : f.key));
                }
            }
        }
        return filterColumns;
    }

    /** Reloads the records (list filter and common-filter defaults applied) and prints them. */
    public void refresh() {
        records.clear();
        List<QFilter> qfs = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
        StringBuilder props = new StringBuilder("id");
        for (FormMeta.FieldInfo f : meta.fields.values()) {
            if (f.entry == null && !"id".equals(f.key)) {
                props.append(',').append(f.key);
            }
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(getBillFormId(), props.toString(),
                qfs == null || qfs.isEmpty() ? null : qfs.toArray(new QFilter[0]));
        for (DynamicObject o : objs) {
            boolean keep = true;
            for (FilterColumn c : filterColumns) {
                if (c.getDefaultValue() != null && !c.getDefaultValue().isEmpty()) {
                    Object v = o.get(c.getFieldName());
                    String ref = c.getFieldName().endsWith(".number") ? c.getFieldName().substring(0, c.getFieldName().length() - 7) : null;
                    Object refObj = ref != null && o.containsProperty(ref) ? o.get(ref) : null;
                    // a base-data column's default value is the pk of the chosen record (or its number)
                    keep &= v != null && Runner.format(v, false).equals(c.getDefaultValue())
                            || refObj instanceof DynamicObject && String.valueOf(((DynamicObject) refObj).getPkValue()).equals(c.getDefaultValue());
                }
            }
            if (keep) {
                records.add(o);
            }
        }
        selected = new int[0];
        focus = -1;
        print();
    }

    /** Prints the rows as the list shows them. */
    public void print() {
        Runner.print("list: " + getBillFormId() + " " + records.size() + " rows");
        for (int i = 0; i < records.size(); i++) {
            DynamicObject o = records.get(i);
            StringBuilder sb = new StringBuilder();
            for (String k : new String[]{"id", "number", "name", "status", "enable"}) {
                if (o.containsProperty(k) && o.get(k) != null) {
                    sb.append(sb.length() == 0 ? "" : ", ").append(k).append('=').append(Runner.format(o.get(k), true));
                }
            }
            Runner.print("row: list#" + i + " {" + sb + "}");
        }
    }

    public void select(int[] rows) {
        for (int r : rows) {
            if (r < 0 || r >= records.size()) {
                throw new IndexOutOfBoundsException("the list has no row " + r);
            }
        }
        selected = rows;
        focus = rows.length == 0 ? -1 : rows[rows.length - 1];
    }

    private ListSelectedRow row(int i) {
        DynamicObject o = records.get(i);
        return new ListSelectedRow(o.getPkValue(), o.containsProperty("number") ? o.getString("number") : null);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int r : selected) {
            c.add(row(r));
        }
        return c;
    }

    public ListSelectedRow getFocusRow() {
        return focus < 0 ? null : row(focus);
    }
}
