// Stand-in of the host platform: server-side operations are not rebuilt; each call is recorded and
// answered with a result (successful unless a caller said otherwise for that operation).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    /** The calls made, each as operation key, entity and ids. */
    public static final List<Object[]> CALLS = new ArrayList<>();
    /** Outcomes set by a caller per operation key; an operation not named here succeeds. */
    public static final Map<String, Boolean> OUTCOMES = new HashMap<>();

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        CALLS.add(new Object[]{operationKey, entity, ids});
        OperationResult result = new OperationResult();
        result.setSuccess(OUTCOMES.getOrDefault(operationKey, Boolean.TRUE));
        return result;
    }
}
