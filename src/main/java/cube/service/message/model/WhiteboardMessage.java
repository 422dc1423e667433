/*
 * Abstract base for whiteboard messages on top of FileMessage. It holds the whiteboard text, slide
 * details (name, URLs, current page, first path) and a thumbnail file, URL and flag. Subclasses
 * implement encode to turn the text into an archive file and decode to read it back. toJSON adds a
 * slide block and a path to the parent's "file" object.
 */
package cube.service.message.model;

import cube.service.message.MessageType;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 白板消息实现类。
 */
public abstract class WhiteboardMessage extends FileMessage implements Cloneable{
    private static final long serialVersionUID = -733045948501192660L;

    /**
     * 缩略图。
     */
    private File thumb = null;

    private String slideName;
    private List<String> slideUrls;
    private int currentPage;
    private String firstPath;
    private String whiteboard;

    /**
     * 缩略图的 Web URL。
     */
    private String thumbUrl = null;

    /**
     * 是否缩略图。
     */
    private boolean isThumb = false;

    /**
     * No file, receiver or sender is passed to the parent.
     */
    protected WhiteboardMessage(MessageType type, long sn) {
        super(type, null, null, null, sn);
    }

    protected WhiteboardMessage(MessageType type, File file, Receiver receiver, Sender sender, long sn) {
        super(type, file, receiver, sender, sn);
    }

    /**
     * This takes the whiteboard text and slide details directly, and the file stays unset here.
     * WhiteboardFrameMessage calls encode right after to create it.
     */
    protected WhiteboardMessage(MessageType type, String whiteboard, String slideName, List<String> slideUrls, int currentPage, String firstPath, long sn){
        super(type, null, null, null, sn);
        this.slideUrls = slideUrls;
        this.slideName = slideName;
        this.currentPage = currentPage;
        this.firstPath = firstPath;
        this.whiteboard = whiteboard;
    }

    /**
     * 设置缩略图文件。
     *
     * @param file
     */
    public void setThumbFile(File file) {
        this.thumb = file;
    }

    /**
     * 获取缩略图文件。
     *
     * @return
     */
    public File getThumbFile() {
        return this.thumb;
    }

    /**
     * 获得缩略图 URL 。
     *
     * @return
     */
    public String getThumbUrl() {
        return this.thumbUrl;
    }

    /**
     * 设置缩略图 URL 。
     *
     * @param url
     */
    public void setThumbUrl(String url) {
        this.thumbUrl = url;
    }

    public List<String> getSlideUrls() {
        return slideUrls;
    }

    public void setSlideUrls(List<String> slideUrls) {
        this.slideUrls = slideUrls;
    }

    public String getSlideName() {
        return slideName;
    }

    public void setSlideName(String slideName) {
        this.slideName = slideName;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getFirstPath() {
        return firstPath;
    }

    public void setFirstPath(String firstPath) {
        this.firstPath = firstPath;
    }

    public String getWhiteboard() {
        return whiteboard;
    }

    public void setWhiteboard(String whiteboard) {
        this.whiteboard = whiteboard;
    }


    public WhiteboardMessage getThumbImage() {
        // This sets the flag on this instance itself and returns it. No copy is made, and nothing
        // here clears the flag again.
        this.isThumb = true;
        return this;
    }

    protected abstract WhiteboardMessage encode();
    protected abstract WhiteboardMessage decode();

    /**
     * 转成 JSONObject。
     *
     * @return
     */
    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            // A missing "file" object throws here; the trace is printed and the parent's JSON is
            // returned without the slide data.
            JSONObject file = json.getJSONObject("file");
            // The slide block is written only when there is at least one URL. For example, URLs a
            // and b give {"name":…,"page":…,"urls":[{"url":"a"},{"url":"b"}]}.
            if(slideUrls!=null&&slideUrls.size()>0){
                JSONObject slide = new JSONObject();

                JSONArray us = new JSONArray();
                for(int i=0; i<slideUrls.size();i++){
                    JSONObject s = new JSONObject();
                    s.put("url",slideUrls.get(i));
                    us.put(s);
                }

                slide.put("name",slideName);
                slide.put("page",currentPage);
                slide.put("urls",us);

                file.put("slide",slide);
            }
            // "path" is written in every case. With org.json, a null firstPath removes the key
            // instead of storing null, and the same holds for a null slideName.
            file.put("path", firstPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
