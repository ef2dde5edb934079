package com.selrofen.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * 服务器地址工具类：规范化与展示服务器地址。
 */
public final class ServerAddress {

    private ServerAddress() {
    }

    /** 云端服务器地址 */
    public static final String CLOUD_SERVER = "https://cloud-hub.example";

    /** 仅在用户输入既无 scheme 又无端口时补上 */
    public static final int DEFAULT_PORT = 5000;

    /**
     * 校验并规范化用户输入的服务器地址。接受：
     *   - "192.168.1.5"                 → "http://192.168.1.5:5000"
     *   - "192.168.1.5:5000"            → "http://192.168.1.5:5000"
     *   - "http://192.168.1.5"          → "http://192.168.1.5"
     *   - "https://example.com"         → "https://example.com"
     *   - "https://example.com:8443"    → "https://example.com:8443"
     *   - "[::1]:5000"                  → "http://[::1]:5000"
     * <p>拒绝：带空格、解析失败、带路径/query/fragment、用户名密码部分、非 http/https scheme、
     * 越界端口等。失败抛 IllegalArgumentException，调用方捕获即可。
     *
     * @param raw 用户输入
     * @return 规范化后的 scheme://host[:port]
     */
    public static String normalize(String raw) {
        // Null input and input that is blank after trimming both get the same "enter an address"
        // error.
        if (raw == null) {
            throw new IllegalArgumentException("请输入服务器地址");
        }
        String candidate = raw.trim();
        if (candidate.isEmpty()) {
            throw new IllegalArgumentException("请输入服务器地址");
        }
        // 全角冒号换成半角，全角空格换成半角后再检查空格。
        candidate = candidate.replace("：", ":");
        // Trim again after turning full-width spaces into ASCII ones, so a trailing full-width
        // space is not rejected as an inner space.
        candidate = candidate.replace("　", " ").trim();
        if (candidate.contains(" ")) {
            throw new IllegalArgumentException("地址里不能有空格");
        }

        boolean userGaveScheme = candidate.contains("://");
        if (!userGaveScheme) {
            candidate = "http://" + candidate;
        }

        URI uri;
        try {
            uri = new URI(candidate);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("地址格式不对：" + e.getMessage());
        }

        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("只支持 http:// 或 https:// 地址");
        }
        if (uri.getUserInfo() != null) {
            throw new IllegalArgumentException("地址里不要带用户名密码");
        }
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("地址里缺少服务器 IP 或主机名");
        }
        // getHost keeps the brackets of an IPv6 literal, so "[::1]:5000" gives host "[::1]" and
        // bare "::1". The brackets are added back when the result is built.
        String bare = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;

        String path = uri.getRawPath();
        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            throw new IllegalArgumentException("只填服务器根地址，不要带路径");
        }
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("地址里不要带 ? 或 # 后面的内容");
        }

        int port = uri.getPort();
        if (port == -1 && !userGaveScheme) {
            port = DEFAULT_PORT;
        }
        // A port of -1 still means none was given, and the scheme default applies. Any explicit
        // port must lie within 1..65535.
        if (port != -1 && (port < 1 || port > 65535)) {
            throw new IllegalArgumentException("端口必须在 1..65535 之间");
        }

        StringBuilder normalized = new StringBuilder(scheme).append("://");
        // Only an IPv6 literal contains a colon here. It is re-bracketed and keeps its case, while
        // other hosts are lowercased, so "Example.COM" becomes "example.com".
        if (bare.indexOf(':') >= 0) {
            normalized.append('[').append(bare).append(']');
        } else {
            normalized.append(bare.toLowerCase(Locale.US));
        }
        if (port != -1) {
            normalized.append(':').append(port);
        }
        return normalized.toString();
    }

    /**
     * 判断两个 URL 是否同源（scheme + host + 有效端口全同）。
     */
    public static boolean isSameOrigin(String a, String b) {
        try {
            URI ua = new URI(a);
            URI ub = new URI(b);
            return equalsIgnoreCase(ua.getScheme(), ub.getScheme())
                    && equalsIgnoreCase(ua.getHost(), ub.getHost())
                    && effectivePort(ua) == effectivePort(ub);
        } catch (URISyntaxException e) {
            return false;   // 解析不了一律视为不同源
        }
    }

    private static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static int effectivePort(URI uri) {
        // Any scheme other than https, including a null one, defaults to port 80.
        return uri.getPort() != -1 ? uri.getPort()
                : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
    }

    /**
     * 折叠展示文案。
     * "http://192.168.1.5:5000/" → "192.168.1.5:5000"。
     */
    public static String display(String url) {
        // Input that cannot be parsed, or that has no host, comes back unchanged. A URL with no
        // explicit port shows the host alone.
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if (host == null) {
                return url;
            }
            int port = uri.getPort();
            return port == -1 ? host : host + ":" + port;
        } catch (URISyntaxException e) {
            return url;
        }
    }

    /**
     * 拼接 base + path，允许调用方传绝对 URL。
     * 兼容两种写法：
     *   "http://xxx/api/foo"  → 直接返回
     *   "/api/foo"            → "http://xxx" + "/api/foo"
     */
    public static String resolve(String base, String path) {
        // The base is concatenated as is, so one slash separates base and path when the base has
        // none at its end, as normalize guarantees. For example, "api/foo" becomes base +
        // "/api/foo".
        if (path == null || path.isEmpty()) {
            return base;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return base + path;
    }
}
