// Replacement of the vendor's base library (kd.occ.ocbase): custom parameters of a form and operation options.
package kd.occ.ocbase.common.util;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * Small helpers around forms and operations.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * The custom parameter {@code key} the form was opened with, as text: null when absent, a date
     * as "yyyy-MM-dd", anything else as its text.
     */
    public static String getStringCustomParamValue(IFormView view, String key) {
        if (view == null) {
            return null;
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        if (showParameter == null) {
            return null;
        }
        Object value = showParameter.getCustomParam(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateUtil.getDateFormat((Date) value);
        }
        return String.valueOf(value);
    }

    /** A new, empty operation option. */
    public static OperateOption getOperateOption() {
        return OperateOption.create();
    }
}
