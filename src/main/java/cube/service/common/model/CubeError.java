/*
 * Carries an error code with its description; toString shows both.
 */
package cube.service.common.model;

/**
 * 错误信息：错误码及其描述。
 */
public class CubeError {

    public int code;

    public String desc;

    public CubeError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "CubeError{code=" + code + ", desc='" + desc + "'}";
    }
}
