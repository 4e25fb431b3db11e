/*
 * Answers questions about the device's network and does small device jobs: whether a connection is
 * up and whether it is Wi-Fi, the Wi-Fi name and the local IPv4 address, opening system settings
 * or a browser, a file's MD5, a snapshot of a view, and cutting long text into pieces. The network
 * checks share activeNetwork, which reads the ConnectivityManager of the given Context, while
 * isWifi, getWifiSsid and getLocalIp take their Context from AppContext instead. The methods keep
 * no state and may be called in any order. The ones that start activities or read files catch
 * their exceptions and only log them.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.nornenix.ebook.app.app.AppContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
    /**
     * Null both when the system gives no ConnectivityManager and when no network is active, so
     * callers treat either case as offline.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork(AppContext.getContext());
        // Only a connected network of TYPE_WIFI counts; a connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The name of the Wi-Fi network the device is on, without quotes, or "" when none is known. */
    public static String getWifiSsid() {
        // With Wi-Fi turned off this gives "" without asking for connection info at all.
        WifiManager wifi = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) {
            return "";
        }
        WifiInfo info = wifi.getConnectionInfo();
        String ssid = info != null ? info.getSSID() : null;
        // The system reports "<unknown ssid>" when it can't read the name, and that is mapped to
        // "" like a missing name.
        if (ssid == null || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        // A readable SSID comes wrapped in quotes, so one outer pair is cut: "Home" in quotes
        // becomes Home. A lone quote character is left as it is, since its length is 1.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The device's IPv4 address on the local network (Wi-Fi first), or null when it has none. */
    public static String getLocalIp() {
        WifiManager wifi = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null && wifi.getConnectionInfo() != null) {
            // getIpAddress gives 0 when Wi-Fi has no address, which sends the search on to the
            // network interfaces.
            int ip = wifi.getConnectionInfo().getIpAddress();
            if (ip != 0) {
                // The int holds the address lowest byte first, and each shift and mask pulls out
                // one byte: bytes 1, 2, 3, 4 from low to high print as 1.2.3.4.
                return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
            }
        }
        try {
            // The first non-loopback IPv4 address of any interface wins, in the order the system
            // lists them; IPv6 addresses are passed over.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // NEW_TASK lets this start from a non-Activity Context such as the application; without
        // it, startActivity throws when called from there.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no settings screen takes the Intent, the exception is logged and nothing opens.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens a url in the device's browser. */
    public static void openBrowser(Context context, String url) {
        // A url that no app can view makes startActivity throw; that is caught, so the call then
        // does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The MD5 of a file as 32 lower-case hex digits, or null when it can't be read. */
    public static String getFileMd5(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The file is read in 8 KB blocks, so large books are hashed without loading them
            // whole.
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                // Closing in finally releases the file even when a read fails; that failure still
                // reaches the outer catch and gives null.
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 prints as ff and not
                // as a sign-extended value. %02x pads 5 to 05, which keeps the result at 32
                // digits.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The view as drawn now, in a bitmap of its size. */
    public static Bitmap captureView(View view) {
        // Bitmap.createBitmap throws on a width or height of 0, which a view that is not laid out
        // yet has, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Cuts text into pieces of at most maxLength characters, each ending after the last sentence mark or line
     * break inside the limit where there is one.
     */
    public static List<String> splitText(String text, int maxLength) {
        List<String> pieces = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            // maxLength must be above zero; otherwise end equals start and the loop never
            // advances.
            int end = Math.min(start + maxLength, text.length());
            if (end < text.length()) {
                // Searching back from end - 1 to just after start finds the last mark inside the
                // limit. A mark at start itself is not used, and with no mark the piece is cut
                // hard at maxLength. Example with maxLength 4 on "Ab。Cd。Ef": the first pass finds
                // 。 at index 2 and ends at 3, giving "Ab。", then "Cd。", then "Ef".
                for (int i = end - 1; i > start; i--) {
                    if ("。！？!?；;\n".indexOf(text.charAt(i)) >= 0) {
                        end = i + 1;
                        break;
                    }
                }
            }
            // Trimming can leave a piece empty, such as blanks between two breaks, and such pieces
            // are dropped; kept pieces may therefore be shorter than maxLength.
            String piece = text.substring(start, end).trim();
            if (piece.length() > 0) {
                pieces.add(piece);
            }
            start = end;
        }
        return pieces;
    }
}
