// Stand-in for the Sunmi dual-screen SDK (DS_Lib): the data a second screen sends back.
package sunmi.ds.data;

public class DSData {

    public enum DataType {
        CMD(1), DATA(2), FILE(4);

        public final int typeCode;

        DataType(int typeCode) {
            this.typeCode = typeCode;
        }
    }
}
