/**
 * Stand-in for MediaInfoLib's Java binding class, which no registry serves. Debian's
 * libmediainfo.so registers these 14 natives on a class named MediaInfo in the default package
 * from its JNI_OnLoad, so System.loadLibrary("mediainfo") fails without it. The app never calls
 * them.
 */
public class MediaInfo {
    private native long Init();
    private native int Destroy();
    private native int Open(String fileName);
    private native int Open_Buffer_Init(long fileSize, long fileOffset);
    private native int Open_Buffer_Continue(byte[] buffer, long bufferSize);
    private native long Open_Buffer_Continue_GoTo_Get();
    private native long Open_Buffer_Finalize();
    private native int Close();
    private native String Inform();
    private native String GetI(int streamKind, int streamNumber, int parameter, int infoKind);
    private native String GetS(int streamKind, int streamNumber, String parameter, int infoKind, int searchKind);
    private native String Option(String option, String value);
    private native int State_Get();
    private native int Count_Get(int streamKind, int streamNumber);
}
