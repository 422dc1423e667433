/*
 * Gson maps the JSON keys mute and muteMap onto these fields; the annotations keep those names if
 * fields are renamed.
 */
package cube.service.setting.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MuteSetting {

    @SerializedName("mute")
    public String mute;

    @SerializedName("muteMap")
    public Map<String, Long> muteMap;
}
