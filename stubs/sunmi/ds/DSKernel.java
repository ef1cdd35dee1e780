// Stand-in for the Sunmi dual-screen SDK (DS_Lib): its kernel talks to the second screen of a
// Sunmi T1. There is no such screen here, so it never connects and sends nothing, as on any device
// without one.
package sunmi.ds;

import android.content.Context;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

public class DSKernel {

    public static DSKernel newInstance() {
        return new DSKernel();
    }

    public static String getDSDPackageName() {
        return "sunmi.dsd";
    }

    public void init(Context context, IConnectionCallback callback) {
    }

    public boolean isConnected() {
        return false;
    }

    public void sendData(DataPacket packet) {
        throw new IllegalStateException("no second screen is connected");
    }

    public void sendFile(String packageName, String path, ISendCallback callback) {
        throw new IllegalStateException("no second screen is connected");
    }
}
