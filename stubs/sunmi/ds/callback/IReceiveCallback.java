// Stand-in for the Sunmi dual-screen SDK (DS_Lib): what the second screen sends back.
package sunmi.ds.callback;

import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;

public interface IReceiveCallback {

    void onReceiveFile(DSFile file);

    void onReceiveFiles(DSFiles files);

    void onReceiveData(DSData data);

    void onReceiveCMD(DSData cmd);
}
