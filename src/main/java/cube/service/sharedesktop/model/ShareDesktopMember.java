package cube.service.sharedesktop.model;

import cube.service.group.model.Member;

/**
 * Share desktop member, identified by cube ID like any group Member.
 */
public class ShareDesktopMember extends Member {
    /**
     * 构造函数。
     *
     * @param cubeId 用户 ID 。
     */
    public ShareDesktopMember(String cubeId) {
        super(cubeId);
    }
}
