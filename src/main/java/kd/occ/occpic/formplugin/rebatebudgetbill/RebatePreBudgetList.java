/*
 * List plugin for rebate pre-budget bills. The filter panel turns the rpareadep and
 * rprepresentoffice name filters into dropdowns through inherited helpers. When the
 * business-organization setting is off, the rparea, rpareadep and rprepresentoffice name columns
 * are hidden.
 */
package kd.occ.occpic.formplugin.rebatebudgetbill;

import java.util.List;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.IListColumn;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.occpic.formplugin.rebate.rebatestatement.RbStatementBaseList;

public class RebatePreBudgetList extends RbStatementBaseList {
    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        // 区域筛选项改成下拉框
        initAreaFilterComboItem(e, "rpareadep.name");
        // 代表处筛选项改成下拉框
        initOfficeFilterComboItem(e, "rprepresentoffice.name");
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean isBusinessorg = SysParamsUtil.isBusinessOrg();

        // Columns are matched by list field key. Each of the three keys hides its column, and
        // every other column keeps its visibility.
        if (!isBusinessorg) {
            List<IListColumn> columns = args.getListColumns();
            for (IListColumn iListColumn : columns) {
                if ("rparea.name".equals(iListColumn.getListFieldKey())) {
                    iListColumn.setVisible(0);
                }
                if ("rpareadep.name".equals(iListColumn.getListFieldKey())) {
                    iListColumn.setVisible(0);
                }
                if ("rprepresentoffice.name".equals(iListColumn.getListFieldKey())) {
                    iListColumn.setVisible(0);
                }
            }
        }
    }
}
