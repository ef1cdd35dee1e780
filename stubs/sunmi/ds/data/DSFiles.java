// Stand-in for the Sunmi dual-screen SDK (DS_Lib): files a second screen sends back.
package sunmi.ds.data;

public class DSFiles {
}
