// Stand-in of the host platform: the result of a service call.
package kd.bos.entity.api;

public class ApiResult {

    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.data = data;
        return result;
    }

    public Object getData() {
        return data;
    }
}
