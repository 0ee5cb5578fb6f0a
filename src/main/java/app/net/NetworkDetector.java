/*
 * Classifies the active network as Wi-Fi, mobile, mobile hotspot, Ethernet or none, and pairs it
 * with a local IP address and, for Wi-Fi, the SSID. getActiveInfo reads the active type from
 * ConnectivityManager and hands off to one of three builders. The Wi-Fi builder takes its data
 * from WifiManager, while the mobile and Ethernet builders pick an address through
 * findLocalInterface. Failed or denied lookups fall back to a shared NONE instance.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public final class NetworkDetector {
    /**
     * WIFI and MOBILE_ACCESS_POINT set both flags, ETHERNET sets only routable, and NONE and
     * MOBILE set neither.
     */
    public enum NetworkType {
        NONE(false, false), WIFI(true, true), MOBILE(false, false), MOBILE_ACCESS_POINT(true, true), ETHERNET(true, false);

        public final boolean routable;
        public final boolean named;

        NetworkType(boolean routable, boolean named) {
            this.routable = routable;
            this.named = named;
        }
    }

    public static class InterfaceInfo {
        public final NetworkInterface networkInterface;
        public final InterfaceAddress interfaceAddress;
        public final InetAddress address;

        private InterfaceInfo(NetworkInterface networkInterface, InterfaceAddress interfaceAddress, InetAddress address) {
            this.networkInterface = networkInterface;
            this.interfaceAddress = interfaceAddress;
            this.address = address;
        }
    }

    /**
     * The shared result for no network or any failed lookup: type NONE with a null address and a
     * null SSID.
     */
    private static final NetworkDetector defaultInfo = new NetworkDetector(NetworkType.NONE, null, null);
    /**
     * Looked up once by reflection because isWifiApEnabled is not in the public WifiManager API.
     * It stays null when the method is absent, which makes isWifiApOn report false.
     */
    private static final Method wifiApMethod;
    static {
        Method m = null;
        try {m = WifiManager.class.getDeclaredMethod("isWifiApEnabled");}
        catch (NoSuchMethodException e) {}
        wifiApMethod = m;
    }

    public final NetworkType type;
    public final String address, ssid;

    private NetworkDetector(NetworkType type, String address, String ssid) {
        this.type = type;
        this.address = address;
        this.ssid = ssid;
    }

    /**
     * The type is ETHERNET even when no interface is found or reading the host address is denied;
     * in those cases the address is null.
     */
    private static NetworkDetector getEthernetInfo(Context context) {
        InterfaceInfo info = findLocalInterface();
        String addressFormatted = null;

        if (info != null) {
            try {
                addressFormatted = info.address.getHostAddress();
            } catch (SecurityException e) {}
        }
        return new NetworkDetector(NetworkType.ETHERNET, addressFormatted, null);
    }

    private static NetworkDetector getMobileInfo(Context context) {
        // The hotspot check decides between MOBILE_ACCESS_POINT and MOBILE. The address comes from
        // the same interface scan that Ethernet uses.
        NetworkType type = isWifiApOn(context) ? NetworkType.MOBILE_ACCESS_POINT : NetworkType.MOBILE;
        InterfaceInfo info = findLocalInterface();

        String addressFormatted =
                info == null ? null : info.address.getHostAddress();

        return new NetworkDetector(type, addressFormatted, null);
    }

    private static NetworkDetector getWifiInfo(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return defaultInfo;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            String ssid = wifiInfo.getSSID();
            // Strips one pair of surrounding double quotes, so "Home" in quotes becomes Home. A
            // value of length 2 or less, or one not quoted at both ends, is kept as given.
            if (ssid != null && ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            wifiInfo.getIpAddress();
            // getIpAddress packs the first octet into the low byte, so the bytes are reversed
            // before formatting.
            String address = IpFormat.formatIpv4(Integer.reverseBytes(wifiInfo.getIpAddress()));
            return new NetworkDetector(NetworkType.WIFI, address, ssid);
        } catch (SecurityException e) {}

        return defaultInfo;
    }

    /**
     * Only mobile, Wi-Fi and Ethernet are recognized. Any other type, a missing manager, no active
     * network, or a SecurityException all yield the NONE result.
     */
    public static NetworkDetector getActiveInfo(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null) {
                    int type = netInfo.getType();
                    if (type == ConnectivityManager.TYPE_MOBILE) {
                        return getMobileInfo(context);
                    } else if (type == ConnectivityManager.TYPE_WIFI) {
                        return getWifiInfo(context);
                    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                        return getEthernetInfo(context);
                    }
                }
            }
        } catch (SecurityException e) {}
        return defaultInfo;
    }

    public static InterfaceInfo findLocalInterface() {
        Enumeration<NetworkInterface> interfaces;
        try {interfaces = NetworkInterface.getNetworkInterfaces();}
        catch (SocketException e) {return null;}
        if (interfaces == null) {return null;}

        NetworkInterface selectedInterface = null;
        InterfaceAddress selectedInterfaceAddress = null;
        InetAddress selectedAddress = null;

        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();

            for (InterfaceAddress interfaceAddressWrapper : addresses) {
                InetAddress address = interfaceAddressWrapper.getAddress();
                if (address.isLoopbackAddress()) {continue;}

                if (address instanceof Inet6Address) {
                    if (selectedAddress == null) {
                        selectedInterface = networkInterface;
                        selectedInterfaceAddress = interfaceAddressWrapper;
                        selectedAddress = address;
                    }
                    continue;
                }
                if (selectedAddress != null) {
                    if (selectedAddress instanceof Inet6Address) {
                        // Replace IPv6 address with IPv4 address.
                    } else {
                        // Replace a non-site-local address with a site local address.
                        if (
                                (!selectedAddress.isSiteLocalAddress() &&
                                        address.isSiteLocalAddress())
                                        ||
                                        // Prefer interfaces whose names contain "lan".
                                        (!isLanInterface(selectedInterface) &&
                                                isLanInterface(networkInterface))) {
                            // good enough; replace interface.
                        } else {
                            continue;
                        }
                    }
                }

                selectedInterface = networkInterface;
                selectedInterfaceAddress = interfaceAddressWrapper;
                selectedAddress = address;
            }
        }

        if (selectedInterface == null) {return null;}
        return new InterfaceInfo(selectedInterface, selectedInterfaceAddress, selectedAddress);
    }

    /**
     * A case-sensitive substring test, so wlan0 matches while LAN1 and eth0 do not.
     */
    private static boolean isLanInterface(NetworkInterface networkInterface) {
        if (networkInterface == null) {return false;}

        String displayName = networkInterface.getName();
        if (displayName != null && displayName.contains("lan")) {return true;}
        return false;
    }

    private static boolean isWifiApOn(Context context) {
        if (wifiApMethod == null) {return false;}

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {return false;}

        try {
            Object result = wifiApMethod.invoke(wifiManager);
            // Anything other than a Boolean true, including a failed invocation, counts as the
            // hotspot being off.
            return (result instanceof Boolean) && (boolean) result;
        } catch (InvocationTargetException | IllegalAccessException e) {}
        return false;
    }
}
