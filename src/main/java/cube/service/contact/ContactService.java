/*
 * Contact operations: query top contacts through a callback, set a contact's top flag by name, and
 * register or remove CubeContactListener instances.
 */
package cube.service.contact;

import cube.service.common.CubeCallback;
import cube.service.contact.model.CubeContact;

import java.util.List;

public interface ContactService {

    void queryTopContacts(CubeCallback<List<CubeContact>> completion);


    boolean setTop(String name, boolean top);


    void addContactListener(CubeContactListener listener);


    void removeContactListener(CubeContactListener listener);
}
