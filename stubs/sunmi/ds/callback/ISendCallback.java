// Stand-in for the Sunmi dual-screen SDK (DS_Lib): how a send to the second screen went.
package sunmi.ds.callback;

public interface ISendCallback {

    void onSendSuccess(long taskId);

    void onSendFail(int errorId, String errorInfo);

    void onSendProcess(long totalLength, long sendedLength);
}
