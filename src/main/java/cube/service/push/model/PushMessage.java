/*
 * A push message carrying two private string fields, form and to.
 */
package cube.service.push.model;

public class PushMessage {

    private String form;

    private String to;
}
