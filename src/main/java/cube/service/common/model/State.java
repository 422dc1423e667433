/*
 * Plain holder of a response's status code and description.
 */
package cube.service.common.model;

/**
 * 应答状态：状态码及其描述。
 */
public class State {

    public int code;

    public String desc;
}
