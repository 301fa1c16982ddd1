/*
 * Holds the update check's settings and the UI state it shares with UpdateClickListener and
 * DownloadThread. fetchRemoteInfo downloads an XML file, flattens the root's child elements into a
 * name-to-text map and maps it onto a VersionInfo, and getLocalInfo reads the installed package's
 * version. showUpdateDialog needs both localInfo and remoteInfo set and offers the download, and
 * installApk opens the saved APK in the package installer.
 */
package update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.beacon.ui.BackgroundTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UpdateManager {
    public String cancelText;
    public Context context;
    public AlertDialog dialog;
    /**
     * Element name to text, from the last successful parse; a failed fetch leaves the earlier
     * value.
     */
    public HashMap xmlValues;
    public String downloadDir;
    /**
     * Written on the UI thread by the Cancel button and read by the download thread, hence
     * volatile.
     */
    public volatile boolean cancelled;
    public String dialogTitle;
    public ProgressBar progressBar;
    public int dialogLayoutRes;
    public int progressId;
    public String downloadTitle;
    public String positiveText;
    public String xmlDataUrl;
    public String packageName;
    /**
     * Format with three string slots: local version, remote version, description.
     */
    public String messageFormat;
    public String negativeText;

    public VersionInfo localInfo;
    public VersionInfo remoteInfo;

    public static VersionInfo fetchRemoteInfo(UpdateManager manager) {
        InputStream openStream;
        VersionInfo versionInfo = null;
        try {
            openStream = new URL(manager.xmlDataUrl).openStream();
        } catch (Exception e) {
            e.printStackTrace();
            openStream = null;
        }
        Context context = manager.context;
        // The toast names cleartext traffic as the cause of a failed open.
        if (openStream == null) {
            // The check runs on its own thread; a toast is shown from the main one.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Need to add android:usesCleartextTraffic=\"true\" in AndroidManifest.xml, otherwise can not download xml file.", Toast.LENGTH_LONG).show());
        }
        // A null stream is allowed here. parse then throws on it, the catch below logs it, and
        // xmlValues keeps its earlier value.
        try (InputStream xmlStream = openStream) {
            HashMap nmHashMap = new HashMap();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep DTDs and external entities of the downloaded XML from being resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
                factory.setExpandEntityReferences(false);
            }
            // Only direct children of the root are read. For example,
            // <update><version_code>12</version_code></update> yields {"version_code": "12"}.
            NodeList childNodes = factory.newDocumentBuilder().parse(xmlStream).getDocumentElement().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node item = childNodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) item;
                    nmHashMap.put(el.getNodeName(), el.getFirstChild().getNodeValue());
                }
            }
            manager.xmlValues = nmHashMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when no map has ever been parsed.
        if (manager.xmlValues != null) {
            versionInfo = new VersionInfo();
            if (manager.xmlValues.containsKey("apk_name")) {
                versionInfo.apkName = (String) manager.xmlValues.get("apk_name");
            } else {
                versionInfo.apkName = null;
            }
            // "version_code" wins over "version". With neither, versionCode stays 0.
            if (manager.xmlValues.containsKey("version_code")) {
                versionInfo.versionCode = Integer.valueOf((String) manager.xmlValues.get("version_code"));
            } else if (manager.xmlValues.containsKey("version")) {
                versionInfo.versionCode = Integer.valueOf((String) manager.xmlValues.get("version"));
            }
            // "version_name" wins over "name". With neither, versionName stays null.
            if (manager.xmlValues.containsKey("version_name")) {
                versionInfo.versionName = (String) manager.xmlValues.get("version_name");
            } else if (manager.xmlValues.containsKey("name")) {
                versionInfo.versionName = (String) manager.xmlValues.get("name");
            }
            if (manager.xmlValues.containsKey("apk_url")) {
                versionInfo.apkUrl = (String) manager.xmlValues.get("apk_url");
            } else if (manager.xmlValues.containsKey("url")) {
                versionInfo.apkUrl = (String) manager.xmlValues.get("url");
            }
            // Missing descriptions become empty strings, so the dialog message never shows "null"
            // for them.
            if (manager.xmlValues.containsKey("description_cn")) {
                versionInfo.descriptionCn = (String) manager.xmlValues.get("description_cn");
            } else {
                versionInfo.descriptionCn = "";
            }
            if (manager.xmlValues.containsKey("description_en")) {
                versionInfo.descriptionEn = (String) manager.xmlValues.get("description_en");
            } else {
                versionInfo.descriptionEn = "";
            }
        }
        return versionInfo;
    }

    public static VersionInfo getLocalInfo(UpdateManager manager, Context context) {
        try {
            VersionInfo versionInfo = new VersionInfo();
            // Looks up packageName, not necessarily the context's own package. If it is not
            // installed, null is returned.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(manager.packageName, 0);
            versionInfo.apkName = null;
            versionInfo.versionCode = packageInfo.versionCode;
            versionInfo.versionName = packageInfo.versionName;
            return versionInfo;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void showUpdateDialog(UpdateManager manager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(manager.context);
        builder.setTitle(manager.dialogTitle);
        // For example, versionName "1.2" with code 12 gives "1.2(12)".
        String localText = manager.localInfo.versionName + "(" + manager.localInfo.versionCode + ")";
        String remoteText = manager.remoteInfo.versionName + "(" + manager.remoteInfo.versionCode + ")";
        VersionInfo remoteInfo = manager.remoteInfo;
        // Build a language tag from the device locale to pick the description
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage().toLowerCase();
        String country = locale.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)) {
                language = "zh-TW";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                language = "pt-BR";
            } else if ("pt".equals(country)) {
                language = "pt-PT";
            }
        }
        // Only "zh-CN" picks descriptionCn. Every other tag, including zh-TW and the Portuguese
        // ones, gets descriptionEn.
        String description = language.equals("zh-CN") ? remoteInfo.descriptionCn : remoteInfo.descriptionEn;
        builder.setMessage(String.format(manager.messageFormat, localText, remoteText, description));
        builder.setPositiveButton(manager.positiveText, new UpdateClickListener(manager, 0));
        builder.setNegativeButton(manager.negativeText, new UpdateClickListener(manager, 1));
        // The dialog is not shown here. The builder is handed, with the manager, to a
        // BackgroundTask posted on the main looper.
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(4, manager, builder));
    }

    public static void installApk(UpdateManager manager, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context is not required to be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(Uri.parse(path).getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(manager.context, manager.packageName + ".fileprovider", file), "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        manager.context.startActivity(intent);
    }
}
