// Replacement of the vendor's base library (kd.occ.ocbase): shows or hides items of a combo field.
package kd.occ.ocbase.business.helper;

import java.util.Set;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class ComboItemHelper {

    public static void setItemVisible(ComboEdit comboEdit, Set<String> values, boolean visible) {
        for (ComboItem item : comboEdit.getComboItems()) {
            if (values.contains(item.getValue())) {
                item.setItemVisible(visible);
            }
        }
    }
}
