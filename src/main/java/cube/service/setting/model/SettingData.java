/*
 * Pairs a Setting with an updateTime of its own.
 */
package cube.service.setting.model;

import cube.service.setting.Setting;

public class SettingData {

    public Setting setting;

    public long updateTime;
}
