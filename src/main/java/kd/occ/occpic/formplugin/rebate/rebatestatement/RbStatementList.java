/*
 * List plugin for rebate statements that adds area and office filter items on top of
 * RbStatementBaseList. Outside business-org mode it also hides the area and office name columns,
 * matching the fields RbStatementEdit hides on the form.
 */
package kd.occ.occpic.formplugin.rebate.rebatestatement;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.occ.ocbase.common.util.SysParamsUtil;

public class RbStatementList extends RbStatementBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        // The inherited helpers fill the filter combo items, keyed by the list field names of the
        // area department and the office.
        initAreaFilterComboItem(e, "areadept.name");
        initOfficeFilterComboItem(e, "office.name");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean isBusinessorg = SysParamsUtil.isBusinessOrg();
        // In business-org mode nothing is changed; otherwise the area and office columns are
        // hidden.
        if (!isBusinessorg) {
            List<IListColumn> columns = args.getListColumns();
            for (IListColumn iListColumn : columns) {
                if ("areadept.name".equals(iListColumn.getListFieldKey())) {
                    iListColumn.setVisible(0);
                }
                if ("office.name".equals(iListColumn.getListFieldKey())) {
                    iListColumn.setVisible(0);
                }
            }
        }
    }

}
