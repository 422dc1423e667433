package cube.service.common.model;

/**
 * 分页信息。
 */
public class PageInfo {

    // 开始时间
    public long since;

    // 结束时间
    public long until;

    // 偏移量
    public long offset;

    // 条目数量
    public long count;

    // 条目总数
    public long total;

    /**
     * All fields default to zero until the caller sets them.
     */
    public PageInfo() {
    }
}
