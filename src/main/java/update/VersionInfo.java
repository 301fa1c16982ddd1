/*
 * Plain holder for one app version, filled from the installed package or the update XML.
 */
package update;

public final class VersionInfo {
    public String apkName;
    public String apkUrl;
    public String descriptionCn;
    public String descriptionEn;
    public int versionCode;
    public String versionName;
}
