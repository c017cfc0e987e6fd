import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Gives the record stores and resource paths that GameScreen asks for. This build keeps every
 * name as it is.
 */
final
class BundleManager
{
    static RecordStore
    rewriteOpenRecordStore1( String name, boolean create )
        throws RecordStoreException
    {
        return RecordStore.openRecordStore( name, create );
    }

    static String
    rewriteResource1( String path )
    {
        return path;
    }
}
