/*
 * Marks a contact as top through the server and fetches the list of top contacts, turning JSON
 * answers into CubeContact objects. A successful setTop answer goes through onNotice, the same
 * path a "contact.top" notice takes, so listeners learn of each change through onContactTop and of
 * each failure through onContactFailed. queryTopContacts reports to the caller's callback instead
 * of the listeners.
 */
package cube.core;

import cube.service.common.CubeCallback;
import cube.service.contact.ContactService;
import cube.service.contact.CubeContactListener;
import cube.service.contact.model.CubeContact;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks contacts as top on the server and queries the user's top contacts; the user's other
 * devices hear each change.
 */
public class ContactServiceImpl extends ServiceBase<CubeContactListener> implements ContactService {

    public ContactServiceImpl(EngineRoot engine) {
        // The area name matches the "contact." prefix of the only action that onNotice handles.
        super(engine, "contact");
    }

    @Override
    public void addContactListener(CubeContactListener listener) {
        addListener(listener);
    }

    @Override
    public void removeContactListener(CubeContactListener listener) {
        removeListener(listener);
    }

    @Override
    public boolean setTop(String name, boolean top) {
        // The result only says whether the connection was up when the request went out, not
        // whether the server accepted the change; the outcome arrives later through the listeners.
        boolean sent = this.engine.getConnection().isConnected();
        // The flag is sent as a number: setTop("a", true) sends name "a" with top 1, and false
        // sends top 0.
        request("contact.setTop", json("name", name, "top", top ? 1 : 0), (answer, error) -> {
            if (error != null) {
                fire(l -> l.onContactFailed(error));
            } else {
                // The answer must carry a "contact" object, just as the notice does.
                onNotice("contact.top", answer);
            }
        });
        return sent;
    }

    @Override
    public void queryTopContacts(CubeCallback<List<CubeContact>> completion) {
        request("contact.tops", null, (answer, error) -> {
            if (error != null) {
                completion.onFailed(error);
                return;
            }
            JSONArray array = answer.optJSONArray("contacts");
            List<CubeContact> contacts = new ArrayList<>();
            // A missing "contacts" array gives an empty list rather than a failure, because the
            // null check sits in the loop condition.
            for (int i = 0; array != null && i < array.length(); i++) {
                contacts.add(CubeContact.convertJson2Entity(array.optJSONObject(i)));
            }
            completion.onSucceed(contacts);
        });
    }

    @Override
    protected void onNotice(String action, JSONObject data) {
        // Any other action in the area is ignored.
        if (action.equals("contact.top")) {
            CubeContact contact = CubeContact.convertJson2Entity(data.optJSONObject("contact"));
            fire(l -> l.onContactTop(contact));
        }
    }
}
