/*
 * Gson maps the JSON keys top and topMap onto these fields, with names fixed by the annotations.
 */
package cube.service.setting.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class TopSetting {

    @SerializedName("top")
    public String top;

    @SerializedName("topMap")
    public Map<String, Long> topMap;
}
