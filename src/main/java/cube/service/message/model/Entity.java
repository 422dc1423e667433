/*
 * Base for message model objects: a name-to-value attribute map, a lazily created list of child
 * entities, and an abstract toJSON that each subclass supplies. It extends Observable and is
 * Serializable, so subclasses can notify observers and be serialized with their attributes and
 * children.
 */
package cube.service.message.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.json.JSONObject;

public abstract class Entity extends Observable implements Serializable  {

    private static final long serialVersionUID = -8777983730935485566L;

    /**
     * Key of the body.
     */
    protected final static String BODY = "_body_";

    /**
     * Values are plain Objects, but getAttributeAsString casts them, so callers reading through it
     * must have stored Strings.
     */
    protected HashMap<String, Object> attributes = new HashMap<String, Object>();

    /**
     * 子 Entity 列表。
     */
    private LinkedList<Entity> children;

    public Entity() {
    }

    /**
     * Creates the list on the first add. Until then getChildren returns null and getChildByIndex
     * throws NullPointerException.
     */
    protected void addChild(Entity entity) {
        if (null == this.children) {
            this.children = new LinkedList<Entity>();
        }

        this.children.add(entity);
    }

    protected void removeChild(Entity entity) {
        if (null != this.children) {
            this.children.remove(entity);
        }
    }

    protected List<Entity> getChildren() {
        return this.children;
    }

    protected Entity getChildByIndex(int index) {
        return this.children.get(index);
    }

    protected void addAttribute(String name, Object value) {
        this.attributes.put(name, value);
    }

    protected void removeAttribute(String name) {
        this.attributes.remove(name);
    }

    protected boolean hasAttribute(String name) {
        return this.attributes.containsKey(name);
    }

    protected String getAttributeAsString(String name) {
        return (String) this.attributes.get(name);
    }

    /**
     * Returns the live map, not a copy, so callers that change it change this entity's attributes.
     */
    protected HashMap<String, Object> getAttributes() {
        return this.attributes;
    }

    /**
     * 转为 JSON 对象。
     * @return
     */
    protected abstract JSONObject toJSON();
}
