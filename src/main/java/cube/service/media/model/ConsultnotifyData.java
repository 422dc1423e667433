/*
 * Wrapper holding a single Consult; the field stays null until setConsult is called.
 */
package cube.service.media.model;

import cube.service.media.Consult;

public class ConsultnotifyData {

    private Consult consult;

    public void setConsult(Consult consult) {
        this.consult = consult;
    }

    public Consult getConsult() {
        return this.consult;
    }
}
