// Replacement of the vendor's base library (kd.occ.ocbase): filters of lookups (F7) and select column lists.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Restricting the records a lookup (F7) lists, before it opens.
 */
public final class F7Utils {

    private F7Utils() {
    }

    /**
     * Adds {@code filter} to the filters of the list the lookup opens (its list filter parameter),
     * so only records passing it are listed. A null filter adds nothing.
     */
    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        if (e == null || filter == null) {
            return;
        }
        FormShowParameter showParameter = e.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).getListFilterParameter().getQFilters().add(filter);
        } else {
            e.addCustomQFilter(filter);
        }
    }

    /**
     * Limits the lookup to the records whose id is one of {@code ids} (for example the channels
     * {@code CUserHelper.getAuthorizedChannelFilter()} gives), as a custom filter of the event; no
     * ids leaves nothing to pick.
     */
    public static void addCustomF7Filter(BeforeF7SelectEvent e, Collection<Long> ids) {
        if (e == null) {
            return;
        }
        List<Long> idList = ids == null ? new ArrayList<>(0) : new ArrayList<>(ids);
        e.addCustomQFilter(new QFilter("id", "in", idList));
    }

    /** The column names joined with "," as a select list. */
    public static String getSelectCols(String... cols) {
        if (cols == null || cols.length == 0) {
            return "";
        }
        return String.join(",", cols);
    }
}
