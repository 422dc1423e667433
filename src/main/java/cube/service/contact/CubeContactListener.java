/*
 * Callbacks for contact events: a contact's top state changes, or an operation fails with a
 * CubeError.
 */
package cube.service.contact;

import cube.service.common.model.CubeError;
import cube.service.contact.model.CubeContact;

public interface CubeContactListener {

    void onContactTop(CubeContact cubeContact);

    void onContactFailed(CubeError error);
}
