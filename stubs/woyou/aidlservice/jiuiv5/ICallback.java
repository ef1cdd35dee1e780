// Stand-in for the Sunmi built-in printer service (AIDL woyou.aidlservice.jiuiv5): the callback
// it reports a command's result to.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException;
}
