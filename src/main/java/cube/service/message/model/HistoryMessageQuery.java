/*
 * Holds a user, a page description and a list of messages as plain public fields in one
 * serializable object.
 */
package cube.service.message.model;

import cube.service.common.model.PageInfo;
import cube.service.user.model.User;

import java.io.Serializable;
import java.util.List;

public class HistoryMessageQuery implements Serializable {

    public User user;

    public PageInfo page;

    public List<MessageEntity> messages;

}
