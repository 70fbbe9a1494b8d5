/*
 * Compares two x.y.z version strings set in the public fields before versionCheck is called.
 * status is not read here.
 */
package net.norvotra.android.work;

/**
 * バージョンアップチェック
 * x.y.zの形式のバージョンを比較して判別
 */
public class VersionWork {

    public String current_version;
    public String latest_version;
    public String status;

    /**
     * Returns true when current is at least latest. It returns false when current is older or
     * either string lacks exactly three parts. A non-numeric part throws NumberFormatException.
     */
    public boolean versionCheck() {
        boolean flag = true;

        String[] anApp = current_version.split("\\.");
        String[] server = latest_version.split("\\.");

        if ((server.length == 3) && (anApp.length == 3)) {
            // Parts are weighted 10000, 100 and 1, so 1.2.3 gives 10203 and 1.3.0 gives 10300,
            // making 1.2.3 the older one.
            int app =
                            Integer.parseInt(anApp[0]) * 10000 + Integer.parseInt(anApp[1]) * 100 +
                            Integer.parseInt(anApp[2]) * 1;
            int appServer = Integer.parseInt(server[0]) * 10000 + Integer.parseInt(server[1]) * 100 +
                            Integer.parseInt(server[2]) * 1;
            if (app < appServer)
                flag = false;
        }
        else
            flag = false;
        return flag;
    }

}
