package cube.service.file;

/**
 * The file service observer.
 */
public interface FileServiceStateListener {

    /**
     * File service start observer.
     */
    void onFileServiceStartListener();

    /**
     * File service stop listener.
     */
    void onFileServiceStopListener();
}
