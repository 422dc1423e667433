/*
 * Paged group query result, made of a State plus a Data body that holds the groups and page info.
 */
package cube.service.group.model;

import cube.service.common.model.PageInfo;
import cube.service.common.model.State;

import java.util.List;

public class QueryGroup {

    public State state;
    public Data data;

    public static class Data {
        public List<Group> groups;
        public PageInfo page;
    }
}
