// Stand-in for the Sunmi dual-screen SDK (DS_Lib): a packet for the second screen, made by its
// Builder.
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public class DataPacket {

    public final DSData.DataType type;
    public final String recPackName;
    public final String data;
    public final ISendCallback callback;
    public final boolean isReport;

    DataPacket(Builder builder) {
        type = builder.type;
        recPackName = builder.recPackName;
        data = builder.data;
        callback = builder.callback;
        isReport = builder.isReport;
    }

    public static class Builder {
        DSData.DataType type;
        String recPackName;
        String data;
        ISendCallback callback;
        boolean isReport;

        public Builder(DSData.DataType type) {
            this.type = type;
        }

        public Builder recPackName(String recPackName) {
            this.recPackName = recPackName;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder addCallback(ISendCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder isReport(boolean isReport) {
            this.isReport = isReport;
            return this;
        }

        public DataPacket build() {
            return new DataPacket(this);
        }
    }
}
